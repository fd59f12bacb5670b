/*
 * Backs a paged meal list. The adapter owns its list, seeds it with a copy of the first page and
 * appends each later page through addItems before the view redraws. Rows are RowMealView
 * instances, built once and rebound when reused.
 */
package nl.bririvel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.bririvel.backend.models.Meal;
import nl.bririvel.views.RowMealView;
import nl.bririvel.views.RowMealView_;

/**
 * Paged meal list; addItems appends the next page. Rows are shown without description.
 */
public class AdapterMeals extends BaseAdapter {

    /**
     * The adapter owns this list, so a null first page leaves it empty and appending never changes
     * the caller's list.
     */
    List<Meal> mData = new ArrayList<Meal>();
    Context mContext;

    public AdapterMeals(Context context, List<Meal> data) {
        mContext = context;
        if (data != null) {
            mData.addAll(data);
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Meal getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id; ids stay stable because pages are only appended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowMealView rowMeal;
        if (convertView == null) {
            rowMeal = RowMealView_.build(mContext);
        } else {
            rowMeal = (RowMealView) convertView;
        }
        rowMeal.bind(getItem(position), false);
        return rowMeal;
    }

    public void addItems(List<Meal> items) {
        // Unlike the constructor, items must not be null here: addAll would throw.
        mData.addAll(items);
        notifyDataSetChanged();
    }
}
