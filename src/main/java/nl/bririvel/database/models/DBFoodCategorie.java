package nl.bririvel.database.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Server id and name, as listed by the backend; FragMealAddEdit selects on the name.
 */
@Table(name = "FoodCategories")
public class DBFoodCategorie extends Model {

    /**
     * Unique with REPLACE, so reloading the list overwrites the stored rows.
     */
    @Column(name = "categorieId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    int categorieId;
    /**
     * Not unique: two ids with the same name both stay stored.
     */
    @Column(name = "name")
    String name;

    /**
     * ActiveAndroid builds rows through this no-argument constructor.
     */
    public DBFoodCategorie() {
        super();
    }

    /**
     * Unsaved until save(), which then replaces any row with the same categorieId.
     */
    public DBFoodCategorie(int categorieId, String name) {
        super();
        this.categorieId = categorieId;
        this.name = name;
    }

    public int getCategorieId() {
        return categorieId;
    }

    public String getName() {
        return name;
    }
}
