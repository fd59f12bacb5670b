/*
 * Shows the requests the user sent as a foodie, those stored with foodie = 1, in a list where row
 * actions change nothing. On creation it posts a refresh for the foodie's meal deals and a cleanup
 * event. After that it rebuilds the list from the local database whenever a pickup-request or meal
 * update arrives through EventBus. It uses the same loading-overlay and empty-message steps as the
 * cook list.
 */
package nl.bririvel.fragments;

import android.util.Log;
import android.view.View;

import com.activeandroid.query.Select;

import de.greenrobot.event.EventBus;

import java.util.List;

import nl.bririvel.MyConstants;
import nl.bririvel.R;
import nl.bririvel.adapters.AdapterPickups;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.database.models.DBPickupRequest;
import nl.bririvel.events.EventCleanupPickupRequests;
import nl.bririvel.events.EventDataUpdatedMeal;
import nl.bririvel.events.EventDataUpdatedPickupRequestList;
import nl.bririvel.events.EventRefreshRequest;
import nl.bririvel.utils.Dialogs;
import nl.bririvel.views.RowPickupView;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.frag_list)
public class FragPickupsFoodie extends FragBaseList implements AdapterPickups.onActionOnItemListener {

    private AdapterPickups mAdapterPickups;
    private boolean showingNoPickups;

    @Override
    void afterViews() {
        super.afterViews();
        listView.setSelector(android.R.color.transparent);
        EventBus.getDefault().post(new EventRefreshRequest(ApiCall.MEAL_DEALS_FOODIE));
        // Asks the subscribers of this event to clean up stored pickup requests alongside the
        // refresh.
        EventBus.getDefault().post(new EventCleanupPickupRequests());
        showLoading();
        setLoadingMessage(getString(R.string.loading_requests_));
        mUtils.checkNetworkConnection();
    }

    public void onEvent(EventDataUpdatedPickupRequestList event){
        Log.d("FragPickupsFoodie", String.format("%s", "Refresh data"));
        loadFromDB();
    }

    public void onEvent(EventDataUpdatedMeal event){
        loadFromDB();
    }

    void loadFromDB() {
        // Unlike the cook list, no order is given here, so rows come in whatever order the
        // database returns.
        List<DBPickupRequest> pickupRequests = new Select().from(DBPickupRequest.class)
                .where("foodie = 1").execute();

        showLoading();
        // Check if the user is logged in
        if (!mPrefs.loggedIn().get()) {
            // The login prompt replaces the overlay text, and clicking the overlay opens the login
            // dialog.
            setLoadingMessage(getString(R.string.je_bent_niet_ingelogd), getString(R.string.klik_hier_om_in_te_loggen));
            setOnLoadingClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialogs.Inloggen(getActivity()).show();
                }
            });
        } else {
            // The flag keeps repeated empty reloads from setting the same message again.
            if (pickupRequests.size() == 0 && !showingNoPickups) {
                showingNoPickups = true;
                setLoadingMessage(getString(R.string.geen_afhaalverzoeken));
            }
            if (pickupRequests.size() > 0) {
                showingNoPickups = false;
                hideLoading();
                // One adapter is bound on the first non-empty load; later loads only swap its
                // data.
                if(mAdapterPickups == null) {
                    mAdapterPickups = new AdapterPickups(getActivity(), this, pickupRequests, MyConstants.USERTYPE.NORMAL);
                    listView.setAdapter(mAdapterPickups);
                } else {
                    mAdapterPickups.setData(pickupRequests);
                }
            }
        }
    }

    @Override
    void onLoadMore() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Guards against a second registration when onStart runs again.
        if(!registeredEventbus) {
            registeredEventbus = true;
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAction(DBPickupRequest item, RowPickupView.MyClickListener.ButtonType action) {
        if (action == RowPickupView.MyClickListener.ButtonType.DELETE) {
        }
    }

}
