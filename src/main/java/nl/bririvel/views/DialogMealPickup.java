/*
 * Shows a meal's image, unit price, pickup window and a portion picker, and on confirmation sends
 * a pickup order for the chosen number of portions. afterViews fills the views once the layout's
 * views are bound. The spinner listener keeps totalPortions and the total-price label in step with
 * the selection. doAfhalen reads totalPortions, pickupId and the comment text when the user
 * confirms. The hosting dialog must be handed in through setDialog before confirmation, because
 * the confirm handler dismisses it before showing a progress dialog and sending the request.
 */
package nl.bririvel.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.NumberFormat;
import java.text.ParseException;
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
import nl.bririvel.utils.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EViewGroup(R.layout.dialog_meal_pickup)
public class DialogMealPickup extends LinearLayout {
    @ViewById TextView labelTotalPrice;
    @ViewById Spinner numPortions;
    @ViewById TextView labelPrice;
    @ViewById TextView labelDate;
    @ViewById ImageView mealImage;
    @ViewById EditText comment;
        
    /**
     * Set only by the meal constructor; the AttributeSet constructor leaves it null, so afterViews
     * then fills nothing in.
     */
    Meal mMeal;
    
    @Bean Utils mUtils;
    @Pref MyPrefs_ mPrefs;
    
    /**
     * Field initializers such as nf run before this body even though nf is declared further down,
     * so nf already exists here. Forcing exactly two fraction digits makes 4.5 format as 4.50,
     * with the locale's decimal separator.
     */
    public DialogMealPickup(Context context, Meal meal) {
        super(context);
        
        mMeal = meal;
        
	    nf.setMaximumFractionDigits(2);
	    nf.setMinimumFractionDigits(2);
    }

	public DialogMealPickup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Host dialog given through setDialog; it is dismissed as soon as the order is confirmed.
     */
    Dialog mDialog;
    ProgressDialog mProgress;
    
    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
	
	/**
	 * totalPortions starts at 1 so the confirm message has a valid count before any spinner
	 * callback; the listener then overwrites it with position + 1.
	 */
	float totalPrice = 0;
	int totalPortions = 1;
	
	/**
	 * Id of the meal's pickup time, copied in afterViews and sent as the order's id parameter.
	 */
	long pickupId = 0;

	@AfterViews
	void afterViews() {
	    // Both the meal and its pickup time are required, because the pickup time supplies the id,
	    // the date window and the portion count. Without them no view is filled and the spinner
	    // gets no adapter.
	    if (mMeal != null && mMeal.getPickuptime() != null) {
    	    if (!TextUtils.isEmpty(mMeal.getImage())) {
    	        Picasso.with(getContext()).load(mMeal.getImage()).into(mealImage);
    	    }
    	    
    	    // A zero price hides the price label instead of showing 0.00.
    	    if (mMeal.getPrice() != 0) {
    	        labelPrice.setVisibility(View.VISIBLE);
                labelPrice.setText(mUtils.getCurrencySymbol() + " " + nf.format(mMeal.getPrice()));
    	        totalPrice = mMeal.getPrice();
    	    } else {
    	        labelPrice.setVisibility(View.GONE);
    	    }

    	    pickupId = mMeal.getPickuptime().getId();
    	    
    	    Date startTime;
    	    Date endTime;
    	    // If either timestamp fails to parse, the whole date label is hidden rather than
    	    // showing half a window.
    	    try {
    	        startTime = MyConstants.INCOMMING_DATE_FORMATTER.parse(mMeal.getPickuptime().getStartTime());
                endTime = MyConstants.INCOMMING_DATE_FORMATTER.parse(mMeal.getPickuptime().getEndTime());
                String dateAsString = mUtils.getPickupTime(startTime, endTime);
    	        
                labelDate.setVisibility(View.VISIBLE);
                labelDate.setText(dateAsString);
    	    } catch (ParseException e) {
    	        labelDate.setVisibility(View.GONE);
    	    }
    
    	    // The spinner gets one entry per available portion, valued 1 .. portionsAvailable;
    	    // with 3 available the entries are 1, 2 and 3.
    	    int portionsAvailable = mMeal.getPickuptime().getPortionsAvailable();
    	    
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
                    // Position is zero-based, so position 2 means 3 portions; at a price of 4.50
                    // the label shows the currency symbol followed by 13.50.
                    labelTotalPrice.setText(mUtils.getCurrencySymbol() + " " + nf.format(mMeal.getPrice() * (position + 1)));
    				totalPortions = position + 1;
    			}
    	
    			@Override
    			public void onNothingSelected(AdapterView<?> parent) {
    				// With the selection cleared, totalPortions becomes 0, and the confirm message
    				// and the request would then carry that value.
    				labelTotalPrice.setText("");
    				totalPortions = 0;
    			}
    		});
	    }
	}

	@Click(R.id.buttonAfhalen)
	void doAfhalen() {
       // The message picks the singular or plural portion string from totalPortions; only the OK
       // button places the order, and cancel just closes the confirmation.
       AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getContext());
       confirmDialog.setMessage(String.format(getContext().getString(R.string.confirm_message_pickup),
               totalPortions,
               totalPortions == 1 ? getContext().getString(R.string.portion_single) : getContext().getString(R.string.portion_multi),
               mMeal.getTitle()))
           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   // mDialog must already have been set through setDialog, or this call
                   // dereferences null.
                   mDialog.dismiss();

                   mProgress = new ProgressDialog(getContext());
                   mProgress.setMessage(getContext().getString(R.string.bestelling_plaatsen_));
                   mProgress.show();

                      // The comment is read at confirm time, so any edit made before OK is pressed
                      // is sent.
                      String strComment = comment.getText().toString();

                      RequestBuilder<BooleanResponse> builder = new RequestBuilder<BooleanResponse>(getContext())
                              .setCall(ApiCall.MEAL_PICKUP)
                              .addParameter("access_token", mPrefs.accessToken().get())
                              .addParameter("id", pickupId)
                              .addParameter("portions", totalPortions)
                              .addParameter("comment", strComment)
                      .setOnSuccessListener(new Response.Listener<BooleanResponse>() {
                          @Override
                          public void onResponse(BooleanResponse response) {
                              mProgress.dismiss();
                              // A response that arrives but reports failure gets the same toast as
                              // a network error.
                              if (response.isSuccess()) {
                                  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                  builder
                                      .setMessage(R.string.bestelling_geplaatst)
                                      .setPositiveButton(R.string.ok, null)
                                    .show();

                                  // De maaltijd is besteld, we refreshen de data
                                  EventBus.getDefault().post(new EventRefreshRequest(ApiCall.MEAL_DEALS_FOODIE));
                              } else {
                                  Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                              }
                          }
                      }).setOnErrorListener(new Response.ErrorListener() {
                          @Override
                          public void onErrorResponse(VolleyError volleyError) {
                              // Both outcomes dismiss the progress dialog first, so it never stays
                              // on screen after a reply.
                              mProgress.dismiss();
                              Log.w(getClass().getSimpleName(), String.format("Error: %s", volleyError.getMessage()));
                              Toast.makeText(getContext(), getContext().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                          }
                      });
                      
                      // Each order goes through the shared request queue from MyVolley.
                      builder.executeRequest(BooleanResponse.class, MyVolley.getRequestQueue());
                  }
              })
              .setNegativeButton(R.string.cancel, null)
              .create()
              .show();
	}
	
	/**
	 * Must be called by whoever shows this view inside an AlertDialog, before the user can
	 * confirm.
	 */
	public void setDialog(AlertDialog dialog) {
	    mDialog = dialog;
	}
}
