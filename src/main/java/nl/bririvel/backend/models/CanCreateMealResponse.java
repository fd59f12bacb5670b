/*
 * Holds one boolean that Gson fills from the JSON key can_create_meal; it stays false when the key
 * is missing.
 */
package nl.bririvel.backend.models;

public class CanCreateMealResponse {
    private boolean can_create_meal;

    public boolean isCan_create_meal() {
        return can_create_meal;
    }

    public void setCan_create_meal(boolean can_create_meal) {
        this.can_create_meal = can_create_meal;
    }
}
