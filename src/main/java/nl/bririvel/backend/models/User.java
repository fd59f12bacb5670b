/*
 * A user as Gson reads it from the backend and as it travels between screens in a Parcel. from
 * rebuilds a user from a stored DBUser row. The Parcel constructor and writeToParcel must keep the
 * same field order, because Parcel data has no names. User and Meal parcel each other: a user's
 * meals go through writeTypedList, and each Meal writes its cook with writeParcelable.
 */
package nl.bririvel.backend.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import nl.bririvel.database.models.DBUser;

/**
 * A cook or foodie as the backend sends it; meals holds one page of the user's meals
 * (meals_page_count pages in all) and thanks the favors the user received.
 */
public class User implements Parcelable {
    /**
     * Meal's readParcelable finds this CREATOR through the User class loader it passes in.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
    /**
     * The server's user id; DBUser keeps it as its unique userId key.
     */
    int id;
    @SerializedName("profile_name")
    String profileName;
    String description;
    String thumbnail;
    String avatar;
    String address;
    @SerializedName("address_number")
    String addressNumber;
    @SerializedName("postal_code")
    String postalCode;
    String city;
    double lat;
    double lng;
    String telephone;
    String email;
    @SerializedName("meals_count")
    int mealsCount;
    @SerializedName("followers_count")
    int followersCount;
    @SerializedName("thanks_count")
    int thanksCount;
    /**
     * meals and thanks stay null unless the JSON carries them.
     */
    List<Meal> meals;
    @SerializedName("meals_page_count")
    int mealsPageCount;
    List<Favor> thanks;

    /**
     * Package-private so that from can fill a blank user. Outside code gets users only from Gson,
     * a Parcel or from.
     */
    User() {
    }

    private User(Parcel p) {
        id = p.readInt();
        profileName = p.readString();
        description = p.readString();
        thumbnail = p.readString();
        avatar = p.readString();
        address = p.readString();
        addressNumber = p.readString();
        postalCode = p.readString();
        city = p.readString();
        // These must stay readDouble, matching writeDouble. A readFloat would take 4 bytes instead
        // of 8 and misalign every field after it.
        lat = p.readDouble();
        lng = p.readDouble();
        telephone = p.readString();
        email = p.readString();
        mealsCount = p.readInt();
        followersCount = p.readInt();
        thanksCount = p.readInt();
        // createTypedArrayList gives null back for a list that was written as null. A user without
        // meals therefore returns with null, not an empty list.
        meals = p.createTypedArrayList(Meal.CREATOR);
        mealsPageCount = p.readInt();
        thanks = p.createTypedArrayList(Favor.CREATOR);
    }

    /**
     * Rebuilds a user from its stored row; meals and thanks stay null. A null row gives null.
     */
    public static User from(DBUser u) {
        if (u == null)
            return null;
        User user = new User();
        user.id = u.getUserId();
        user.profileName = u.getProfileName();
        user.description = u.getDescription();
        user.thumbnail = u.getThumbnail();
        user.avatar = u.getAvatar();
        user.address = u.getAddress();
        // DBUser names these two getters in snake_case; here they land in the camelCase fields.
        user.addressNumber = u.getAddress_number();
        user.postalCode = u.getPostal_code();
        user.city = u.getCity();
        user.lat = u.getLat();
        user.lng = u.getLng();
        user.telephone = u.getTelephone();
        user.email = u.getEmail();
        user.mealsCount = u.getMealsCount();
        user.followersCount = u.getFollowersCount();
        // mealsPageCount is not copied and stays 0 after from, like meals and thanks stay null.
        user.thanksCount = u.getThanksCount();
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(profileName);
        dest.writeString(description);
        dest.writeString(thumbnail);
        dest.writeString(avatar);
        dest.writeString(address);
        dest.writeString(addressNumber);
        dest.writeString(postalCode);
        dest.writeString(city);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(telephone);
        dest.writeString(email);
        dest.writeInt(mealsCount);
        dest.writeInt(followersCount);
        dest.writeInt(thanksCount);
        // writeTypedList accepts null and marks it, so the null meals and thanks left by from
        // survive parcelling.
        dest.writeTypedList(meals);
        dest.writeInt(mealsPageCount);
        dest.writeTypedList(thanks);
    }

    public int getId() {
        return id;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressNumber() {
        return addressNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getEmail() {
        return email;
    }

    public int getMealsCount() {
        return mealsCount;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public int getThanksCount() {
        return thanksCount;
    }

    public List<Meal> getMeals() {
        return meals;
    }

    public int getMealsPageCount() {
        return mealsPageCount;
    }

    public List<Favor> getThanks() {
        return thanks;
    }
}
