/*
 * Public-field model of a meal request: date, start and end times, portions, and a nested foodie
 * given by id and profile name.
 */
package nl.bririvel.backend.models;

public class MealRequest {
    public int id;
    public int meal_id;
    public String date;
    public String description;
    public String time_start;
    public String time_end;
    public int portions;
    public InnerFoodie foodie;

    public class InnerFoodie {
        public int id;
        public String profile_name;
    }

    public void saveToDB() {


    }
}
