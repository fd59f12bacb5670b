/*
 * Shows one pickup request as a list row whose contents depend on the request status and on
 * whether the viewer is a normal user or a cook. bind stores the request, then sets the button
 * groups, description, image, a header line with price or foodie name, a status icon and an
 * overlay for rejected or long-past pickups. The click handlers read the stored request. Navigate
 * and contact start external activities, while accept and decline forward to the listener.
 * setOverlayHeight polls until the wrapper has a measured height.
 */
package nl.bririvel.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nl.bririvel.MyConstants;
import nl.bririvel.R;
import nl.bririvel.database.models.DBMeal;
import nl.bririvel.database.models.DBPickupRequest;
import nl.bririvel.utils.Utils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.row_pickup)
public class RowPickupView extends LinearLayout {
    @Bean
    Utils mUtils;

    @ViewById
    TextView title;

    @ViewById
    Spinner spinner;

    @ViewById
    TextView mealType;

    @ViewById
    TextView description;

    @ViewById
    ImageView requestImage;

    @ViewById
    View buttonWrapper;

    @ViewById
    View buttonWrapperCook;

    @ViewById
    View buttonNavigate;

    @ViewById
    View wrapper;

    @ViewById
    View overlay;

    @ViewById
    ImageView statusImage;

    @ViewById
    ImageView image;

    DBPickupRequest pickupRequest;
    /**
     * Defaults to NORMAL and only the userType constructor changes it, so rows inflated from XML
     * always render the normal-user variant.
     */
    private MyConstants.USERTYPE mUserType = MyConstants.USERTYPE.NORMAL;

