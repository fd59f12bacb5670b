// Replacement for CWAC MergeAdapter (a list adapter showing the added views in order)
package com.commonsware.cwac.merge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Views added with addView are shown as they are and handle their own clicks; they are not
 * enabled list items and ListView never recycles them.
 */
public class MergeAdapter extends BaseAdapter {
    private final List<View> mViews = new ArrayList<View>();

    /**
     * There is no addAdapter or addView(view, enabled) here, unlike CWAC's MergeAdapter.
     */
    public void addView(View view) {
        mViews.add(view);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public Object getItem(int position) {
        return mViews.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mViews.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
