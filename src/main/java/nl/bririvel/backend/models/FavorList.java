package nl.bririvel.backend.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of Favors; page_count is the number of pages.
 */
public class FavorList {
    /**
     * Null when the JSON has no items field; check before iterating.
     */
    List<Favor> items;
    @SerializedName("page_count")
    int pageCount;

    public List<Favor> getItems() {
        return items;
    }

    public int getPageCount() {
        return pageCount;
    }
}
