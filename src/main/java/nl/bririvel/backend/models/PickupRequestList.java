package nl.bririvel.backend.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of PickupRequests; page_count is the number of pages.
 */
public class PickupRequestList {
    List<PickupRequest> items;
    @SerializedName("page_count")
    int pageCount;

    public List<PickupRequest> getItems() {
        return items;
    }

    public int getPageCount() {
        return pageCount;
    }
}
