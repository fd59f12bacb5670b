/*
 * Shows one meal as a list whose header holds the meal row, an order or request button, the cook's
 * details and a location map, and whose rows are the meal's thanks. The annotation-run init method
 * reads the Meal from the host activity's intent and builds the header, and the other methods rely
 * on the fields it sets. Thanks come from the meal itself, otherwise from the local database and
 * then the server. The cook is drawn from the cached record and redrawn when the server answers.
 * Button clicks and EventBus login events, received only while resumed, end in the same
 * pickup-or-request dialog.
 */
package nl.bririvel.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.List;

import nl.bririvel.MyPrefs_;
import nl.bririvel.MyVolley;
import nl.bririvel.R;
import nl.bririvel.adapters.AdapterFavors;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.RequestBuilder;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.backend.models.User;
import nl.bririvel.database.models.DBFavor;
import nl.bririvel.database.models.DBUser;
import nl.bririvel.drawables.CounterDrawable;
import nl.bririvel.events.EventUserLoggedIn;
import nl.bririvel.utils.ActivitySwipeDetector;
import nl.bririvel.utils.Dialogs;
import nl.bririvel.utils.Utils;
import nl.bririvel.views.RowMealView_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_meal)
public class FragMeal extends SherlockFragment implements View.OnClickListener {

    /**
     * Log tag for the map image URI debug line.
     */
    private static final String TAG = "FragMeal";
    @ViewById
    ListView listView;

    /**
     * These header views are found by hand in init, not by the annotation, because they live in
     * the inflated list header and not in the fragment layout.
     */
    TextView gemaaktDoor, cookStat1, cookStat2, cookStat3, loadingText, cookDescription;
    ProgressBar progressBar;
    Meal mMeal;
    ImageView cookMap, userAvatar;
    View loadingWrapper;
    AdapterFavors adapter;
    Dialog inloggenDialog;
    /**
     * Chosen in init: true sends doOrderOrRequest to the request dialog instead of the pickup
     * dialog.
     */
    boolean request = false;
    @Pref
    MyPrefs_ mPrefs;

    /**
     * Runs once the fragment's views are injected, so listView is non-null here.
     */
    @AfterViews
    void init() {

        listView.setDivider(null);

        // Set up meal
        mMeal = getActivity().getIntent().getExtras().getParcelable(Meal.TAG);
        // Without a meal every later method would dereference null, so the whole screen closes
        // instead.
        if (mMeal == null) {
            getActivity().finish();
            return;
        }

        View listHeader = getActivity().getLayoutInflater().inflate(R.layout.act_meal_header, null);

        // Set up order button in header
        Button buttonOrder = (Button) listHeader.findViewById(R.id.buttonOrder);
        // Sold out means a pickup time with zero portions and no request option; for example
        // portions 0 and request 0 leaves a disabled button with no click listener.
        if (mMeal.getPickuptime() != null && mMeal.getPickuptime().getPortionsAvailable() == 0 && mMeal.getRequest() == 0) {
            buttonOrder.setText(getString(R.string.uitverkocht_));
            buttonOrder.setEnabled(false);
        } else {
            buttonOrder.setOnClickListener(this);
        }

        // This runs after the block above, so with portions 0 and a non-zero request the listener
        // is already set and only the label and flag change; with no pickup time and request 0 the
        // button stays a plain order button.
        if ((mMeal.getPickuptime() == null || mMeal.getPickuptime().getPortionsAvailable() == 0) && mMeal.getRequest() != 0) {
            buttonOrder.setText(getString(R.string.verzoek_indienen));
            request = true;
        }

        // Find views in header
        loadingWrapper = listHeader.findViewById(R.id.loadingWrapper);
        progressBar = (ProgressBar) listHeader.findViewById(R.id.progressBar);
        loadingText = (TextView) listHeader.findViewById(R.id.loadingText);
        gemaaktDoor = (TextView) listHeader.findViewById(R.id.gemaaktDoor);
        cookDescription = (TextView) listHeader.findViewById(R.id.cookDescription);
        cookStat1 = (TextView) listHeader.findViewById(R.id.cookStat1);
        cookStat2 = (TextView) listHeader.findViewById(R.id.cookStat2);
        cookStat3 = (TextView) listHeader.findViewById(R.id.cookStat3);
        cookMap = (ImageView) listHeader.findViewById(R.id.cookMap);

        // The true and false flags passed to bind belong to RowMealView_ and are used as they
        // stand.
        RowMealView_ mealView = (RowMealView_) listHeader.findViewById(R.id.header);
        mealView.bind(mMeal, true, false);

        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        listView.addHeaderView(listHeader);

        // Starts empty; bindFavorsToAdapter supplies rows later.
        adapter = new AdapterFavors(getActivity(), null, false);
        listView.setAdapter(adapter);

        // Swipe gestures are only handed on when the host activity can receive them.
        if (getActivity() instanceof ActivitySwipeDetector.onSwipeDetectedListener) {
            ActivitySwipeDetector activitySwipeDetector = new ActivitySwipeDetector((ActivitySwipeDetector.onSwipeDetectedListener)getActivity());
            listView.setOnTouchListener(activitySwipeDetector);
        }

        // Thanks carried inside the meal skip both the database and the network.
        if (mMeal.getThanks() == null || mMeal.getThanks().size() == 0) {
            loadMealFavors();
        } else {
            bindFavorsToAdapter(DBFavor.fromList(mMeal.getThanks()));
        }

        // The cook is loaded regardless of which branch above ran.
        loadCook();
    }

