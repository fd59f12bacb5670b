package nl.bririvel.database.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

import nl.bririvel.backend.models.Favor;

/**
 * Local copy of a backend Favor. userId is the thanked cook and mealId the server's meal id, the
 * keys FragFavors and FragMeal select on.
 */
@Table(name = "Favors")
public class DBFavor extends Model {

    /**
     * Unique with REPLACE, so saving a known favorId overwrites the stored row instead of adding
     * one.
     */
    @Column(name = "favorId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    int favorId;
    /**
     * Long here, int in Favor: the value is widened on copy. Queries on it pass a long.
     */
    @Column(name = "userId")
    long userId;
    @Column(name = "mealId")
    int mealId;
    @Column(name = "mealName")
    String mealName;
    @Column(name = "name")
    String name;
    @Column(name = "avatar")
    String avatar;
    @Column(name = "comment")
    String comment;
    @Column(name = "date")
    String date;

    /**
     * ActiveAndroid builds rows through this no-argument constructor.
     */
    public DBFavor() {
        super();
    }

    /**
     * @return the DBFavor wrapping the given Favor, or null if it is null
     */
    public static DBFavor from(Favor f) {
        if (f == null)
            return null;
        DBFavor d = new DBFavor();
        // The server id; the model's own Id is separate and stays unset until save.
        d.favorId = f.getId();
        d.userId = f.getUserId();
        d.mealId = f.getMealId();
        d.mealName = f.getMealName();
        d.name = f.getName();
        d.avatar = f.getAvatar();
        d.comment = f.getComment();
        d.date = f.getDate();
        return d;
    }

    /**
     * Wraps every favor, unsaved; a null list gives null.
     */
    public static List<DBFavor> fromList(List<Favor> favors) {
        if (favors == null)
            return null;
        // Sized to the input, one entry per favor.
        List<DBFavor> out = new ArrayList<DBFavor>(favors.size());
        for (Favor f : favors) {
            // A null favor becomes a null entry; skip those before saving.
            out.add(from(f));
        }
        return out;
    }

    /**
     * The only setter: every other field is fixed by from.
     */
    public void setUserId(long userId) {
        this.userId = userId;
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
