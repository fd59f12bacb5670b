/*
 * Stores meals in the local ActiveAndroid table Meals, one row per server meal id. from copies a
 * backend Meal into a row object, reducing its user and pickup time to integer ids. getCook and
 * getPickuptime turn those ids back into DBUser and DBPickupTime rows by querying on every call.
 * exists and the unique REPLACE constraint both work on mealId rather than on the local row id.
 */
package nl.bririvel.database.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

import nl.bririvel.backend.models.Meal;

@Table(name = "Meals")
public class DBMeal extends Model{

    /**
     * Unique with REPLACE: saving an object whose mealId is already stored makes SQLite drop the
     * old row and insert this one, so re-saving a fresh copy from the server updates rather than
     * duplicates.
     */
    @Column(name = "mealId", onUniqueConflict = Column.ConflictAction.REPLACE, unique= true)
    int mealId;
    @Column(name = "request")
    int request;
    @Column(name = "title")
    String title;
    @Column(name = "description")
    String description;
    @Column(name = "category")
    String category;
    @Column(name = "type")
    String type;
    @Column(name = "thumbnail")
    String thumbnail;
    @Column(name = "image")
    String image;
    @Column(name = "place")
    String place;
    @Column(name = "request_text")
    String requestText;
    @Column(name = "distance")
    float distance;
    /**
     * The price is kept in the column named float, so any raw query on price must use that column
     * name.
     */
    @Column(name = "float")
    float price;
    /**
     * Only the cook's user id is stored and getCook resolves it; 0 means the source Meal had no
     * user.
     */
    @Column(name = "cook_id")
    int cook;
    @Column(name = "pickuptime_id")
    int pickuptime;

    public DBMeal(){
        super();
    }

    public DBMeal(int mealId, int request, String title, String description, String category, String type, String thumbnail, String image, String place, String requestText, float distance, float price, int cook, int pickuptime) {
        super();
        this.mealId = mealId;
        this.request = request;
        this.title = title;
        this.description = description;
        this.category = category;
        this.type = type;
        this.thumbnail = thumbnail;
        this.image = image;
        this.place = place;
        this.requestText = requestText;
        this.distance = distance;
        this.price = price;
        this.cook = cook;
        this.pickuptime = pickuptime;
    }

    /**
     *
     * @param m the Meal object this DBMeal object will wrap
     * @return the DBMeal wrapping the given Meal, or null if it is null
     */
    public static DBMeal from(Meal m){
        // A null Meal gives null rather than an empty row.
        if(null == m)
            return null;

        // Missing links default to 0, e.g. a Meal with no user is stored with cook 0 and one with
        // no pickup time with pickuptime 0.
        int userId = 0;
        int pickupTime = 0;

        if(m.getUser() != null)
            userId = m.getUser().getId();
        if(m.getPickuptime() != null)
            pickupTime = m.getPickuptime().getId();

        return new DBMeal(
            m.getId(),
            m.getRequest(),
            m.getTitle(),
            m.getDescription(),
            m.getCategory(),
            m.getType(),
            m.getThumbnail(),
            m.getImage(),
            m.getPlace(),
            m.getRequestText(),
            m.getDistance(),
            m.getPrice(),
            userId,
            pickupTime
        );
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getRequestText() {
        return requestText;
    }

    public void setRequestText(String requestText) {
        this.requestText = requestText;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getMealId() {
        return mealId;
    }

    public void setMealId(int mealId) {
        this.mealId = mealId;
    }

    public int getRequest() {
        return request;
    }

    public void setRequest(int request) {
        this.request = request;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * Runs a new query on every call with no caching, and returns null when no DBUser row has this
     * cook id.
     */
    public DBUser getCook() {
        return new Select().from(DBUser.class).where("userId = ?", cook).executeSingle();
    }

    public void setCook(int cook) {
        this.cook = cook;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Same pattern as getCook: a fresh query on each call against the pickupId column, null when
     * nothing matches.
     */
    public DBPickupTime getPickuptime() {
        return new Select().from(DBPickupTime.class).where("pickupId = ?", pickuptime).executeSingle();
    }

    public void setPickuptime(int pickuptime) {
        this.pickuptime = pickuptime;
    }

    /**
     * ActiveAndroid's getMany matches DBFavor's mealId column against this object's local row id
     * from getId, not against the mealId field, so favors are only found once this meal has been
     * saved.
     */
    public List<DBFavor> getFavors() {
        return getMany(DBFavor.class, "mealId");
    }

    /**
     * Checks by server mealId, not row id, so it works on an unsaved fresh copy to tell whether
     * that meal is already stored.
     */
    public boolean exists() {
        return new Select().
                from(getClass()).
                where("mealId = ?", getMealId()).
                executeSingle() != null;
    }
}
