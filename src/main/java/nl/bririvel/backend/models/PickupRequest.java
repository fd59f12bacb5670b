/*
 * Model of a pickup request linking a meal, its pickup time, the foodie and the cook, passed
 * between Android components as a Parcelable. The cook is taken from the meal at construction, and
 * the private Parcel constructor must read fields in exactly the order writeToParcel writes them.
 * saveToDB stores the related users and pickup time through the database models before saving the
 * request row, marking it with the isFoodie flag.
 */
package nl.bririvel.backend.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import nl.bririvel.database.models.DBPickupRequest;
import nl.bririvel.database.models.DBPickupTime;
import nl.bririvel.database.models.DBUser;

public class PickupRequest implements Parcelable {
    /**
     * Codes 0, 1 and 2 for the status field; nothing in this class checks that status holds one of
     * them.
     */
    public static final int REQUEST_STATUS_NEW = 0;
    public static final int REQUEST_STATUS_REFUSED = 1;
    public static final int REQUEST_STATUS_ACCEPTED = 2;
    /**
     * Android looks up this CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PickupRequest createFromParcel(Parcel in) {
            return new PickupRequest(in);
        }

        public PickupRequest[] newArray(int size) {
            return new PickupRequest[size];
        }
    };
    private int id;
    private String description;
    private int portions;
    private int status;
    private User cook;
    private User foodie;
    private Meal meal;
    private PickupTime pickuptime;
    private String type;


    public PickupRequest(int id, String description, int quantity, int status, User foodie, Meal meal, PickupTime pickuptime, String type) {
        this.id = id;
        this.description = description;
        this.portions = quantity;
        this.status = status;
        // The cook comes from meal.getUser(), so meal must not be null here or this throws
        // NullPointerException.
        this.cook = meal.getUser();
        this.foodie = foodie;
        this.meal = meal;
        this.pickuptime = pickuptime;
        this.type = type;
    }

    /**
     * Reads id, description, portions, status, cook, foodie, meal, pickup time and type in that
     * order, mirroring writeToParcel; changing one side alone misreads every later field.
     */
    private PickupRequest(Parcel in) {
        this.id = in.readInt();
        this.description = in.readString();
        this.portions = in.readInt();
        this.status = in.readInt();
        // Each nested object is read with its own class loader; a null written by writeParcelable
        // comes back as null.
        this.cook = in.readParcelable(User.class.getClassLoader());
        this.foodie = in.readParcelable(User.class.getClassLoader());
        this.meal = in.readParcelable(Meal.class.getClassLoader());
        this.pickuptime = in.readParcelable(PickupTime.class.getClassLoader());
        this.type = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.description);
        dest.writeInt(this.portions);
        dest.writeInt(this.status);
        dest.writeParcelable(this.cook, flags);
        dest.writeParcelable(this.foodie, flags);
        dest.writeParcelable(this.meal, flags);
        dest.writeParcelable(this.pickuptime, flags);
        dest.writeString(this.type);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public User getCook() {
        return cook;
    }

    public void setCook(User cook) {
        this.cook = cook;
    }

    public User getFoodie() {
        return foodie;
    }

    public void setFoodie(User foodie) {
        this.foodie = foodie;
    }

    public Meal getMeal() {
        return meal;
    }

    public void setMeal(Meal meal) {
        this.meal = meal;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public PickupTime getPickuptime() {
        return pickuptime;
    }

    public void setPickuptime(PickupTime pickuptime) {
        this.pickuptime = pickuptime;
    }

    /**
     * Stores the cook from getMeal().getUser() rather than the cook field, so setCook has no
     * effect here, and a null meal throws NullPointerException; users and pickup time are saved
     * before the request row.
     */
    public void saveToDB(boolean isFoodie) {
        DBPickupRequest r = DBPickupRequest.from(this);
        DBUser cook = DBUser.from(getMeal().getUser());
        DBUser foodie = DBUser.from(getFoodie());
        DBPickupTime time = DBPickupTime.from(getPickuptime());

        // A cook not yet stored is always saved; an existing one is saved again only when this
        // copy has a non-empty address, so a copy with an empty address leaves the stored row
        // untouched.
        if (cook != null && cook.exists() == false) {
            cook.save();
        } else if (cook != null && !TextUtils.isEmpty(cook.getAddress())) {
            cook.save();
        }

        // Same rule for the foodie.
        if (foodie != null && foodie.exists() == false) {
            foodie.save();
        } else if (foodie != null && !TextUtils.isEmpty(foodie.getAddress())) {
            foodie.save();
        }

        if (time != null) {
            // The pickup time is tied to this request's meal id before saving.
            time.setMealId(this.getMeal().getId());
            time.save();
        }

        // Records the isFoodie flag on the request row; the no-argument overload passes false.
        r.setFoodie(isFoodie);
        r.save();
    }

    public void saveToDB() {
        saveToDB(false);
    }
}
