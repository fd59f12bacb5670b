/*
 * Shows the signed-in user's own meals from the local database, passing the chosen filter to the
 * adapter, and offers a local text search plus entries for adding, offering and editing meals.
 * Refreshing works through events: it posts EventRefreshMealsCook with the current filter and
 * reloads from the database when EventDataUpdatedMyMeals arrives. Changing the filter deletes this
 * cook's stored meals before asking for a refresh, and a finished add or edit screen posts the
 * refresh again. A search sets filterActive and saves the title, and onBackPressed undoes the
 * search and reports whether it used the back press.
 */
package nl.bririvel.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.greenrobot.event.EventBus;

import java.util.List;

import nl.bririvel.MyVolley;
import nl.bririvel.R;
import nl.bririvel.activities.ActFragment_;
import nl.bririvel.adapters.AdapterMyMeals;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.backend.models.MealsByLocation;
import nl.bririvel.database.models.DBMeal;
import nl.bririvel.events.EventDataUpdatedMyMeals;
import nl.bririvel.events.EventRefreshMealsCook;
import nl.bririvel.utils.Dialogs;
import nl.bririvel.utils.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

/**
 * Shows a list of {@link Meal} which are made  by the current user
 *
 * @see nl.bririvel.fragments.FragBaseList
 */
@EFragment(R.layout.frag_list)
@OptionsMenu(R.menu.frag_mymeals)
public class FragMealsCook extends FragBaseList {

    AdapterMyMeals adapter;

    @Bean
    Utils mUtils;

    /**
     * True while a search filter is applied to the adapter; onBackPressed clears it.
     */
    private boolean filterActive;

    /**
     * Title from before the first search, restored on back.
     */
    private CharSequence originalTitle;

    private String filterString = FragMealsCook.FILTER_ALL;

    /**
     * Filter values sent with the refresh event and given to the adapter. Here FILTER_ALL is
     * "menu" and FILTER_ACTIVE is "all", unlike the constants of the same names in FragMeals.
     */
    public static final String FILTER_ALL = "menu",
            FILTER_REQUEST = "request",
            FILTER_ACTIVE = "all";
    /**
     * Request code shared by the add and edit screens, so both results lead to onNewChange.
     */
    private static final int NEW_CHANGE = 1;

    /**
     * Scrolling not possible with database
     */
    @Override
    void onLoadMore() {

    }

    @AfterViews
    void init() {
        // The refresh is requested before the stored rows are shown, so the list first shows what
        // is already saved.
        EventBus.getDefault().post(new EventRefreshMealsCook(filterString));
        loadFromDB();
        mUtils.checkNetworkConnection();
    }