    /**
     * Used for order prices; init fixes it to exactly two fraction digits, so 7.5 renders as 7.50
     * or 7,50 depending on the default locale.
     */
    NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());

    private MyClickListener clickListener;

    // Retries until the wrapper has been measured, then sizes the overlay to match it
    @UiThread(delay = 20)
    void setOverlayHeight(int i) {
        // Each call runs on the UI thread 20 ms after it is requested. A zero height means layout
        // has not happened yet, so the method schedules itself again with the counter raised, and
        // the log line later reports how many tries were needed.
        int height = wrapper.getMeasuredHeight();
        if(height == 0) {
            setOverlayHeight(++i);
        } else {
            // Width fills the parent and height copies the wrapper, so the overlay covers the
            // whole row content.
            overlay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            Log.i("RowPickupView", String.format("height = %s found in %s tries.", height, i));
        }
    }


    public RowPickupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RowPickupView(Context context, MyConstants.USERTYPE userType) {
        super(context);
        mUserType = userType;
        init();
    }

    private void init() {
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
    }

    /**
     * The listener set here receives the accept and decline clicks. It must be set before those
     * buttons are pressed, because the click handlers call it without a null check.
     */
    public void setOnSpinnerItemClickListener(MyClickListener listener) {
        clickListener = listener;
    }

    public void bind(final DBPickupRequest pickupRequest) {
        // Only schedules the measurement; the first attempt runs 20 ms later, after bind has
        // returned.
        setOverlayHeight(1);

        this.pickupRequest = pickupRequest;
        // Set text fields
        DBMeal meal = pickupRequest.getMeal();

        // A request without a meal leaves the row showing whatever content it had before.
        if(meal != null) {
            title.setText(Utils.ucFirst(meal.getTitle()));
            buttonNavigate.setVisibility(View.VISIBLE);

            if(TextUtils.isEmpty(pickupRequest.getDescription())) {
                description.setText(getContext().getString(R.string.geen_opmerking));
            } else {
                description.setText(pickupRequest.getDescription());
            }

            // Visibility
            if(pickupRequest.getStatus() == DBPickupRequest.REQUEST_STATUS_ACCEPTED && mUserType == MyConstants.USERTYPE.NORMAL) {
                buttonWrapper.setVisibility(View.VISIBLE);
                description.setVisibility(View.GONE);
            }
            else if (pickupRequest.getStatus() == DBPickupRequest.REQUEST_STATUS_NEW && mUserType == MyConstants.USERTYPE.COOK) {
                buttonWrapper.setVisibility(View.GONE);
                buttonWrapperCook.setVisibility(View.VISIBLE);
            }
            else if (pickupRequest.getStatus() == DBPickupRequest.REQUEST_STATUS_ACCEPTED && mUserType == MyConstants.USERTYPE.COOK){
                buttonWrapperCook.setVisibility(View.GONE);
                buttonWrapper.setVisibility(View.VISIBLE);
                buttonNavigate.setVisibility(View.GONE);
            }
            else if (pickupRequest.getStatus() == DBPickupRequest.REQUEST_STATUS_REFUSED) {
                buttonWrapper.setVisibility(View.GONE);
                buttonWrapperCook.setVisibility(View.GONE);

            } else {
                buttonWrapper.setVisibility(View.GONE);
                description.setVisibility(View.VISIBLE);
                description.setText(getContext().getString(R.string.kok_moet_bevestigen));
            }

            // Image
            if(mUserType == MyConstants.USERTYPE.COOK) {
                image.setImageResource(R.drawable.placeholder_person_big);
                if (pickupRequest.getFoodie() != null)
                    Picasso.with(getContext()).load(pickupRequest.getFoodie().getAvatarUrl(true)).into(image);
                else
                    Picasso.with(getContext()).cancelRequest(image);

            } else {
                image.setImageResource(R.drawable.placeholder_meal_big_center);
                if(!TextUtils.isEmpty(meal.getImage()))
                    Picasso.with(getContext()).load(meal.getImage()).fit().centerCrop().into(image);
                else if (!TextUtils.isEmpty(meal.getThumbnail()))
                    Picasso.with(getContext()).load(meal.getThumbnail()).fit().centerCrop().into(image);
                else
                    Picasso.with(getContext()).cancelRequest(image);

            }


            // Meal text
            int portions = pickupRequest.getPortions();
            // start and stop stay null when there is no pickup time or parsing fails. They are
            // passed to getPickupTime as they are, and the overlay check below then treats the
            // request as not past.
            Date start = null;
            Date stop = null;
            try {
                if (pickupRequest.getPickupTime() != null) {
                    start = MyConstants.INCOMMING_DATE_FORMATTER.parse(pickupRequest.getPickupTime().getStartTime());
                    stop = MyConstants.INCOMMING_DATE_FORMATTER.parse(pickupRequest.getPickupTime().getEndTime());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(mUserType == MyConstants.USERTYPE.NORMAL) {
                // The order price is the unit price times portions, e.g. 4.5 × 2 = 9.0, formatted
                // through nf as 9.00 before being placed in the header with the currency symbol
                // and pickup time text.
                float price = meal.getPrice();
                float orderprice = price * portions;

                mealType.setText(
                        String.format(getContext().getString(R.string.pickup_header_text),
                                mUtils.getCurrencySymbol(), nf.format(orderprice),
                                mUtils.getPickupTime(start, stop)
                        )
                );
            } else if (pickupRequest.getFoodie() != null){
                mealType.setText(
                        String.format(getContext().getString(R.string.naam_porties),
                                pickupRequest.getFoodie().getProfileName(),
                                portions
                        )
                );
            }

            // Past / overlay
            if(stop != null) {
                // 172800000 ms is 2 × 24 × 60 × 60 × 1000, two days. The overlay appears only once
                // stop lies at least two days in the past, e.g. a pickup ending Monday noon is
                // covered from Wednesday noon.
                long TWODAYS = 172800000L;

                if( stop.getTime() <= Calendar.getInstance().getTime().getTime()-TWODAYS)
                    overlay.setVisibility(View.VISIBLE);
                else
                    overlay.setVisibility(View.GONE);
            } else {
                overlay.setVisibility(View.GONE);
            }

            // Override overlay visibility for rejected requests
            if(pickupRequest.getStatus() == DBPickupRequest.REQUEST_STATUS_REFUSED) {
                overlay.setVisibility(View.VISIBLE);
            }

            // bind always hides the spinner in this row, whatever the status.
            spinner.setVisibility(View.GONE);

            // Status Image
            switch (pickupRequest.getStatus()) {
                case DBPickupRequest.REQUEST_STATUS_NEW:
                    statusImage.setImageResource(R.drawable.request_status_new);
                    statusImage.setVisibility(View.VISIBLE);
                    break;

                case DBPickupRequest.REQUEST_STATUS_REFUSED:
                    statusImage.setImageResource(R.drawable.request_status_refused);
                    statusImage.setVisibility(View.VISIBLE);
                    break;

                case DBPickupRequest.REQUEST_STATUS_ACCEPTED:
                    statusImage.setImageResource(R.drawable.request_status_accepted);
                    statusImage.setVisibility(View.VISIBLE);
                    break;

                default:
                    statusImage.setVisibility(View.GONE);
                    break;
            }

            // Request Image
            if(pickupRequest.getPickupTime() == null)
                requestImage.setVisibility(View.VISIBLE);
            else
                requestImage.setVisibility(View.GONE);
        }
    }

    @Click(R.id.buttonAccept)
    void buttonAccept() {
        clickListener.buttonClicked(MyClickListener.ButtonType.ACCEPT);
    }

    @Click(R.id.buttonDecline)
    void buttonDecline() {
        clickListener.buttonClicked(MyClickListener.ButtonType.REJECT);
    }

    @Click(R.id.buttonNavigate)
    void buttonNavigate() {
        String adress = pickupRequest.getAdressString();

        // A null or empty address gives a toast instead of an intent. Otherwise the address is
        // appended as it is as the destination of a maps URL and opened with ACTION_VIEW.
        if (TextUtils.isEmpty(adress)) {
            Toast.makeText(getContext(), "Adres niet gevonden, neem contact op met de kok zodat je weet waar je de maaltijd moet afhalen", Toast.LENGTH_LONG).show();

        } else {
            String navigateUrl = "http://maps.google.com/maps?daddr="+adress;
            getContext().startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse( navigateUrl )));
        }
    }

    @Click(R.id.buttonContact)
    void buttonContact() {
        String telephone = pickupRequest.getTelephone();
        // Only a null telephone stops the contact flow here.
        if(telephone == null) {
            Toast.makeText(getContext(), "Telefoonnummer niet gevonden =(", Toast.LENGTH_LONG).show();

        } else {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:"+telephone));

            Intent emailIntent = null;
            if (!TextUtils.isEmpty(pickupRequest.getEmail())) {
                emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", pickupRequest.getEmail(), null));
            }

            Intent smsIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.fromParts("sms", telephone, null));

            // With an email address, the chooser is built around the mailto intent and offers dial
            // and SMS as extra entries. Without one, SMS is the chooser's main intent and dial the
            // only extra entry.
            if(emailIntent != null) {
                Intent[] intents = new Intent[] { callIntent, smsIntent };
                Intent actionsIntent = Intent.createChooser(emailIntent, "Kies een actie");
                actionsIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
                getContext().startActivity(actionsIntent);

            } else {
                Intent[] intents = new Intent[] { callIntent };
                Intent actionsIntent = Intent.createChooser(smsIntent, "Kies een actie");
                actionsIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
                getContext().startActivity(actionsIntent);
            }
        }
    }

    /**
     * Callback for the cook's buttons: the accept click sends ACCEPT and the decline click sends
     * REJECT.
     */
    public interface MyClickListener {
        public static enum ButtonType {
            ACCEPT, DELETE, REJECT
        }

        public void buttonClicked(ButtonType type);
    }
}
