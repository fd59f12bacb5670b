/*
 * Loads pages of meals from the server and shows them in the inherited list, for the device's
 * location, for the user's home, or for a place the user searches for. onLoadMore picks the
 * source: a non-empty searchQuery sends it to the geocoded search coordinates, and otherwise the
 * type argument picks the location or home request. Each page that succeeds is added to the
 * adapter, or builds a new adapter when it is null, and is saved to the local database in one
 * transaction. It also sets hasInitialData, so later location or login events no longer reload.
 * The fields loading, currentPage and maxPage from the base class track paging, and filter changes
 * and new searches reset the adapter to null and the page to 0 before loading again.
 */
package nl.bririvel.fragments;

import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.activeandroid.ActiveAndroid;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import nl.bririvel.MyVolley;
import nl.bririvel.R;
import nl.bririvel.activities.ActBaseFacebook;
import nl.bririvel.activities.ActFragment_;
import nl.bririvel.adapters.AdapterMeals;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.backend.RequestBuilder;
import nl.bririvel.backend.models.GeocodeResponse;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.backend.models.MealsByLocation;
import nl.bririvel.events.EventLocationChanged;
import nl.bririvel.events.EventUserLoggedIn;
import nl.bririvel.utils.Dialogs;
import nl.bririvel.utils.Utils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Shows a list of {@link Meal}
 *
 * @see nl.bririvel.fragments.FragBaseList
 */
@EFragment(R.layout.frag_list)
@OptionsMenu(R.menu.frag_nearby)
public class FragMeals extends FragBaseList {

    /**
     * Set once a page of meals has been shown. While it is false, location and login events start
     * a first load, and onResume clears it only when the adapter is null.
     */
    boolean hasInitialData;
    /**
     * Latest device location, from EventLocationChanged or a forced update. While it is null, a
     * nearby load shows a retry prompt and sends no request.
     */
    Location mLocation;
    @Bean Utils mUtils;
    AdapterMeals adapter;
    /**
     * type comes from the "type" argument, and onLoadMore acts only on "nearby" or "home".
     * filterString is sent as the filter parameter. Once searchQuery is non-empty, onLoadMore uses
     * the search coordinates instead of type.
     */
    String type,
            filterString,
            searchQuery;
    /**
     * Coordinates of the first geocoding result for the current search. When both are 0 there is
     * no result yet, and onLoadMore then has nothing to page.
     */
    double searchLat,
            searchLng;

    /**
     * Values sent as the filter parameter of both meal requests.
     */
    public final static String FILTER_ALL = "all",
            FILTER_REQUEST = "request",
            FILTER_ACTIVE = "active";

    /**
     * @see nl.bririvel.fragments.FragBaseList#onLoadMore()
     */
    @Override
    void onLoadMore() {
        // FOR SEARCHING

        if((!TextUtils.isEmpty(searchQuery))) {
            // While the query is still being geocoded (both coordinates 0), loading more only
            // resets the page to 0 and requests nothing.
            if(searchLat == 0 && searchLng == 0)
                currentPage = 0;
            else {
                setLoadingMessage(getString(R.string.loading_meals_));
                showLoading();
                // Later pages of a search reuse the stored coordinates and do not geocode again.
                getMealsByLocation(searchLat, searchLng);
            }
        }

        // DEFAULT HERE

        else {
            // Without a search, the type argument picks the source, and any other type loads
            // nothing.
            if (type.equals("nearby")) {
                getMealsNearMyLocation();
            } else if (type.equals("home")) {
                getMealsNearHome();
            }
        }
    }

