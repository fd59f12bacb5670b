/*
 * Supplies meal rows to a list, keeping the full list in mAllData and the shown subset in mData.
 * filter rebuilds mData from mAllData, resetFilter restores it, and setData replaces both. The
 * constructor and setData copy the given list, so later changes to the caller's list do not show
 * here.
 */
package nl.bririvel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.bririvel.database.models.DBMeal;
import nl.bririvel.views.RowMyMealView;
import nl.bririvel.views.RowMyMealView_;

public class AdapterMyMeals extends BaseAdapter {

    List<DBMeal> mData;
    Context mContext;
    private final String mFilter;
    List<DBMeal> mAllData;

    /**
     * filter decides whether rows show pickup times: only the exact value "all" adds them, and a
     * null filter makes getView throw.
     */
    public AdapterMyMeals(Context context, List<DBMeal> data, String filter) {
        mContext = context;
        mData = new ArrayList<DBMeal>(data);
        mAllData = new ArrayList<DBMeal>(data);
        mFilter = filter;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public DBMeal getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowMyMealView rowMeal;
        if (convertView == null) {
            rowMeal = RowMyMealView_.build(mContext);
        } else {
            rowMeal = (RowMyMealView) convertView;
        }
        // Binding and the pickup-time choice run on every call because a recycled row still
        // carries the previous meal's state.
        rowMeal.bind(getItem(position));
        if (mFilter.equals("all")) {
            rowMeal.addPickupTimes();
        } else {
            rowMeal.hidePickupTimes();
        }

        return rowMeal;
    }

    public void setData(List<DBMeal> items) {
        mAllData = new ArrayList<DBMeal>(items);
        mData = new ArrayList<DBMeal>(items);
        notifyDataSetChanged();
    }

    /**
     * Matches titles without regard to case: q = "soep" keeps "Erwtensoep" and drops "Stamppot",
     * and an empty q keeps every meal.
     */
    public void filter(String q) {
        mData = new ArrayList<DBMeal>();
        for(DBMeal meal : mAllData){
            if(meal.getTitle().toLowerCase().contains(q.toLowerCase()))
                mData.add(meal);
        }
        notifyDataSetChanged();
    }

    public void resetFilter(){
        mData = new ArrayList<DBMeal>(mAllData);
        notifyDataSetChanged();
    }
}
