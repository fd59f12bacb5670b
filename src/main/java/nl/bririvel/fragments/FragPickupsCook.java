/*
 * Shows the cook's pickup requests, those stored with foodie = 0, in a list and lets the cook
 * accept or reject them. On creation it posts a refresh request for the cook's meal deals. After
 * that it rebuilds the list from the local database whenever EventBus delivers a pickup-request or
 * meal update. A row button goes through onAction, which either opens the meal-offer screen or
 * shows a remark dialog that leads to handleRequest. A successful server reply saves the new
 * status locally and posts another refresh, which leads back to loadFromDB.
 */
package nl.bririvel.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.List;

import nl.bririvel.MyConstants;
import nl.bririvel.R;
import nl.bririvel.activities.ActFragment_;
import nl.bririvel.adapters.AdapterPickups;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.RequestBuilder;
import nl.bririvel.backend.models.BooleanResponse;
import nl.bririvel.database.models.DBPickupRequest;
import nl.bririvel.events.EventDataUpdatedMeal;
import nl.bririvel.events.EventDataUpdatedPickupRequestList;
import nl.bririvel.events.EventRefreshRequest;
import nl.bririvel.utils.Dialogs;
import nl.bririvel.utils.Utils;
import nl.bririvel.views.RowPickupView;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.frag_list)
public class FragPickupsCook extends FragBaseList implements AdapterPickups.onActionOnItemListener {

    /**
     * Created on the first non-empty load and reused afterwards, so the list view keeps one
     * adapter.
     */
    private AdapterPickups mAdapterPickups;
    @Bean
    Utils mUtils;
    /**
     * True while the loading view shows the empty-list message. It stops that message from being
     * set again on every empty reload, and it is cleared when rows appear or the login prompt
     * takes over.
     */
    private boolean showingNoPickups;


