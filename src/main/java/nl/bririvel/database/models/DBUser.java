/*
 * Stores users in the ActiveAndroid table Users, one row per server user id. from copies a backend
 * User into an unsaved row, and User.from turns a row back. A second save of the same userId
 * replaces the row through the unique constraint instead of adding one. exists checks the table by
 * that id, so a caller such as Meal.saveToDB can decide before saving whether overwriting would
 * drop a stored address.
 */
package nl.bririvel.database.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import nl.bririvel.backend.models.User;

/**
 * Local copy of a backend User (cook or foodie), keyed by the server's user id.
 */
@Table(name = "Users")
public class DBUser extends Model {

    /**
     * Unique with REPLACE, so saving a known userId overwrites the stored row.
     */
    @Column(name = "userId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    int userId;
    /**
     * The column names follow the field names, including the snake_case address_number and
     * postal_code.
     */
    @Column(name = "profileName")
    String profileName;
    @Column(name = "description")
    String description;
    @Column(name = "thumbnail")
    String thumbnail;
    @Column(name = "avatar")
    String avatar;
    @Column(name = "address")
    String address;
    @Column(name = "address_number")
    String address_number;
    @Column(name = "postal_code")
    String postal_code;
    @Column(name = "city")
    String city;
    @Column(name = "lat")
    double lat;
    @Column(name = "lng")
    double lng;
    @Column(name = "telephone")
    String telephone;
    @Column(name = "email")
    String email;
    @Column(name = "mealsCount")
    int mealsCount;
    @Column(name = "followersCount")
    int followersCount;
    @Column(name = "thanksCount")
    int thanksCount;

    public DBUser() {
        super();
    }

    /**
     * @return the DBUser wrapping the given User, or null if it is null
     */
    public static DBUser from(User u) {
        if (u == null)
            return null;
        // The new row has no local id yet. When it is saved, it is matched to the stored row
        // through the userId constraint only.
        DBUser d = new DBUser();
        d.userId = u.getId();
        d.profileName = u.getProfileName();
        d.description = u.getDescription();
        d.thumbnail = u.getThumbnail();
        d.avatar = u.getAvatar();
        d.address = u.getAddress();
        d.address_number = u.getAddressNumber();
        d.postal_code = u.getPostalCode();
        d.city = u.getCity();
        d.lat = u.getLat();
        d.lng = u.getLng();
        d.telephone = u.getTelephone();
        d.email = u.getEmail();
        d.mealsCount = u.getMealsCount();
        d.followersCount = u.getFollowersCount();
        // The User's meals, mealsPageCount and thanks have no column and are dropped here.
        d.thanksCount = u.getThanksCount();
        return d;
    }

    /**
     * Looks up by userId, not by the local row id. It therefore also answers for an unsaved copy
     * built by from, and is true when the same user was stored earlier, for example with another
     * meal.
     */
    public boolean exists() {
        return new Select().from(getClass()).where("userId = ?", userId).executeSingle() != null;
    }

    /**
     * The big avatar when asked for and present, otherwise the thumbnail; null when neither is set,
     * so Picasso shows its placeholder.
     */
    public String getAvatarUrl(boolean big) {
        // For example: big with avatar "" and thumbnail "t" gives "t"; not big with avatar "a"
        // gives the thumbnail; big with avatar "a" gives "a".
        String url = big && !TextUtils.isEmpty(avatar) ? avatar : thumbnail;
        // An empty string is turned into null, so an empty thumbnail never reaches the image
        // loader as a URL.
        return TextUtils.isEmpty(url) ? null : url;
    }

    public int getUserId() {
        return userId;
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

    public String getAddress_number() {
        return address_number;
    }

    public String getPostal_code() {
        return postal_code;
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
}
