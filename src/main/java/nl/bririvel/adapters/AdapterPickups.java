/*
 * Supplies pickup-request rows built for one user type and forwards each row's button clicks, with
 * the request at that row's position, to the listener given at construction. The list is held by
 * reference, not copied, so changes the caller makes to it appear after notifyDataSetChanged.
 */
package nl.bririvel.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.bririvel.MyConstants;
import nl.bririvel.database.models.DBPickupRequest;
import nl.bririvel.views.RowPickupView;
import nl.bririvel.views.RowPickupView_;

public class AdapterPickups extends BaseAdapter {

    private List<DBPickupRequest> mData;
    private final Context mContext;
    private final MyConstants.USERTYPE mUserType;
    private final onActionOnItemListener mSpinnerListener;

    /**
     * A null list is replaced with an empty one, so getCount returns 0 instead of throwing.
     */
    public AdapterPickups(Context context, onActionOnItemListener listener, List<DBPickupRequest> data, MyConstants.USERTYPE userType) {
        mContext = context;
        mData = data;
        mUserType = userType;
        mSpinnerListener = listener;
        if(mData == null){
            mData = new ArrayList<DBPickupRequest>();
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public DBPickupRequest getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RowPickupView rowRequest;
        if (convertView == null) {
            // The user type is fixed at construction, so every recycled row was built for the same
            // type.
            rowRequest = RowPickupView_.build(mContext, mUserType);
        } else {
            rowRequest = (RowPickupView) convertView;
        }
        // Rebind the listener so a recycled row reports its current position
        rowRequest.setOnSpinnerItemClickListener(new RowPickupView.MyClickListener() {
            @Override
            public void buttonClicked(ButtonType type) {
                mSpinnerListener.onAction(getItem(position), type);
            }
        });
        rowRequest.bind(getItem(position));
        return rowRequest;
    }

    /**
     * Stores the given list as it is, unlike the constructor, which replaces null with an empty
     * list.
     */
    public void setData(List<DBPickupRequest> items) {
        Log.w(AdapterPickups.class.getSimpleName(), "Data changed");
        mData = items;
        notifyDataSetChanged();
    }

    /**
     * Receives the request of the clicked row and which of that row's buttons was pressed.
     */
    public interface onActionOnItemListener {
        public void onAction(DBPickupRequest request, RowPickupView.MyClickListener.ButtonType type);
    }

}