    /**
     * Called from a row button. Apart from accepting a request, ACCEPT and REJECT open the same confirm dialog with a
     * free-text remark; any other button type passes through the dialog but sends nothing.
     */
    @Override
    public void onAction(final DBPickupRequest item, final RowPickupView.MyClickListener.ButtonType action) {
        // Accepting a request without a pickup time asks the cook for one in FragMealOffer.
        if (action == RowPickupView.MyClickListener.ButtonType.ACCEPT && item.isRequest()) {
            // The extra named PickupTime carries the pickup request id, not a time value.
            startActivity(new Intent(getActivity(), ActFragment_.class)
                    .putExtra("fragmentId", R.id.frag_meal_offer)
                    .putExtra("PickupTime", item.getPickupRequestId()));
            // Returning here skips the remark dialog, so this path sends nothing to the server.
            return;
        }
        // Built fresh for each dialog; the OK handler reads it later through the final reference.
        final EditText editText = new EditText(getActivity());
        editText.setHint(R.string.opmerkingen);
        editText.setPadding(50, 50, 50, 50);
        // ask if you are sure
        new AlertDialog.Builder(getActivity())
                .setTitle(action == RowPickupView.MyClickListener.ButtonType.ACCEPT
                        ? getString(R.string.accepteren)
                        : getString(R.string.weigeren))
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stays null only when the field has no text object; an empty field sends
                        // an empty string as the comment.
                        String remark = null;
                        if (editText.getText() != null) {
                            remark = editText.getText().toString();
                        }
                        // Every action other than ACCEPT got the reject title above, whatever its
                        // type.
                        if (action == RowPickupView.MyClickListener.ButtonType.ACCEPT) {
                            handleRequest(item, true, remark);
                        }
                        if (action == RowPickupView.MyClickListener.ButtonType.REJECT) {
                            handleRequest(item, false, remark);
                        }
                    }
                }).setNegativeButton(R.string.annuleren, null).show();
    }

    @Override
    void afterViews() {
        super.afterViews();
        listView.setSelector(android.R.color.transparent);
        // Asks for fresh cook deals from the server; the list itself is drawn by loadFromDB when
        // an update event arrives.
        EventBus.getDefault().post(new EventRefreshRequest(ApiCall.MEAL_DEALS_COOK));
        // Until then the loading view covers the list with a loading message.
        showLoading();
        setLoadingMessage(getString(R.string.loading_requests_));
        mUtils.checkNetworkConnection();
    }

    /**
     * EventBus delivers events by this onEvent method name; both handlers simply rebuild the list
     * from the database.
     */
    public void onEvent(EventDataUpdatedPickupRequestList event) {
        loadFromDB();
    }

    public void onEvent(EventDataUpdatedMeal event) {
        loadFromDB();
    }

    void loadFromDB() {
        // Reads all cook-side requests sorted by status, so rows with the same status end up next
        // to each other.
        List<DBPickupRequest> pickupRequests = new Select().from(DBPickupRequest.class)
                .where("foodie = 0").orderBy("status").execute();

        // Shown on every reload. Only the non-empty branch hides it again, so an empty or
        // logged-out state keeps the overlay visible.
        showLoading();
        // Check if the user is logged in
        if (!mPrefs.loggedIn().get()) {
            // The login prompt replaces an empty message, so that one is set again after login.
            showingNoPickups = false;
            setLoadingMessage(getString(R.string.je_bent_niet_ingelogd), getString(R.string.klik_hier_om_in_te_loggen));
            // Tapping the overlay opens the login dialog.
            setOnLoadingClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialogs.Inloggen(getActivity()).show();
                }
            });
        } else {
            // Example: the first empty load sets the message and the flag. A second empty load
            // skips this block, so the message set before stays.
            if (pickupRequests.size() == 0 && !showingNoPickups) {
                showingNoPickups = true;
                setLoadingMessage(getString(R.string.geen_afhaalverzoeken));
            }

            if (pickupRequests.size() > 0) {
                showingNoPickups = false;
                hideLoading();

                // The adapter is bound once; later loads swap its data instead of replacing the
                // list view's adapter.
                if (mAdapterPickups == null) {
                    mAdapterPickups = new AdapterPickups(getActivity(), this, pickupRequests, MyConstants.USERTYPE.COOK);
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
        // onStart can run many times in a fragment's life, and EventBus rejects registering the
        // same subscriber twice, so the flag guards the call.
        if (!registeredEventbus) {
            registeredEventbus = true;
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering only here keeps updates arriving while the fragment is stopped but not yet
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sends the cook's decision to the server, with the remark as the comment and accept as 1 or
     * 0. Without a network connection it sends nothing.
     */
    private void handleRequest(final DBPickupRequest item, final boolean isAccepted, String remark) {
        if (mUtils.checkNetworkConnection()) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            // Show a loading dialog
            progressDialog.setMessage(isAccepted
                    ? getString(R.string.accepteren)
                    : getString(R.string.weigeren));
            // Dismissed in both the success and error listeners, so every finished request closes
            // it.
            progressDialog.show();

            new RequestBuilder<BooleanResponse>(getActivity())
                    .setCall(ApiCall.COOK_HANDLE_DEAL)
                    .addParameter("id", item.getPickupRequestId())
                    .addParameter("access_token", mPrefs.accessToken().get())
                    .addParameter("comment", remark)
                    .addParameter("accept", isAccepted ? 1 : 0)
                    .setOnSuccessListener(new Response.Listener<BooleanResponse>() {
                        @Override
                        public void onResponse(BooleanResponse response) {
                            progressDialog.dismiss();
                            // A reply that arrives but reports failure leaves the local status
                            // unchanged.
                            if (response.isSuccess()) {
                                Toast.makeText(getActivity(), isAccepted
                                        ? getString(R.string.meal_request_accept)
                                        : getString(R.string.meal_request_decline), Toast.LENGTH_LONG).show();

                                // The new status is written to the local row, and the posted
                                // refresh then asks the server for the current deals.
                                item.setStatus(isAccepted ? DBPickupRequest.REQUEST_STATUS_ACCEPTED : DBPickupRequest.REQUEST_STATUS_REFUSED);
                                item.save();
                                EventBus.getDefault().post(new EventRefreshRequest(ApiCall.MEAL_DEALS_COOK));
                            } else {
                                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setOnErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                }
            }).executeRequest(BooleanResponse.class);
        }
    }
}
