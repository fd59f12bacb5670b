/*
 * Lets a cook either offer a meal for pickup or accept a stored pickup request, choosing the mode
 * from the fragment arguments in init. Six picker buttons edit three Calendars: the pickup date
 * and start and end times, and a submission deadline date and time. Each change rewrites the
 * button labels. The Done button in the custom action bar shows a progress dialog and calls
 * sendDataToServer on a background thread. That method reads the calendars, the portions field
 * and, in accept mode, the comment and the stored request, then posts them to the matching
 * endpoint. A successful reply closes the host activity, while a refusal or an error dismisses the
 * dialog and leaves the form open; init must have run before Done can work.
 */
package nl.bririvel.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.bririvel.MyPrefs_;
import nl.bririvel.R;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.RequestBuilder;
import nl.bririvel.backend.models.BooleanResponse;
import nl.bririvel.backend.models.CanCreateMealResponse;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.database.models.DBPickupRequest;
import nl.bririvel.events.EventRefreshRequest;
import nl.bririvel.utils.Dialogs;
import nl.bririvel.utils.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_meal_offer)
public class FragMealOffer extends SherlockFragment {

    private static final String TAG = "FragMealOffer";

    public static int TYPE_NORMAL = 0;
    public static int TYPE_ACCEPT_REQUEST = 1;

    /**
     * Defaults to 0, which is TYPE_NORMAL, and becomes TYPE_ACCEPT_REQUEST only when init finds a
     * non-zero request id; it picks both the progress message and the endpoint.
     */
    private int type;

    /**
     * Supplies the access token that both checkCanCreateMeal and sendDataToServer send.
     */
    @Pref
    MyPrefs_ mPrefs;

    /**
     * Shown only in accept mode, along with requestText, whose trimmed text is sent as the
     * comment.
     */
    @ViewById
    View descTitle;

    @ViewById
    EditText requestText;

    @Bean
    Utils mUtils;

    @ViewById
    ScrollView scrollView;

    @ViewById
    Button pickupDate;
    @ViewById
    Button pickupTimeStart;
    @ViewById
    Button pickupTimeEnd;
    @ViewById
    Button submitDate;
    @ViewById
    Button submitTime;

    /**
     * Its raw text is sent unparsed, as portions_total in normal mode or additional_portions in
     * accept mode, so an empty field sends an empty string.
     */
    @ViewById
    EditText portions;

    /**
     * Each starts at the moment the fragment is built. The start and end calendars always get the
     * same date from the pickup date picker and differ only in time of day.
     */
    Calendar pickupStartCal = Calendar.getInstance();
    Calendar pickupEndCal = Calendar.getInstance();
    Calendar submitCal = Calendar.getInstance();

    /**
     * Used only for the button labels with the default locale; sendDataToServer formats the
     * request values with its own patterns.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");

    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Created in init and shown by Done; every reply or error path of sendDataToServer dismisses
     * it, either directly or through finish.
     */
    ProgressDialog progressDialog;

    // pickup request being accepted, if any
    DBPickupRequest mItem;

    /**
     * Read from the arguments in both modes, but its id is sent only in normal mode.
     */
    Meal mMeal;