    /**
     * Initialize the views
     */
    @Override
    void afterViews() {
        super.afterViews();
        // Each view creation starts on the all filter.
        filterString = FILTER_ALL;
        // If the arguments have no non-empty type, type keeps its earlier value.
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("type"))) {
            this.type = getArguments().getString("type");
        }
        // The adapter starts without a list. The success listeners add fetched pages to the
        // current adapter, or build a new one when it has been set to null.
        listView.setAdapter(adapter = new AdapterMeals(getActivity(), null));
        mUtils.hideKeyboard(listView);
    }

    @OptionsItem({R.id.menu_filter_alles, R.id.menu_filter_verzoek, R.id.menu_filter_actueel})
    void filterChanged(MenuItem item) {
        // Pending meal requests are cancelled so that a page fetched with the old filter cannot be
        // added after the reset.
        MyVolley.getRequestQueue().cancelAll(MealsByLocation.class);

        if(item.getItemId() == R.id.menu_filter_alles)
            filterString = FILTER_ALL;
        if(item.getItemId() == R.id.menu_filter_verzoek)
            filterString = FILTER_REQUEST;
        if(item.getItemId() == R.id.menu_filter_actueel)
            filterString = FILTER_ACTIVE;

        item.setChecked(true);
        // Page 0 and a null adapter make the next response build a fresh list instead of adding to
        // rows of the old filter.
        currentPage = 0;
        listView.setAdapter(adapter = null);
        onLoadMore();
    }

    /**
     * Open a {@link Meal} on click
     * @param clickedItem Clicked {@link Meal}
     */
    @ItemClick
    public void listViewItemClicked(final Meal clickedItem) {
        final Intent intent = new Intent(getActivity(), ActFragment_.class);
        // The meal is passed under Meal.TAG, and fragmentId tells the host activity which fragment
        // to show.
        intent.putExtra(Meal.TAG, clickedItem);
        intent.putExtra("fragmentId", R.id.frag_meal);
        startActivity(intent);
        // Zero animations make the switch instant.
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The search action view's own text field and icon are looked up by the action bar
        // library's ids so they can be restyled.
        final AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.abs__search_src_text);
        searchText.setHint(getString(R.string.search_for_meals));
        searchText.setHintTextColor(getResources().getColor(R.color.semiwhite));
        searchText.setTextColor(getResources().getColor(R.color.white));

        final ImageView searchImage = (ImageView) searchView.findViewById(R.id.abs__search_mag_icon);
        searchImage.setImageResource(R.drawable.ic_action_search);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            // Typing does nothing; only a submitted query starts a search.
            public boolean onQueryTextChange(String newText) {
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                searchMenuItem.collapseActionView();
                searchText.setText("");
                mUtils.hideKeyboard(searchView);
                getSherlockActivity().setTitle(query);
                // Clearing the coordinates makes onLoadMore wait until geocoding of this query has
                // finished.
                searchLat = 0;
                searchLng = 0;
                searchQuery = query;
                currentPage = 0;
                // Page 0 and a null adapter make the first search result build a new list.
                listView.setAdapter(adapter = null);
                getMealsBySearch(query);

                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Eventbus listener
     * @param event received eventbus event
     */
    public void onEvent(EventLocationChanged event) {
        if(event.getLocation() != null)
            Log.i("FragMeals", String.format("Got new location! %f", event.getLocation().getLatitude()));
        // A null location is stored too, so a nearby load after it shows the no-location prompt.
        mLocation = event.getLocation();
        if(!hasInitialData)
            onLoadMore();
    }

    /**
     * Eventbus listener
     * @param event received eventbus event
     */
    public void onEvent(EventUserLoggedIn event) {
        // A list that is already loaded keeps its rows; loading the current page again would
        // append it a second time.
        if(!hasInitialData)
            onLoadMore();
    }

    /**
     * Runs on a background thread. It geocodes the query, takes the first result as the search
     * centre and then requests page currentPage of meals around it.
     */
    @Background
    void getMealsBySearch(String text) {
        setLoadingMessage(getString(R.string.loading_meals_), String.format("Zoeken op '%s'", text.trim()));
        showLoading();
        HttpClient httpClient = new DefaultHttpClient();
        try {
            // The trimmed query is URL-encoded as UTF-8, so "Den Haag" becomes "Den+Haag".
            text = URLEncoder.encode(text.trim(), "UTF-8");

            // The base URL can be replaced through the system property bririvel.maps.url.
            URI url = new URI(String.format("%sgeocode/json?address=%s&sensor=false", System.getProperty("bririvel.maps.url", "http://maps.googleapis.com/maps/api/"), text));

            HttpGet request = new HttpGet(url);
            HttpResponse response = httpClient.execute(request);
            InputStream is = response.getEntity().getContent();

            // The body is decoded as ISO-8859-1 with an 8-character buffer, and its lines are
            // joined again with newlines.
            BufferedReader bReader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
        StringBuilder sBuilder = new StringBuilder();

        String line = null;
        while ((line = bReader.readLine()) != null) {
            sBuilder.append(line).append("\n");
        }
        is.close();
        String result = sBuilder.toString();
        Log.i("FragMeals", result);

        GeocodeResponse geocodeResponse = new Gson().fromJson(result, GeocodeResponse.class);
        // Only the first result is used. With no results, the message says no meals were found and
        // the coordinates stay 0.
        if(geocodeResponse.getResults() != null && geocodeResponse.getResults().size() > 0) {
            GeocodeResponse.Geocode address = geocodeResponse.getResults().get(0);
            searchLat = address.getGeometry().getLocation().getLat();
            searchLng = address.getGeometry().getLocation().getLng();
            // loading is set before the request, because getMealsByLocation sets it only when a
            // network connection is available.
            loading = true;
            getMealsByLocation(searchLat, searchLng);
        }
        else {
            Log.w("FragMeals", "Cannot find adress");
            setLoadingMessage(getString(R.string.geen_maaltijden_gevonden));
        }

        } catch (IOException e) {
            // A network error replaces the loading message, so the search does not seem to go on.
            e.printStackTrace();
            setLoadingMessage(getString(R.string.cannot_load_meals));
        } catch (URISyntaxException e) {
            // A malformed URI is only logged, and the loading message stays as it was.
            e.printStackTrace();
        } finally {
            // Releases the connection, and with it the response stream, also when reading fails.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Get {@link MealsByLocation}
     * Called with {@link nl.bririvel.fragments.FragMeals.type}.equals("nearby")
     */
    @Background
    void getMealsNearMyLocation() {
        setLoadingMessage(getString(R.string.loading_meals_));
        showLoading();
        /**
         * No location found
         */
        if(mLocation == null) {
            // Without a location, the loading view becomes a retry button and no request is sent.
            setLoadingMessage("Geen locatie gevonden", "Zet je GPS aan en klik hier om opnieuw te proberen");
            /**
             * Ask for the new location on click
             */
            setOnLoadingClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The start time lets the callback tell a quick null answer from a late one.
                    // For example, 1500 ms gives 1 second, which is under 2, so the user is asked
                    // whether GPS is still off.
                    final long startTime = System.currentTimeMillis();
                    ((ActBaseFacebook)getActivity()).forceLocationUpdate(new LocationSource.OnLocationChangedListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            if (location != null) {
                                mLocation = location;
                                // getString throws IllegalStateException once the fragment is
                                // detached, and the catch then drops this update.
                                try {

                                    setLoadingMessage(getString(R.string.loading_meals_));
                                    getMealsByLocation(mLocation.getLatitude(), mLocation.getLongitude());
                                }
                                // Fragment may no longer be attached
                                catch (IllegalStateException ex) {
                                }
                            } else if (((System.currentTimeMillis() - startTime) / 1000) < 2) {
                                setLoadingMessage("Nog steeds geen locatie gevonden", "Staat GPS nog steeds uit?");
                            } else {
                                setLoadingMessage("Nog steeds geen locatie gevonden", "Probeer het later nog eens!");
                            }
                        }
                    });
                    // This message is set after forceLocationUpdate returns, so it shows while the
                    // user waits for the callback.
                    setLoadingMessage("Locatie wordt opgevraagd", "Dit kan even duren als je binnen bent =)");
                }
            });
        }
        else {
            /**
             * Got a location, so continue to fetch the meals
             */
            final double lat = mLocation.getLatitude();
            final double lng = mLocation.getLongitude();
            // loading is set before the request, because getMealsByLocation sets it only when a
            // network connection is available.
            loading = true;
            getMealsByLocation(lat, lng);
        }
    }

    /**
     * Fetch the meals from the server
     * @param lat User's latitude
     * @param lng User's longitude
     */
    private void getMealsByLocation(final double lat, final double lng) {
        // Without a network connection nothing is requested and loading is left unchanged.
        if(mUtils.checkNetworkConnection()) {
            loading = true;
            // page keeps the requested page number for the log line, because currentPage can
            // change before the response arrives.
            final int page = currentPage;
            // Sends the app's client credentials, the coordinates, the current page and filter, a
            // fixed reference of 0 and the search radius from the preferences as distance.
            new RequestBuilder<MealsByLocation>(getActivity())
                    .setCall(ApiCall.MEALS_BY_LOCATION)
                    .addParameter("client_id", "YOUR_CLIENT_ID")
                    .addParameter("client_secret", "YOUR_CLIENT_SECRET")
                    .addParameter("lat", lat)
                    .addParameter("lng", lng)
                    .addParameter("page", currentPage)
                    .addParameter("filter", filterString)
                    .addParameter("reference", 0)
                    .addParameter("distance", mPrefs.searchRadius().get())
                    .setOnSuccessListener(new Response.Listener<MealsByLocation>() {
                        @Override
                        public void onResponse(MealsByLocation response) {
                            // maxPage takes the page count reported by the server.
                            maxPage = response.getPageCount();
                            loading = false;
                            Log.w(getClass().getSimpleName(),
                                    String.format(
                                            "%s meals fetched from server (page = %s)",
                                            response.getItems().size(),
                                            page
                                    )
                            );

                            // An empty page shows the no-meals message and leaves hasInitialData
                            // as it was, so a later event still starts a load.
                            if(response.getItems().size() == 0) {
                                setLoadingMessage(getString(R.string.geen_maaltijden_gevonden));
                            }

                            else {
                                if(adapter == null) {
                                    adapter = new AdapterMeals(getActivity().getApplicationContext(), response.getItems());
                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.addItems(response.getItems());
                                }

                                // Store the fetched meals in the local database
                                ActiveAndroid.beginTransaction();
                                // Every meal is saved inside one transaction. endTransaction runs
                                // in finally, so the transaction is closed even when a save
                                // throws, and without setTransactionSuccessful the saves are
                                // rolled back.
                                try {
                                    for(Meal meal : response.getItems()) {
                                        meal.saveToDB();
                                    }
                                    ActiveAndroid.setTransactionSuccessful();
                                }
                                finally {
                                    ActiveAndroid.endTransaction();
                                }
                                hasInitialData = true;
                                hideLoading();
                            }
                        }
                    })
                    .setOnErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.e(getClass().getSimpleName(),
                                    String.format("Error: %s", volleyError.toString())
                            );

                            // A failure on a later page undoes the page step and hides the spinner
                            // while the shown rows stay; for example, a failed page 2 sets
                            // currentPage back to 1. On page 0 the error message fills the empty
                            // list.
                            if(currentPage > 0) {
                                currentPage--;
                                hideLoading();
                            }
                            else
                                setLoadingMessage(getString(R.string.cannot_load_meals));

                            loading = false;
                        }
                    })
                    .executeRequest(MealsByLocation.class);
        }
    }

    /**
     * Fetches {@link MealsByLocation} near the user's home. This is only available if the user
     * is logged in or registered.
     * Called with {@link nl.bririvel.fragments.FragMeals.type}.equals("home")
     */
    @Background
    void getMealsNearHome() {
        // No user found
        if(!mPrefs.loggedIn().get()) {
            // A logged-out user gets a login prompt in the loading area instead of a request.
            setLoadingMessage(getString(R.string.je_bent_niet_ingelogd), getString(R.string.klik_hier_om_in_te_loggen));
            setOnLoadingClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialogs.Inloggen(getActivity()).show();
                }
            });
            showLoading();
        }
        else if(mUtils.checkNetworkConnection()) {
            setLoadingMessage(getString(R.string.loading_meals_));
            showLoading();
            loading = true;
            // The home request sends the stored access token in place of coordinates, with the
            // same page, filter and distance parameters.
            new RequestBuilder<MealsByLocation>(getActivity())
                    .setCall(ApiCall.MEALS_BY_HOME_LOCATION)
                    .addParameter("access_token", mPrefs.accessToken().get())
                    .addParameter("page", currentPage)
                    .addParameter("filter", filterString)
                    .addParameter("distance", mPrefs.searchRadius().get())
                    .setOnSuccessListener(new Response.Listener<MealsByLocation>() {
                        @Override
                        public void onResponse(MealsByLocation response) {
                            maxPage = response.getPageCount();
                            loading = false;
                            Log.w(getClass().getSimpleName(),
                                    String.format("%s meals fetched from server",
                                            response.getItems().size()));

                            // Unlike the location request, an empty page here is still added, and
                            // the loading view is hidden.
                            if(adapter == null) {
                                adapter = new AdapterMeals(getActivity().getApplicationContext(), response.getItems());
                                listView.setAdapter(adapter);
                            } else {
                                adapter.addItems(response.getItems());
                            }

                            // Store the fetched meals in the local database
                            ActiveAndroid.beginTransaction();
                            try {
                                for(Meal meal : response.getItems()) {
                                    meal.saveToDB();
                                }
                                ActiveAndroid.setTransactionSuccessful();
                            }
                            finally {
                                ActiveAndroid.endTransaction();
                            }
                            hasInitialData = true;
                            hideLoading();
                        }
                    })
                    .setOnErrorListener(new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Log.e(getClass().getSimpleName(),
                                    String.format("Error: %s", volleyError.toString()));
                            // As in getMealsByLocation, a later page undoes its page step, and
                            // page 0 shows the error message.
                            if(currentPage > 0) {
                                currentPage--;
                                hideLoading();
                            }
                            else
                                setLoadingMessage(getString(R.string.cannot_load_meals));

                            loading = false;
                        }
                    })
                    .executeRequest(MealsByLocation.class);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null adapter means the list was reset, so the first page is loaded again from scratch
        // when the next event arrives.
        if(adapter == null) {
            hasInitialData = false;
            currentPage = 0;
            listView.setAdapter(adapter = null);
        }
        // Sticky registration delivers the last posted location or login event at once, which
        // starts the first load while hasInitialData is false.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Cancelled requests deliver no response, so a pending request's page step and loading
        // flag are undone here.
        MyVolley.getRequestQueue().cancelAll(MealsByLocation.class);
        if(loading) {
            currentPage--;
            loading = false;
            hideLoading();
        }
    }
}