    /**
     * Returns true only when a search was active, so the caller can skip its default back
     * handling.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if(filterActive) {
            filterActive = false;
            getSherlockActivity().setTitle(originalTitle);
            if(adapter != null)
                adapter.resetFilter();
            hideLoading();
            handled = true;
        }
        return handled;
    }

    public void onEvent(EventDataUpdatedMyMeals event) {
        Log.i("onEvent", "refresh cook meals");
        loadFromDB();
    }

    /**
     * Only meals whose cook_id matches the stored user id are loaded.
     */
    void loadFromDB() {
        showLoading();

        /**
         * No user found
         */
        if(!mPrefs.loggedIn().get()) {
            setLoadingMessage(getString(R.string.je_bent_niet_ingelogd), getString(R.string.klik_hier_om_in_te_loggen));
            setOnLoadingClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialogs.Inloggen(getActivity()).show();
                }
            });
        }
        else {
            List<DBMeal> myMeals = new Select()
                    .from(DBMeal.class)
                    .where("cook_id = ?", mPrefs.userId().get())
                    .execute();
            Log.d("FragMealsCook", String.format("%s meals",myMeals.size()));

            // With no rows, the loading view stays visible and shows the no-meals message.
            if(myMeals.size() == 0) {
                setLoadingMessage(getString(R.string.geen_maaltijden));
            }
            else {
                hideLoading();
                adapter = new AdapterMyMeals(getActivity(), myMeals, filterString);
                listView.setAdapter(adapter);
            }
        }
    }

    /**
     * Show a dialog on item click. The choice is to offer a meal or edit the selected {@link Meal}
     * @param meal {@link DBMeal} which the user clicked on
     */
    @ItemClick
    void listViewItemClicked(DBMeal meal) {
        // The database row is turned into a Meal so it can be passed in the intent.
        final Meal m = Meal.from(meal);
        new AlertDialog.Builder(getActivity())
                .setItems(new String[]{getString(R.string.meal_offer),
                        getString(R.string.meal_edit)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                final Intent intent = new Intent(getActivity(), ActFragment_.class);
                                intent.putExtra(Meal.TAG, m);
                                // Choice 0 offers the meal, and choice 1 opens the edit screen and
                                // waits for its result under NEW_CHANGE.
                                if (i == 0) {
                                    intent.putExtra("fragmentId", R.id.frag_meal_offer);
                                    startActivity(intent);
                                } else if (i == 1) {
                                    // EDITMEAL opens the add/edit screen for editing;
                                    // doAddMeal passes ADDMEAL to create a new meal.
                                    intent.putExtra(FragMealAddEdit.OPERATIONTYPE, FragMealAddEdit.EDITMEAL);
                                    intent.putExtra("fragmentId", R.id.frag_mealaddedit);
                                    startActivityForResult(intent, NEW_CHANGE);
                                }
                                getActivity().overridePendingTransition(0, 0);
                            }
                        })
                .create()
                .show();
    }

    /**
     * Open the screen for adding a new {@link Meal}
     */
    @OptionsItem(R.id.menu_mymeals_add)
    void doAddMeal() {

        final Intent intent = new Intent(getActivity(), ActFragment_.class);
        intent.putExtra(FragMealAddEdit.OPERATIONTYPE, FragMealAddEdit.ADDMEAL);
        intent.putExtra("fragmentId", R.id.frag_mealaddedit);
        startActivityForResult(intent, NEW_CHANGE);
        getActivity().overridePendingTransition(0, 0);
    }

    @OptionsItem({R.id.menu_filter_alles, R.id.menu_filter_verzoek, R.id.menu_filter_actueel})
    void filterChanged(MenuItem item) {
        // Pending meal requests are cancelled so that results for the old filter do not arrive
        // after the change.
        MyVolley.getRequestQueue().cancelAll(MealsByLocation.class);

        if(item.getItemId() == R.id.menu_filter_alles)
            filterString = FragMealsCook.FILTER_ALL;

        if(item.getItemId() == R.id.menu_filter_verzoek)
            filterString = FragMealsCook.FILTER_REQUEST;
        if(item.getItemId() == R.id.menu_filter_actueel)
            filterString = FragMealsCook.FILTER_ACTIVE;

        item.setChecked(true);

        // The list is cleared and this user's rows are deleted before the refresh is posted, so
        // the reload after the data-updated event holds only meals for the new filter.
        listView.setAdapter(adapter = null);
        deleteMyMeals();
        EventBus.getDefault().post(new EventRefreshMealsCook(filterString));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens once and is kept until onDestroy, so refresh events are also
        // handled while the fragment is paused.
        if(!registeredEventbus) {
            EventBus.getDefault().registerSticky(this);
            registeredEventbus = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        final AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.abs__search_src_text);
        searchText.setHint("Zoek naar maaltijden");
        searchText.setHintTextColor(getResources().getColor(R.color.semiwhite));
        searchText.setTextColor(getResources().getColor(R.color.white));

        final ImageView searchImage = (ImageView) searchView.findViewById(R.id.abs__search_mag_icon);
        searchImage.setImageResource(R.drawable.ic_action_search);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                searchMenuItem.collapseActionView();
                searchText.setText("");
                // The screen's title is saved so back can restore it after the search; a search
                // during a search keeps the one saved first.
                if(!filterActive)
                    originalTitle = getSherlockActivity().getSupportActionBar().getTitle();
                getSherlockActivity().setTitle(query);
                // The search only filters rows already in the adapter and fetches nothing.
                currentPage = 0;
                filterActive = true;
                if(adapter != null)
                    adapter.filter(query);

                // The no-meals message also shows when no adapter exists yet.
                if(adapter == null || adapter.getCount() == 0)
                {
                    showLoading();
                    setLoadingMessage("No meals found");
                }
                else
                    hideLoading();

                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called when a {@link Meal} is added or edited
     * @param resultCode Result code of the finished activity
     */
    @OnActivityResult(NEW_CHANGE)
    public void onNewChange(int resultCode) {
        // The refresh is posted whatever the result code, so leaving the screen without saving
        // also refreshes.
        EventBus.getDefault().post(new EventRefreshMealsCook(filterString));
    }

    private void deleteMyMeals() {
        // Only rows of the current user are removed.
        new Delete().from(DBMeal.class).where("cook_id = ?", mPrefs.userId().get()).execute();
    }
}
