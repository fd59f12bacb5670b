package nl.bririvel.backend.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of Meals; page_count is the number of pages.
 */
public class MealsByLocation {
    List<Meal> items;
    @SerializedName("page_count")
    int pageCount;

    public List<Meal> getItems() {
        return items;
    }

    public int getPageCount() {
        return pageCount;
    }
}
