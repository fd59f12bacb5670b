/*
 * Holds one pickup slot for a meal in the local PickupTimes table, keyed by the server pickup id
 * and linked back to its meal by mealId. from copies a backend PickupTime field by field, and
 * DBMeal and DBPickupRequest find these rows by querying the pickupId column.
 */
package nl.bririvel.database.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import nl.bririvel.backend.models.PickupTime;

@Table(name = "PickupTimes")
public class DBPickupTime extends Model{
    /**
     * Saving a slot whose pickupId is already stored replaces that row, so updated portion counts
     * from the server overwrite the old ones.
     */
    @Column(name = "pickupId", onUniqueConflict = Column.ConflictAction.REPLACE, unique= true)
    int pickupId;
    @Column(name = "mealId")
    int mealId;
    /**
     * Times are kept as the strings the backend gave; nothing here parses or compares them.
     */
    @Column(name = "startTime")
    String startTime;
    @Column(name = "endTime")
    String endTime;
    @Column(name = "requestUntil")
    String requestUntil;
    /**
     * Two separate counts copied as they come; nothing here ties available to total.
     */
    @Column(name = "portionsAvailable")
    int portionsAvailable;
    @Column(name = "portionsTotal")
    int portionsTotal;

    public DBPickupTime() {
        super();
    }

    public DBPickupTime(int pickupId, int mealId, String startTime, String endTime, String requestUntil, int portionsAvailable, int portionsTotal) {
        super();

        this.pickupId = pickupId;
        this.mealId = mealId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.requestUntil = requestUntil;
        this.portionsAvailable = portionsAvailable;
        this.portionsTotal = portionsTotal;
    }

    /**
     *
     * @param p the PickupTime object wrapped
     * @return the DBPickupTime object wrapping the given PickupTime object
     */
    public static DBPickupTime from(PickupTime p){
        // Null input gives null, so callers can pass an absent pickup time straight through.
        if(null == p)
            return null;

        return new DBPickupTime(
                p.getId(),
                p.getMealId(),
                p.getStartTime(),
                p.getEndTime(),
                p.getRequestUntil(),
                p.getPortionsAvailable(),
                p.getPortionsTotal()
        );
    }

    public int getPickupId() {
        return pickupId;
    }

    public void setPickupId(int pickupId) {
        this.pickupId = pickupId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getRequestUntil() {
        return requestUntil;
    }

    public void setRequestUntil(String requestUntil) {
        this.requestUntil = requestUntil;
    }

    public int getPortionsAvailable() {
        return portionsAvailable;
    }

    public void setPortionsAvailable(int portionsAvailable) {
        this.portionsAvailable = portionsAvailable;
    }

    public int getPortionsTotal() {
        return portionsTotal;
    }

    public void setPortionsTotal(int portionsTotal) {
        this.portionsTotal = portionsTotal;
    }

    /**
     * True when a row with this pickupId is already stored, whether or not this instance itself
     * was saved.
     */
    public boolean exists(){
        return new Select().from(getClass()).where("pickupId = ?", getPickupId()).executeSingle() != null;
    }

    public int getMealId() {
        return mealId;
    }

    public void setMealId(int mealId) {
        this.mealId = mealId;
    }
}
