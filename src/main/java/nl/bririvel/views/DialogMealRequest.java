/*
 * Shows a meal's image, price, a portion picker and a date button, and on confirmation sends a
 * meal request for the chosen portions and pickup date. afterViews fills the views once they are
 * bound. The spinner listener keeps totalPortions and the total label in step with the selection.
 * onDateSet stores the picked date in both a request format and a display format. doAfhalen sends
 * the meal id, portions, date and comment. The host dialog must be given through setDialog before
 * confirmation, because the OK handler dismisses it.
 */
package nl.bririvel.views;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nl.bririvel.MyConstants;
import nl.bririvel.MyPrefs_;
import nl.bririvel.MyVolley;
import nl.bririvel.R;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.RequestBuilder;
import nl.bririvel.backend.models.BooleanResponse;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.events.EventRefreshRequest;
import nl.bririvel.utils.Dialogs;
import nl.bririvel.utils.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EViewGroup(R.layout.dialog_meal_request)
public class DialogMealRequest extends LinearLayout implements DatePickerDialog.OnDateSetListener {
    @ViewById TextView labelTotalPrice;
    @ViewById Spinner numPortions;
    @ViewById TextView labelPrice;
    @ViewById ImageView mealImage;
    @ViewById Button selectDate;
    @ViewById EditText comment;

    /**
     * Null when the view is built through the AttributeSet constructor; afterViews then sets
     * nothing up.
     */
    Meal mMeal;

    @Bean Utils mUtils;
    @Pref MyPrefs_ mPrefs;

    public DialogMealRequest(Context context, Meal meal) {
        super(context);

        mMeal = meal;

        // nf is already initialized here because field initializers run before the constructor
        // body; with two fixed fraction digits, 7 formats as 7.00.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
    }

    public DialogMealRequest(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    Dialog mDialog;
    ProgressDialog mProgress;

    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());

    /**
     * totalPortions starts at 1, matching the spinner's first entry, until a selection callback
     * arrives.
     */
    float totalPrice = 0;
    int totalPortions = 1;
    /**
     * Holds the date in SHORT_DATE_FORMATTER form and is sent as the date parameter; it keeps its
     * initial value unless onDateSet runs.
     */
    String date = "";

    @AfterViews
    void afterViews() {
        if (mMeal != null) {
            if (!TextUtils.isEmpty(mMeal.getImage())) {
                // Center-crop is applied only when an image is actually going to be loaded.
                mealImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(getContext()).load(mMeal.getImage()).into(mealImage);
            }

            // A zero price hides the label; otherwise the euro sign is written directly in front
            // of the formatted price.
            if (mMeal.getPrice() != 0) {
                labelPrice.setVisibility(View.VISIBLE);
                labelPrice.setText("\u20AC " + nf.format(mMeal.getPrice()));
                totalPrice = mMeal.getPrice();
            } else {
                labelPrice.setVisibility(View.GONE);
            }

            // Requests read no availability from the meal, so the picker always offers 1 .. 50
            // portions.
            int portionsAvailable = 50;

            // Spinner entries 1 .. portionsAvailable
            Integer[] spinnerData = new Integer[portionsAvailable];
            for (int i=0; i<portionsAvailable; ++i)
                spinnerData[i] = i + 1;

            ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_spinner_item, spinnerData);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            numPortions.setAdapter(adapter);
            numPortions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 4 is zero-based and means 5 portions; at 3.20 each the label reads
                    // € 16.00, with the locale's decimal separator.
                    labelTotalPrice.setText("\u20AC " + nf.format(mMeal.getPrice() * (position + 1)));
                    totalPortions = position + 1;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With no selection totalPortions drops to 0, and that value would be sent.
                    labelTotalPrice.setText("");
                    totalPortions = 0;
                }
            });
        }
    }

    @Click(R.id.selectDate)
    void doSelectDate() {
        // The context must be a SherlockFragmentActivity or the cast throws; the picker fragment
        // reports back through onDateSet on this view.
        DialogFragment newFragment = new Dialogs.DatePickerFragment(this);
        newFragment.show(((SherlockFragmentActivity) getContext()).getSupportFragmentManager(), "datePicker");
    }

    @Click(R.id.buttonAfhalen)
    void doAfhalen() {
        final AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getContext());
        // The confirmation names only the meal title; the portions and date are not repeated in
        // the message.
        confirmDialog.setMessage(
                String.format(getContext().getString(R.string.verzoek_voor_maaltijd_s_plaatsen_),
                              mMeal.getTitle()))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // setDialog must have been called beforehand, because this call dismisses
                    // mDialog.
                    mDialog.dismiss();

                    mProgress = new ProgressDialog(getContext());
                    mProgress.setMessage(getContext().getString(R.string.bestelling_plaatsen_));
                    mProgress.show();

                    // The comment is read at confirm time, so the latest text is sent.
                    String strComment = comment.getText().toString();

                    // Unlike a pickup order, a request sends the meal's own id rather than a
                    // pickup-time id, and it adds the chosen date.
                    new RequestBuilder<BooleanResponse>(getContext())
                        .setCall(ApiCall.MEAL_REQUEST)
                        .addParameter("access_token", mPrefs.accessToken().get())
                        .addParameter("id", mMeal.getId())
                        .addParameter("portions", totalPortions)
                        .addParameter("date", date)
                        .addParameter("comment", strComment)
                    .setOnSuccessListener(new Response.Listener<BooleanResponse>() {
                        @Override
                        public void onResponse(BooleanResponse response) {
                            mProgress.dismiss();
                            // A request that gets an answer reporting failure shows the same toast
                            // as a transport error.
                            if (response.isSuccess()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder
                                    .setMessage(R.string.bestelling_geplaatst)
                                    .setPositiveButton(R.string.ok, null)
                                  .show();

                                // De maaltijd is besteld, we refreshen de data
                                EventBus.getDefault().post(new EventRefreshRequest(ApiCall.MEAL_DEALS_FOODIE));
                            } else {
                                Toast.makeText(getContext(), R.string.er_is_iets_foutgegaan_met_het_plaatsen_van_je_bestelling, Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setOnErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // The progress dialog is dismissed on both paths before any message
                            // appears.
                            mProgress.dismiss();
                            Log.w(getClass().getSimpleName(), String.format("Error: %s", volleyError.getMessage()));
                            Toast.makeText(getContext(), R.string.er_is_iets_foutgegaan_met_het_plaatsen_van_je_bestelling, Toast.LENGTH_LONG).show();
                        }
                    })
                    .executeRequest(BooleanResponse.class, MyVolley.getRequestQueue());
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show();
    }

    /**
     * Must be called by the code that shows this view in an AlertDialog, before the user can press
     * OK.
     */
    public void setDialog(AlertDialog dialog) {
        mDialog = dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, monthOfYear, dayOfMonth);
        Date cur = cal.getTime();
        date = MyConstants.SHORT_DATE_FORMATTER.format(cur);
        selectDate.setText(String.format("Afhaaldatum: %s", MyConstants.DUTCH_SHORT_DATE_FORMATTER.format(cur)));
    }
}
