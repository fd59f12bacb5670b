package nl.bririvel.database.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Server id and name, as listed by the backend; FragMealAddEdit selects on the name.
 */
@Table(name = "FoodTypes")
public class DBFoodType extends Model {

    /**
     * Unique with REPLACE, so reloading the list overwrites the stored rows.
     */
    @Column(name = "typeId", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    int typeId;
    /**
     * Not unique: two ids with the same name both stay stored.
     */
    @Column(name = "name")
    String name;

    /**
     * ActiveAndroid builds rows through this no-argument constructor.
     */
    public DBFoodType() {
        super();
    }

    /**
     * Unsaved until save(), which then replaces any row with the same typeId.
     */
    public DBFoodType(int typeId, String name) {
        super();
        this.typeId = typeId;
        this.name = name;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }
}
