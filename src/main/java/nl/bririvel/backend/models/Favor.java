/*
 * Carries one favor from Gson-parsed JSON to screens as a Parcelable. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order, because a Parcel stores no
 * field names.
 */
package nl.bririvel.backend.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A thank-you for a meal: user_id is the thanked cook, name and avatar are the sender's, date is
 * yyyy-MM-dd.
 */
public class Favor implements Parcelable {
    /**
     * Parcel code uses CREATOR to rebuild favors, for example Meal and User through
     * createTypedArrayList(Favor.CREATOR).
     */
    public static final Parcelable.Creator<Favor> CREATOR = new Parcelable.Creator<Favor>() {
        public Favor createFromParcel(Parcel in) {
            return new Favor(in);
        }

        public Favor[] newArray(int size) {
            return new Favor[size];
        }
    };
    int id;
    @SerializedName("user_id")
    int userId;
    @SerializedName("meal_id")
    int mealId;
    @SerializedName("meal_name")
    String mealName;
    String name;
    String avatar;
    String comment;
    String date;

    /**
     * Reads three ints and then five strings, exactly as writeToParcel writes them. Moving one
     * line would shift every later field, so a name could end up in mealName.
     */
    private Favor(Parcel p) {
        id = p.readInt();
        userId = p.readInt();
        mealId = p.readInt();
        mealName = p.readString();
        name = p.readString();
        avatar = p.readString();
        comment = p.readString();
        date = p.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(userId);
        dest.writeInt(mealId);
        dest.writeString(mealName);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(comment);
        dest.writeString(date);
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public int getMealId() {
        return mealId;
    }

    public String getMealName() {
        return mealName;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getComment() {
        return comment;
    }

    public String getDate() {
        return date;
    }
}
