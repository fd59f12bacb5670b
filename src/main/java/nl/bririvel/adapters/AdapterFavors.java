/*
 * Feeds DBFavor rows to a list view. Each row is a RowFavorView that is built once and rebound
 * when the list reuses it. setData swaps the whole backing list and tells the view to redraw. The
 * constructor also goes through setData, so a null list turns into an empty one from the start and
 * getCount never meets null.
 */
package nl.bririvel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.bririvel.database.models.DBFavor;
import nl.bririvel.views.RowFavorView;
import nl.bririvel.views.RowFavorView_;

/**
 * List of favors (thanks); showMeal adds the meal name to each row's date.
 */
public class AdapterFavors extends BaseAdapter {

    /**
     * setData keeps the caller's list itself, not a copy. Changes the caller makes to it later
     * only show after notifyDataSetChanged.
     */
    List<DBFavor> mData;
    Context mContext;
    boolean mShowMeal;

    public AdapterFavors(Context context, List<DBFavor> data, boolean showMeal) {
        mContext = context;
        mShowMeal = showMeal;
        setData(data);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public DBFavor getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points to a different favor after setData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowFavorView rowFavor;
        if (convertView == null) {
            rowFavor = RowFavorView_.build(mContext);
        } else {
            // A recycled view is cast straight to RowFavorView; this holds only while getView
            // returns no other row type.
            rowFavor = (RowFavorView) convertView;
        }
        rowFavor.bind(getItem(position), mShowMeal);
        return rowFavor;
    }

    public void setData(List<DBFavor> items) {
        mData = items == null ? new ArrayList<DBFavor>() : items;
        notifyDataSetChanged();
    }
}
