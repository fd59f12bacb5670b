package nl.bririvel.backend.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import nl.bririvel.database.models.DBMeal;
import nl.bririvel.database.models.DBPickupTime;
import nl.bririvel.database.models.DBUser;

/**
 * A meal as the backend sends it: request is 1 when it can be requested, distance is in km, user
 * is the cook, pickuptime the current pickup slot (or null) and thanks its favors.
 */
public class Meal implements Parcelable {
    /**
     * Intent extra and argument key under which a Meal is passed between screens.
     */
    public static final String TAG = "Meal";
    public static final Parcelable.Creator<Meal> CREATOR = new Parcelable.Creator<Meal>() {
        public Meal createFromParcel(Parcel in) {
            return new Meal(in);
        }

        public Meal[] newArray(int size) {
            return new Meal[size];
        }
    };
    int id;
    String title;
    String description;
    String category;
    String type;
    String thumbnail;
    String image;
    String place;
    /**
     * 1 marks a meal that can be requested; check for that value rather than treating it as a
     * boolean.
     */
    int request;
    @SerializedName("request_text")
    String requestText;
    /**
     * Kilometres, like MyPrefs.searchRadius.
     */
    float distance;
    /**
     * Base for the commission in MyPrefs: the percentage of this price, clamped to the min and
     * max.
     */
    float price;
    User user;
    /**
     * Null when the meal has no current slot. A slot with id 0 is treated as none when saving.
     */
    PickupTime pickuptime;
    List<Favor> thanks;

    /**
     * Used by Gson and by from. The fields keep Java defaults until filled.
     */
    Meal() {
    }

    /**
     * Field order must stay identical to writeToParcel.
     */
    private Meal(Parcel p) {
        id = p.readInt();
        title = p.readString();
        description = p.readString();
        category = p.readString();
        type = p.readString();
        thumbnail = p.readString();
        image = p.readString();
        place = p.readString();
        request = p.readInt();
        requestText = p.readString();
        distance = p.readFloat();
        price = p.readFloat();
        // Reads back null when null was written; the class loader lets the nested class be found.
        user = p.readParcelable(User.class.getClassLoader());
        pickuptime = p.readParcelable(PickupTime.class.getClassLoader());
        // Gives null when writeTypedList was given null, so a meal without thanks keeps thanks
        // null after parcelling.
        thanks = p.createTypedArrayList(Favor.CREATOR);
    }

    /**
     * Rebuilds a meal from its stored row, with its stored cook and pickup time; thanks stay null.
     * A null row gives null.
     */
    public static Meal from(DBMeal m) {
        if (m == null)
            return null;
        Meal meal = new Meal();
        meal.id = m.getMealId();
        meal.title = m.getTitle();
        meal.description = m.getDescription();
        meal.category = m.getCategory();
        meal.type = m.getType();
        meal.thumbnail = m.getThumbnail();
        meal.image = m.getImage();
        meal.place = m.getPlace();
        meal.request = m.getRequest();
        meal.requestText = m.getRequestText();
        meal.distance = m.getDistance();
        meal.price = m.getPrice();
        // Null when no cook is stored for the row.
        meal.user = User.from(m.getCook());
        meal.pickuptime = PickupTime.from(m.getPickuptime());
        return meal;
    }

    /**
     * Stores the meal, its cook and its pickup time. As in PickupRequest.saveToDB, a stored cook is
     * only overwritten by a copy that carries an address.
     */
    public void saveToDB() {
        // The meal row is saved before its cook and pickup time.
        DBMeal.from(this).save();

        DBUser cook = DBUser.from(user);
        // A new cook is always stored. An existing one is replaced only by a copy with an address,
        // so a copy without one cannot wipe a stored address.
        if (cook != null && (!cook.exists() || !TextUtils.isEmpty(cook.getAddress()))) {
            cook.save();
        }

        DBPickupTime time = DBPickupTime.from(pickuptime);
        // Id 0 means no pickup time.
        if (time != null && time.getPickupId() != 0) {
            // Ties the stored time to this meal's id.
            time.setMealId(id);
            time.save();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(category);
        dest.writeString(type);
        dest.writeString(thumbnail);
        dest.writeString(image);
        dest.writeString(place);
        dest.writeInt(request);
        dest.writeString(requestText);
        dest.writeFloat(distance);
        dest.writeFloat(price);
        // Writes the class name with the object, so null and the nested types survive the round
        // trip.
        dest.writeParcelable(user, flags);
        dest.writeParcelable(pickuptime, flags);
        // Must stay after the two parcelables, matching the read order in the Parcel constructor.
        dest.writeTypedList(thanks);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getImage() {
        return image;
    }

    public String getPlace() {
        return place;
    }

    public int getRequest() {
        return request;
    }

    public String getRequestText() {
        return requestText;
    }

    public float getDistance() {
        return distance;
    }

    public float getPrice() {
        return price;
    }

    public User getUser() {
        return user;
    }

    public PickupTime getPickuptime() {
        return pickuptime;
    }

    public List<Favor> getThanks() {
        return thanks;
    }
}
