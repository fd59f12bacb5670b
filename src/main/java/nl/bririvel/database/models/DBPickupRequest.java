/*
 * Mirrors a pickup request between a foodie and a cook in the local PickupRequests table, keyed by
 * the server request id. from flattens a backend PickupRequest into ids for cook, foodie, meal and
 * pickup time. The getters load those rows lazily and keep each one once found. A pickup time id
 * of 0 marks a request the cook has not accepted yet, and the address, telephone and email helpers
 * build contact details from the foodie or from the meal's cook.
 */
package nl.bririvel.database.models;

import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import nl.bririvel.backend.models.PickupRequest;

@Table(name = "PickupRequests")
public class DBPickupRequest extends Model{
    /**
     * Values for the status column: 0 new, 1 refused, 2 accepted; status itself is stored exactly
     * as passed in.
     */
    public final static int REQUEST_STATUS_NEW = 0;
    public final static int REQUEST_STATUS_REFUSED = 1;
    public final static int REQUEST_STATUS_ACCEPTED = 2;

    @Column(name = "pickupRequestId", onUniqueConflict = Column.ConflictAction.REPLACE, unique= true)
    private int pickupRequestId;
    @Column(name = "description")
    private String description;
    @Column(name = "portions")
    private int portions;
    @Column(name = "status")
    private int status;
    @Column(name = "cookId")
    private int cookId;

    private DBUser cook;

    @Column(name = "foodieId")
    private int foodieId;
    /**
     * Set only through setFoodie; from leaves it false.
     */
    @Column(name = "foodie")
    private boolean isFoodie;
    private DBUser foodie;

    @Column(name = "mealId")
    private int mealId;
    private DBMeal meal;

    @Column(name = "pickupId")
    private int pickupTimeId;
    private DBPickupTime pickupTime;

    private String type;

    private String telephone;

    public DBPickupRequest() {
        super();
    }

    public DBPickupRequest(int id, String description, int portions, int status, int cook, int foodie, int meal, int pickup, String type){
        super();

        this.pickupRequestId = id;
        this.description = description;
        this.portions = portions;
        this.status = status;

        this.cookId = cook;
        this.foodieId = foodie;
        this.mealId = meal;
        this.pickupTimeId = pickup;

        this.type = type;
    }

    /**
     * Creates an DBPickupRequest object from an PickupRequest object. If the given pickup request is null, null is returned.
     *
     * @param in The PickupRequest object to wrap
     * @return The newly created DBPickupRequest or null if the in parameter is null.
     */
    public static DBPickupRequest from(PickupRequest in){
        if(in == null)
            return null;

        // Missing linked objects become id 0; for pickup that makes isRequest true and
        // getPickupTime return null.
        int cook = 0;
        int foodie = 0;
        int meal = 0;
        int pickup = 0;

        if(in.getCook() != null)
            cook = in.getCook().getId();
        if(in.getFoodie() != null)
            foodie = in.getFoodie().getId();
        if(in.getMeal() != null)
            meal = in.getMeal().getId();
        if(in.getPickuptime() != null)
            pickup = in.getPickuptime().getId();

        // Logs the four resolved ids at warning level on every conversion.
        Log.w("DBPickupModel", String.format("Id's: %s, %s, %s, %s", cook, foodie, meal, pickup));

        return new DBPickupRequest(in.getId(), in.getDescription(), in.getPortions(), in.getStatus(), cook, foodie, meal, pickup, in.getType());
    }

    public boolean isFoodie() {
        return isFoodie;
    }

    public int getPickupRequestId() {
        return pickupRequestId;
    }

    public void setPickupRequestId(int pickupRequestId) {
        this.pickupRequestId = pickupRequestId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPortions() {
        return portions;
    }

    public void setPortions(int portions) {
        this.portions = portions;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Queries only while nothing is cached; a found user is kept, so a later setCookId does not
     * change what this returns, while a lookup that found nothing is retried on the next call.
     */
    public DBUser getCook() {
        if(cook == null)
            cook = new Select().from(DBUser.class).where("userId = ?", cookId).executeSingle();

        return cook;
    }

    public void setCookId(int cook) {
        this.cookId = cook;
    }

    public DBUser getFoodie() {
        if(foodie == null)
            foodie = new Select().from(DBUser.class).where("userId = ?", foodieId).executeSingle();

        return foodie;
    }

    /**
     * Sets the flag only; the foodie user itself comes from foodieId through getFoodie.
     */
    public void setFoodie(boolean isFoodie) {
        this.isFoodie = isFoodie;
    }

    public void setFoodieId(int foodie) {
        this.foodieId = foodie;
    }

    public DBMeal getMeal() {
        if(meal == null)
            meal = new Select().from(DBMeal.class).where("mealId = ?", mealId).executeSingle();

        return meal;
    }

    public void setMealId(int meal) {
        this.mealId = meal;
    }

    public DBPickupTime getPickupTime() {
        // Id 0 returns null without querying, matching isRequest.
        if(pickupTimeId == 0)
            return null;

        if(pickupTime == null)
            pickupTime = new Select().from(DBPickupTime.class).where("pickupId = ?", pickupTimeId).executeSingle();

        return pickupTime;
    }

    public void setPickupTimeId(int pickup) {
        this.pickupTimeId = pickup;
    }

    /**
     * Returns whether or not this is a request, or that the cook already accepted it.
     * If no pickup time is set, the cook hasn't accepted it.
     *
     * @return true if the cook hasn't yet accepted the request.
     */
    public boolean isRequest() {
        return pickupTimeId == 0;
    }

    /**
     * Looks up by server pickupRequestId, so it reports whether any stored row has this id,
     * whether or not this instance was saved.
     */
    public boolean exists() {
        return new Select().
                from(getClass()).
                where("pickupRequestId = ?", getPickupRequestId()).
                executeSingle() != null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Uses the meal's cook, not cookId. Street and number are added only when both are set: street
     * Main, number 5, postal 1234AB, city Town gives "Main 5, 1234AB, Town", and with no number
     * gives "1234AB, Town". Returns null when there is no meal, no cook or no street.
     */
    public String getAdressString() {
        String output = null;

        if(getMeal() != null && getMeal().getCook() != null) {
            DBUser cook = getMeal().getCook();
            if (!TextUtils.isEmpty(cook.getAddress())) {
                StringBuilder builder = new StringBuilder();
                if (!TextUtils.isEmpty(cook.getAddress()) && !TextUtils.isEmpty(cook.getAddress_number())) {
                    builder.append(cook.getAddress());
                    builder.append(" ");
                    builder.append(cook.getAddress_number());
                    builder.append(", ");
                }
                builder.append(cook.getPostal_code());
                builder.append(", ");
                builder.append(cook.getCity());

                output = builder.toString();
            }
        }
        return output;
    }

    /**
     * Prefers the foodie's number and falls back to the meal's cook only when no foodie row is
     * found; null if neither exists. getEmail follows the same order.
     */
    public String getTelephone() {
        String output = null;
        if(getFoodie() != null)
            output = getFoodie().getTelephone();
        else if(getMeal() != null && getMeal().getCook() != null) {
            DBUser cook = getMeal().getCook();
            output = cook.getTelephone();
        }
        return output;
    }

    public String getEmail() {
        String output = null;
        if(getFoodie() != null)
            output = getFoodie().getEmail();
        else if(getMeal() != null && getMeal().getCook() != null) {
            DBUser cook = getMeal().getCook();
            output = cook.getEmail();
        }
        return output;
    }
}