    @AfterViews
    void init() {

        // The value is used as a pickup request id; Bundle.getInt returns 0 when the key is
        // absent, so the fragment stays in normal mode.
        int id = getArguments().getInt("PickupTime");

        if (id != 0) {
            type = TYPE_ACCEPT_REQUEST;

            // Looks up the locally stored request whose pickupRequestId matches, comparing the id
            // as a string.
            mItem = new Select().from(DBPickupRequest.class).where("pickupRequestId = ? ", String.valueOf(id)).executeSingle();
        }

        if (type == TYPE_NORMAL) {
            descTitle.setVisibility(View.GONE);
            requestText.setVisibility(View.GONE);
        } else {
            descTitle.setVisibility(View.VISIBLE);
            requestText.setVisibility(View.VISIBLE);
        }

        progressDialog = new ProgressDialog(getActivity());

        mMeal = getArguments().getParcelable(Meal.TAG);

        // Clear the minutes of the default times
        pickupStartCal.set(Calendar.MINUTE, 0);
        // For example, opening the form at 14:37 shows 14:00 on all three times; seconds and
        // milliseconds are left as they were.
        pickupEndCal.set(Calendar.MINUTE, 0);
        submitCal.set(Calendar.MINUTE, 0);

        setupDoneDiscardActionbar();

        // Writes the chosen day into both pickup calendars and keeps their hours and minutes, so
        // the pickup window stays within one day.
        pickupDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new Dialogs.DatePickerFragment(new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        pickupStartCal.set(Calendar.YEAR, year);
                        pickupStartCal.set(Calendar.MONTH, monthOfYear);
                        pickupStartCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        pickupEndCal.set(Calendar.YEAR, year);
                        pickupEndCal.set(Calendar.MONTH, monthOfYear);
                        pickupEndCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        showPickupTimes();
                    }
                });
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        // The order check below only warns. The chosen start time stays set and is sent as picked;
        // for example, an end of 14:00 and a start of 15:30 gives a toast, but both times remain.
        pickupTimeStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new Dialogs.TimePickerFragment(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int h, int m) {
                        pickupStartCal.set(Calendar.HOUR_OF_DAY, h);
                        pickupStartCal.set(Calendar.MINUTE, m);

                        // Verify the start pickup time before endpickup time
                        if (pickupStartCal.after(pickupEndCal)) {
                            toast(R.string.begintijd_mag_niet_na_eindtijd_zijn);
                        }

                        showPickupTimes();
                    }
                });

                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        // Mirrors the start-time handler: it changes only the end calendar and then runs the same
        // warning-only check.
        pickupTimeEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new Dialogs.TimePickerFragment(new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timePicker, int h, int m) {
                        pickupEndCal.set(Calendar.HOUR_OF_DAY, h);
                        pickupEndCal.set(Calendar.MINUTE, m);

                        // Verify the start pickup time before endpickup time
                        if (pickupStartCal.after(pickupEndCal)) {
                            toast(R.string.begintijd_mag_niet_na_eindtijd_zijn);
                        }

                        showPickupTimes();
                    }
                });

                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        // Changes only the deadline's day and keeps its time; nothing compares the deadline with
        // the pickup window.
        submitDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new Dialogs.DatePickerFragment(new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        submitCal.set(Calendar.YEAR, year);
                        submitCal.set(Calendar.MONTH, monthOfYear);
                        submitCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        showSubmitTimes();
                    }
                });

                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        submitTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new Dialogs.TimePickerFragment(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int h, int m) {
                        submitCal.set(Calendar.HOUR_OF_DAY, h);
                        submitCal.set(Calendar.MINUTE, m);
                        showSubmitTimes();
                    }
                });

                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        // Fills the labels with the default times before the user picks anything.
        showPickupTimes();
        showSubmitTimes();

        // Runs on a background thread, so init returns without waiting for the reply.
        checkCanCreateMeal();
    }

    private void showPickupTimes() {
        // The date label is taken from the start calendar alone, which is enough because both
        // pickup calendars always share a date.
        pickupDate.setText(dateFormat.format(pickupStartCal.getTime()));
        pickupTimeStart.setText(timeFormat.format(pickupStartCal.getTime()));
        pickupTimeEnd.setText(timeFormat.format(pickupEndCal.getTime()));
    }

    private void showSubmitTimes() {
        final Date submit = submitCal.getTime();
        submitDate.setText(dateFormat.format(submit));
        submitTime.setText(timeFormat.format(submit));
    }

    private void setupDoneDiscardActionbar() {
        // Inflates the Done and Discard bar that replaces the normal title for as long as this
        // fragment runs its setup.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_custom_view_done_discard, null);

        View doneButton = v.findViewById(R.id.actionbar_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message depends on the mode, and the dialog is shown before the background
                // send begins.
                progressDialog.setMessage(type == TYPE_NORMAL ? getString(R.string.offer_meal__) : getString(R.string.accepteren));
                progressDialog.show();
                sendDataToServer();
            }
        });

        View discardButton = v.findViewById(R.id.actionbar_discard);
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the host activity without sending anything.
                getActivity().finish();
            }
        });

        com.actionbarsherlock.app.ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        // The mask covers custom view, title and home, but only the custom view is switched on, so
        // the title and home parts are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    }

    @Background
    void checkCanCreateMeal() {

        RequestBuilder<CanCreateMealResponse> b = new RequestBuilder<>(getActivity());
        b.setCall(ApiCall.COOK_CAN_CREATE_MEALS);
        // The token is read from preferences on each call rather than stored in the fragment.
        b.addParameter("access_token", mPrefs.accessToken().get());
        b.setOnSuccessListener(new Response.Listener<CanCreateMealResponse>() {
            @Override
            public void onResponse(CanCreateMealResponse r) {

            }
        });
        b.setOnErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                toast("Error");
            }
        });
        b.executeRequest(CanCreateMealResponse.class);
    }

    @Background
    void sendDataToServer() {

        // Built fresh on each call. Dates go out as yyyy-MM-dd and times as 24-hour HH:mm, so a
        // deadline at 18:05 gives request_until "18:05".
        SimpleDateFormat dateParamFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeParamFormat = new SimpleDateFormat("HH:mm");

        if (type == TYPE_NORMAL) {
            // The access token is placed in the query string, and the form values are added
            // through addParameter.
            String url = String.format("%s?access_token=%s", ApiCall.MEAL_OFFER.getUrl(), mPrefs.accessToken().get());

            RequestBuilder<BooleanResponse> b = new RequestBuilder<>(getActivity().getApplicationContext());
            b.setCall(ApiCall.MEAL_OFFER);
            b.setUrl(url);

            b.addParameter("meal_id", Integer.toString(mMeal.getId()));
            b.addParameter("date", dateParamFormat.format(pickupStartCal.getTime()));
            b.addParameter("pickuptime_start", timeParamFormat.format(pickupStartCal.getTime()));
            b.addParameter("pickuptime_end", timeParamFormat.format(pickupEndCal.getTime()));
            // The single deadline calendar is split into a date part and a time part.
            b.addParameter("submit_until", dateParamFormat.format(submitCal.getTime()));
            b.addParameter("request_until", timeParamFormat.format(submitCal.getTime()));
            b.addParameter("portions_total", portions.getText().toString());

            // These lines log the same values that were just added as parameters, one per line.
            Log.d(TAG, String.format("date = %s", dateParamFormat.format(pickupStartCal.getTime())));
            Log.d(TAG, String.format("pickuptime_start = %s", timeParamFormat.format(pickupStartCal.getTime())));
            Log.d(TAG, String.format("pickuptime_end = %s", timeParamFormat.format(pickupEndCal.getTime())));
            Log.d(TAG, String.format("submit_until = %s", dateParamFormat.format(submitCal.getTime())));
            Log.d(TAG, String.format("request_until = %s", timeParamFormat.format(submitCal.getTime())));
            Log.d(TAG, String.format("portions_total = %s", portions.getText().toString()));

            b.setOnSuccessListener(new Response.Listener<BooleanResponse>() {
                @Override
                public void onResponse(BooleanResponse r) {

                    // A success closes the activity through finish. A refusal only dismisses the
                    // dialog, so the user can change the form and press Done again.
                    if (r.isSuccess()) {
                        Log.d(TAG, "success");
                        finish();
                    } else {
                        Log.d(TAG, "complete request but failure");
                        progressDialog.dismiss();
                    }
                }
            });
            // Transport or HTTP errors show a generic toast and keep the form open.
            b.setOnErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    toast("Error");
                    progressDialog.dismiss();
                }
            });
            b.executeRequest(BooleanResponse.class);

        } else {

            String url = String.format("%s?access_token=%s", ApiCall.HANDLE_REQUEST_COOK_ACCEPT.getUrl(), mPrefs.accessToken().get());

            RequestBuilder<BooleanResponse> b = new RequestBuilder<>(getActivity().getApplicationContext());
            b.setCall(ApiCall.HANDLE_REQUEST_COOK_ACCEPT);
            b.setUrl(url);

            b.addParameter("acces_token", mPrefs.accessToken().get());
            // The request id comes from the local row loaded in init.
            b.addParameter("id", mItem.getPickupRequestId());
            b.addParameter("comment", requestText.getText().toString().trim());
            b.addParameter("date", dateParamFormat.format(pickupStartCal.getTime()));
            b.addParameter("pickuptime_start", timeParamFormat.format(pickupStartCal.getTime()));
            b.addParameter("pickuptime_end", timeParamFormat.format(pickupEndCal.getTime()));
            b.addParameter("submit_until", dateParamFormat.format(submitCal.getTime()));
            b.addParameter("request_until", timeParamFormat.format(submitCal.getTime()));
            b.addParameter("additional_portions", portions.getText().toString());

            b.setOnSuccessListener(new Response.Listener<BooleanResponse>() {
                @Override
                public void onResponse(BooleanResponse r) {

                    // The local row is deleted whenever the server replies, before the success
                    // flag is checked, so a refused accept also removes it.
                    mItem.delete();

                    if (r.isSuccess()) {
                        Log.d(TAG, "success");
                        // The cook's request list reloads, now with the accepted request.
                        EventBus.getDefault().post(new EventRefreshRequest(ApiCall.MEAL_DEALS_COOK));
                        finish();
                    } else {
                        Log.d(TAG, "complete request but failure");
                        progressDialog.dismiss();
                    }
                }
            });
            b.setOnErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    toast("Error");
                    progressDialog.dismiss();
                }
            });
            b.executeRequest(BooleanResponse.class);
        }
    }

    private void finish() {
        // The dialog is dismissed before the activity closes, so it is not left attached to a
        // finished window.
        progressDialog.dismiss();
        getActivity().finish();
    }

    @UiThread
    void toast(int res) {
        Toast.makeText(getActivity(), res, Toast.LENGTH_LONG).show();
    }

    @UiThread
    void toast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }
}
