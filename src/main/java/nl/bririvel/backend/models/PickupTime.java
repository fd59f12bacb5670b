/*
 * Model of one pickup slot for a meal: start and end time, request deadline, and available versus
 * total portions. Gson maps the snake_case JSON keys through SerializedName, while id and mealId
 * use their field names. Instances can also be rebuilt from a Parcel, copied from a DBPickupTime
 * row, or loaded from the local database by pickup id.
 */
package nl.bririvel.backend.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import nl.bririvel.database.models.DBPickupTime;

public class PickupTime implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PickupTime createFromParcel(Parcel in) {
            return new PickupTime(in);
        }

        public PickupTime[] newArray(int size) {
            return new PickupTime[size];
        }
    };
    /**
     * Matches the pickupId column of DBPickupTime, which both from methods rely on.
     */
    int id;
    @SerializedName("pickuptime_start")
    String startTime;
    @SerializedName("pickuptime_end")
    String endTime;
    @SerializedName("request_until")
    String requestUntil;
    @SerializedName("portions_available")
    int portionsAvailable;
    @SerializedName("portions_total")
    int portionsTotal;
    /**
     * Has no SerializedName, so Gson reads it only from a JSON key named mealId;
     * PickupRequest.saveToDB sets the meal id on the database copy instead.
     */
    int mealId;

    public PickupTime(int id, String startTime, String endTime, String requestUntil, int portionsAvailable, int portionsTotal, int mealId) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.requestUntil = requestUntil;
        this.portionsAvailable = portionsAvailable;
        this.portionsTotal = portionsTotal;
        this.mealId = mealId;
    }

    /**
     * Field order must match writeToParcel exactly: id, three strings, two portion counts, meal
     * id.
     */
    public PickupTime(Parcel p) {
        id = p.readInt();
        startTime = p.readString();
        endTime = p.readString();
        requestUntil = p.readString();
        portionsAvailable = p.readInt();
        portionsTotal = p.readInt();
        mealId = p.readInt();
    }

    public static PickupTime from(DBPickupTime p) {
        // A null row gives null, so callers must check the result.
        return p == null ? null : new PickupTime(p.getPickupId(), p.getStartTime(), p.getEndTime(), p.getRequestUntil(), p.getPortionsAvailable(), p.getPortionsTotal(), p.getMealId());
    }

    public static PickupTime from(int pId) {
        // Runs a synchronous query on the calling thread; when no row has that pickupId,
        // executeSingle returns null and so does this method.
        DBPickupTime dbPickupTime = new Select().from(DBPickupTime.class).where("pickupId = ?", pId).executeSingle();

        return from(dbPickupTime);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public int getMealId() {
        return mealId;
    }

    public void setMealId(int mealId) {
        this.mealId = mealId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads; adding a field means changing both.
        dest.writeInt(this.id);
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeString(this.requestUntil);
        dest.writeInt(this.portionsAvailable);
        dest.writeInt(this.portionsTotal);
        dest.writeInt(this.mealId);
    }
}