    /**
     * When logged out, the loading area turns into a login hint and no request is made. When
     * logged in, cached thanks are shown first, then replaced by the server copy.
     */
    private void loadMealFavors() {
        if (!mPrefs.loggedIn().get()) {
            loadingText.setText("Log in om de bedankjes te bekijken");
            progressBar.setVisibility(View.GONE);
        } else {
            // First load thanks local
            List<DBFavor> favors = new Select().from(DBFavor.class).where("mealId = ?", mMeal.getId()).execute();
            bindFavorsToAdapter(favors);

            new RequestBuilder<Meal>(getActivity())
                    .setCall(ApiCall.MEAL)
                    .addParameter("access_token", mPrefs.accessToken().get())
                    .addParameter("id", mMeal.getId())
                    .setOnSuccessListener(new Response.Listener<Meal>() {
                        @Override
                        public void onResponse(Meal meal) {
                            // An empty server list only shows the no-thanks text if nothing was
                            // bound earlier; rows from the local query stay, since a failed bind
                            // leaves the adapter untouched.
                            boolean success = bindFavorsToAdapter(DBFavor.fromList(meal.getThanks()));
                            if (!success) {
                                loadingText.setText(R.string.geen_bedankjes);
                                progressBar.setVisibility(View.GONE);
                            }
                            // Saving after binding lets the next visit's local query show these
                            // thanks at once.
                            meal.saveToDB(); // Save to database
                        }
                    })
                    .setOnErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Requests tagged with Meal.class are cancelled in onPause, so this
                            // mainly covers network and server failures.
                            loadingText.setText(R.string.cant_load_favors);
                            progressBar.setVisibility(View.GONE);
                        }
                    })
                    .executeRequest(Meal.class);
        }
    }

    /**
     * Returns false on null or empty input without touching the adapter or loading area, which
     * lets callers keep any earlier rows and choose their own empty message.
     */
    private boolean bindFavorsToAdapter(List<DBFavor> favors) {
        if(favors == null || favors.size() <= 0) {
            return false;
        } else {
            loadingWrapper.setVisibility(View.GONE);
            adapter.setData(favors);
            return true;
        }
    }

    /**
     * Called first with the cached cook, then again with the server copy, so it overwrites text
     * and drawables and never clears them; returns false only for a null cook.
     */
    private boolean bindCookToView(final DBUser cook) {

        if (cook == null) {
            return false;
        }

        if (!TextUtils.isEmpty(cook.getThumbnail()) && userAvatar != null) {
            Picasso.with(getActivity()).load(cook.getThumbnail()).into(userAvatar);
        }

        gemaaktDoor.setText(Utils.ucFirst(cook.getProfileName()));

        if (!TextUtils.isEmpty(cook.getDescription())) {
            cookDescription.setText(cook.getDescription());
        }

        // stat is a cursor over the three stat slots, so non-zero counts fill slots from the top
        // without gaps.
        TextView stat = cookStat1;
        float density = getResources().getDisplayMetrics().density;

        int maxNum = 1;
        //Count maxNum
            int mealsCount = cook.getMealsCount();
            int followersCount = cook.getFollowersCount();
            int thanksCount = cook.getThanksCount();
            // maxNum is the digit count of the largest of the three counts, which gives every
            // counter drawable the same width; for example meals 12, followers 3 and thanks 0 give
            // maxNum 2.
            if (mealsCount > 9 || followersCount > 9 || thanksCount > 9) maxNum = 2;
            if (mealsCount > 99 || followersCount > 99 || thanksCount > 99) maxNum = 3;

        if (mealsCount > 0) {
            stat.setVisibility(View.VISIBLE);
            stat.setText(cook.getMealsCount() == 1 ? R.string.maaltijd_gedeeld : R.string.maaltijden_gedeeld);
            stat.setCompoundDrawables(new CounterDrawable(getActivity(), cook.getMealsCount(), maxNum), null, null, null);
            stat.setCompoundDrawablePadding((int) (6 * density));
            stat = cookStat2;
        }

        if (followersCount > 0) {
            stat.setVisibility(View.VISIBLE);
            stat.setText(cook.getFollowersCount() == 1 ? R.string.volger : R.string.volgers);
            stat.setCompoundDrawables(new CounterDrawable(getActivity(), cook.getFollowersCount(), maxNum), null, null, null);
            stat.setCompoundDrawablePadding((int) (6 * density));
            // Moves to the next free slot: if meals were skipped, followers used cookStat1 and
            // thanks go to cookStat2. With meals 0, followers 5 and thanks 2, thanks land in
            // cookStat2.
            stat = (stat == cookStat1) ? cookStat2 : cookStat3;
        }

        if (thanksCount > 0) {
            stat.setVisibility(View.VISIBLE);
            stat.setText(cook.getThanksCount() == 1 ? R.string.bedankje_ontvangen : R.string.bedankjes_ontvangen);
            stat.setCompoundDrawables(new CounterDrawable(getActivity(), cook.getThanksCount(), maxNum), null, null, null);
            stat.setCompoundDrawablePadding((int) (6 * density));
        }

        // The base address can be overridden through a system property, and "staticmap" is
        // appended either way.
        String baseUrl = System.getProperty("bririvel.maps.url", "http://maps.googleapis.com/maps/api/") + "staticmap";

        // The map is centred on the meal's user coordinates, with a marker on the same point, at a
        // fixed zoom and a double-scale image size.
        Uri mapUri = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("center", mMeal.getUser().getLat() + "," + mMeal.getUser().getLng())
                .appendQueryParameter("markers", "icon:http://www.homecooked.example/images/icons/kok.png|" + mMeal.getUser().getLat() + "," + mMeal.getUser().getLng())
                .appendQueryParameter("zoom", "15")
                .appendQueryParameter("size", "400x200")
                .appendQueryParameter("scale", "2")
                .appendQueryParameter("sensor", "false")
                .build();

        String uri = mapUri.toString();

        Log.d(TAG, "Image uri: " + uri);
        Picasso.with(getActivity()).load(uri).into(cookMap);

        // Tapping the map opens the cook's location, taken from the bound cook record, in any app
        // that handles geo URIs.
        cookMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double lat = cook.getLat();
                double lon = cook.getLng();
                String label = "Locatie kok";
                // Gives a geo URI with the coordinates as the query and a label in parentheses,
                // URL-encoded, plus zoom 16.
                String uriBegin = "geo:" + lat + "," + lon;
                String query = lat + "," + lon + "(" + label + ")";
                String encodedQuery = Uri.encode(query);
                String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
                Uri cookLocationUri = Uri.parse(uriString);
                Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, cookLocationUri);
                startActivity(mapIntent);
            }
        });

        return true;
    }

    private void loadCook() {

        // First show cached version
        final DBUser cook = new Select().from(DBUser.class).where("userId = ?", mMeal.getUser().getId()).executeSingle();
        // A null result when nothing is cached is allowed, because bindCookToView simply returns
        // false.
        bindCookToView(cook);

        // Load cook from server
        if (mPrefs.loggedIn().get()) {
            // Only the fetch needs login; the cached cook above is shown either way.
            new RequestBuilder<User>(getActivity())
                    .setCall(ApiCall.COOK_INFO)
                    .addParameter("access_token", mPrefs.accessToken().get())
                    .addParameter("id", mMeal.getUser().getId())
                    .addParameter("page", 0)
                    .setOnSuccessListener(new Response.Listener<User>() {
                        @Override
                        public void onResponse(User user) {
                            if (user != null) {
                                // Saving first means the next loadCook finds this cook in the
                                // cache.
                                DBUser cook = DBUser.from(user);
                                cook.save();
                                // getResources on a fragment no longer attached throws
                                // IllegalStateException, so a late response still saves the cook
                                // without crashing.
                                try {
                                    bindCookToView(cook);
                                } catch (IllegalStateException stateException) {
                                }

                                // The cook's thanks replace the meal's rows only when there is at
                                // least one.
                                if(user.getThanks() != null && user.getThanks().size() > 0){

                                    bindFavorsToAdapter(DBFavor.fromList(user.getThanks()));
                                }

                            }
                        }
                    }).executeRequest(User.class);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonOrder:

                // The owner check runs before the login check, so a cook viewing their own meal
                // gets the toast even if logged out.
                if (mMeal.getUser().getId() == mPrefs.userId().get()) {
                    Toast.makeText(getActivity(), "Lieve kok, je kunt je eigen maaltijd niet afhalen.", Toast.LENGTH_LONG).show();
                } else if (!mPrefs.loggedIn().get()) {
                    inloggenDialog = Dialogs.Inloggen(getActivity());
                    inloggenDialog.show();
                } else {
                    doOrderOrRequest();
                }
                break;
        }
    }

    /**
     * Delivered by EventBus after logging in from the login dialog, continuing the order or
     * request the user started, unless the meal turns out to be the user's own.
     */
    public void onEvent(EventUserLoggedIn event) {
        // The same own-meal check as onClick, because login may have set a different userId.
        if (mMeal.getUser().getId() != mPrefs.userId().get()) {
            doOrderOrRequest();
        }
    }

    /**
     * Shared by the click path and the login event; it depends on request having been set in init.
     */
    void doOrderOrRequest() {
        if (request) {
            Dialogs.RequestMeal(getActivity(), mMeal).show();
        } else {
            Dialogs.PickupMeal(getActivity(), mMeal).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause means login events only reach a
        // visible fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Cancels pending requests tagged with Meal.class so their callbacks do not touch views
        // after the pause.
        MyVolley.getRequestQueue().cancelAll(Meal.class);
    }
}
