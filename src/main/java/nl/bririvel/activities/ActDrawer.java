/*
 * Hosts the main screen, with a navigation drawer whose rows each swap a fragment into the content
 * area or open another screen. afterViews builds the drawer once through makeDrawerAdapter, which
 * also selects the Nearby row. Row clicks go through onClick to selectItem, which records
 * mCurrentRow and replaces the fragment. EventBus events for login, logout and data updates
 * refresh the user header and the pickup counters. The activity registers in onResume and
 * unregisters only in onDestroy, so events still arrive while it is paused. onPostCreate and
 * onConfigurationChanged rely on afterViews having created mDrawerToggle.
 */
package nl.bririvel.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.query.Select;
import com.commonsware.cwac.merge.MergeAdapter;
import com.facebook.Session;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nl.bririvel.MyPrefs_;
import nl.bririvel.R;
import nl.bririvel.database.models.DBPickupRequest;
import nl.bririvel.database.models.DBUser;
import nl.bririvel.events.EventDataUpdatedPickupRequestList;
import nl.bririvel.events.EventDataUpdatedUser;
import nl.bririvel.events.EventUserLoggedIn;
import nl.bririvel.events.EventUserLoggedOut;
import nl.bririvel.fragments.FragFavors_;
import nl.bririvel.fragments.FragMealsCook;
import nl.bririvel.fragments.FragMealsCook_;
import nl.bririvel.fragments.FragMeals_;
import nl.bririvel.fragments.FragPickupsCook_;
import nl.bririvel.fragments.FragPickupsFoodie_;
import nl.bririvel.utils.Dialogs;
import nl.bririvel.views.DrawerIconRow;
import nl.bririvel.views.DrawerIconRow_;
import nl.bririvel.views.DrawerUser_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * The main activity, shows the drawer and loads (fragments) based on selections.
 */

@EActivity(R.layout.act_drawer)
public class ActDrawer extends ActBaseFacebook implements View.OnClickListener {
	/**
	 * Fragment last created by selectItem; it is reset to null at the start of each selection, so
	 * it stays null after a row that creates none (User, Settings). onBackPressed checks its type.
	 */
	private SherlockFragment fragment;

	/**
	 * Activity title captured in afterViews, shown in the action bar while the drawer is open.
	 */
	private CharSequence mDrawerTitle;
	/**
	 * Title of the current section, restored by onDrawerClosed; selectItem and setTitle update it.
	 */
	private CharSequence mTitle;

	// Preferences
	@Pref
	MyPrefs_ mPrefs;

	// Storage
	private ActionBarDrawerToggle mDrawerToggle;
	@ViewById(R.id.drawer_layout)
	DrawerLayout mDrawerLayout;
	@ViewById(R.id.left_drawer)
	ListView mDrawerList;
	/**
	 * Last tag passed to selectItem, including USER and SETTINGS; the login handler uses it to
	 * decide whether to jump to Nearby.
	 */
	private ROWTAGS mCurrentRow;

	// Drawer Items
	private List<DrawerIconRow> selectables = new ArrayList<DrawerIconRow>();
	/**
	 * Header row with name, subtitle and avatar; the login and logout handlers rewrite it.
	 */
	private DrawerUser_ userView;
	/**
	 * Kept as fields because later events update their counters or select them.
	 */
	private DrawerIconRow rowNearby, rowPickup, rowMyMealRequests;

	// Menu-mapping
	private int[] hideMenusOnOpen = {
			R.id.menu_filter,
			R.id.menu_mymeals_add,
			R.id.menu_search};

	@AfterViews
	void afterViews() {
		// Captured before any section sets its own title, so mDrawerTitle keeps the activity's
		// title.
		mTitle = mDrawerTitle = getTitle();


		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The overrides swap the title and invalidate the menu, so onPrepareOptionsMenu hides the
		// filter, add and search items while the drawer is open.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				// Once this flag is true, onBackPressed stops opening the drawer automatically.
				mPrefs.openedDrawer().put(true);
				getSupportActionBar().setTitle(mDrawerTitle);
				supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Building the adapter also selects Nearby and commits its fragment.
		mDrawerList.setAdapter(makeDrawerAdapter());

		// Forces the action bar overflow button to appear on devices with a hardware menu key.
		getOverflowMenu(); // Force the overflow menu button
	}

	/**
	 * The home/up button toggles the drawer instead of navigating up.
	 */
	@OptionsItem(android.R.id.home)
	void menuHomeClicked() {
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			mDrawerLayout.openDrawer(mDrawerList);
		}
	}

	/**
	 * Back opens the drawer until the user has opened it at least once. After that, a
	 * FragMealsCook may absorb the press; it returns true when it handled it.
	 */
	@Override
	public void onBackPressed() {
		// If drawer isn't open yet, open it.
		if (!mPrefs.openedDrawer().get() && !mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.openDrawer(mDrawerList);

			// If in the cook's meals fragment when back is pressed, let the fragment handle it
		} else if (fragment instanceof FragMealsCook) {
			boolean eventAbsorbed = ((FragMealsCook) fragment).onBackPressed();
			if (!eventAbsorbed) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The addView order sets the on-screen order: user, picker header, Home, Nearby, Pickup, cook
	 * header, My meals, Favors, Meal requests, other header, Settings. Headers get no click
	 * listener.
	 */
	private ListAdapter makeDrawerAdapter() {
		MergeAdapter adapter = new MergeAdapter();

		// Inflated without a parent because MergeAdapter supplies the view directly.
		userView = (DrawerUser_) getLayoutInflater().inflate(R.layout.drawer_user, null);
		userView.setTag(ROWTAGS.USER);
		userView.setOnClickListener(this);
		userView.hideSubtitle();
		adapter.addView(userView);

		TextView headerAfhalen = newHeader();
		rowNearby = newRow();
		DrawerIconRow rowHome = newRow();
		rowPickup = newRow();

		TextView headerAanbieden = newHeader();

		DrawerIconRow rowMyMeals = newRow();
		DrawerIconRow rowMyFavors = newRow();

		TextView headerSettings = newHeader();

		DrawerIconRow rowSettings = newRow();
		rowMyMealRequests = newRow();

		headerAfhalen.setText(getString(R.string.voor_de_afhaler));
		rowNearby.init(this, ROWTAGS.NEARBY);
		rowHome.init(this, ROWTAGS.HOME);
		rowPickup.init(this, ROWTAGS.PICKUP, false);

		headerAanbieden.setText(getString(R.string.voor_de_kok));
		rowMyMeals.init(this, ROWTAGS.MYMEALS);
		rowMyFavors.init(this, ROWTAGS.MYFAVORS);
		rowMyMealRequests.init(this, ROWTAGS.MYMEALREQUESTS, false);

		headerSettings.setText(getString(R.string.header_overig));
		rowSettings.init(this, ROWTAGS.SETTINGS);

		// Must run after userView and both counter rows exist. If the stored user is in the
		// database, the login handler calls onClick(rowNearby) here already, because mCurrentRow
		// is still null; selectables is still empty then, so no row is highlighted until the call
		// below.
		loadUserData();

		adapter.addView(headerAfhalen);
		adapter.addView(rowHome);
		adapter.addView(rowNearby);
		adapter.addView(rowPickup);
		adapter.addView(headerAanbieden);
		adapter.addView(rowMyMeals);
		adapter.addView(rowMyFavors);
		adapter.addView(rowMyMealRequests);
		adapter.addView(headerSettings);
		adapter.addView(rowSettings);

		// Only these rows take part in highlighting in onClick; headers and the user row do not.
		selectables.add(rowNearby);
		selectables.add(rowHome);
		selectables.add(rowPickup);
		selectables.add(rowMyMeals);
		selectables.add(rowMyFavors);
		selectables.add(rowMyMealRequests);
		selectables.add(rowSettings);

		// Set before the click so the title shows immediately; onClick then highlights Nearby and
		// loads its fragment.
		mCurrentRow = ROWTAGS.NEARBY;
		getSupportActionBar().setTitle(mCurrentRow.getTitle());
		onClick(rowNearby);
		return adapter;
	}

	private DrawerIconRow newRow() {
		return DrawerIconRow_.build(this);
	}

	private TextView newHeader() {
		return (TextView) getLayoutInflater().inflate(R.layout.drawer_header, null);
	}

	/**
	 * A userId of 0 means logged out, so the header shows the login prompt.
	 */
	private void loadUserData() {
		setCountOnMealPickups();

		// Set logged-in view, based on pref
		if (mPrefs.userId().get() != 0) {
			onEvent(new EventUserLoggedIn());
		} else {
			userView.setUsername(getString(R.string.niet_ingelogd));
			userView.setSubtitle(getString(R.string.klik_hier_om_in_te_loggen));
		}
	}

	private void setCountOnMealPickups() {
		// Counts pickup requests whose status is not 1, split by the foodie flag. Rows with foodie
		// = 1 feed the Pickup counter, rows with foodie = 0 feed the cook's Meal requests counter.
		// Each query loads all matching rows just to take the size.
		int cookPickups = new Select().from(DBPickupRequest.class).where("foodie = 0 AND status <> 1").execute().size();
		int foodiePickups = new Select().from(DBPickupRequest.class).where("foodie = 1 AND status <> 1").execute().size();

		rowPickup.setCount(foodiePickups);
		rowMyMealRequests.setCount(cookPickups);
	}

	/**
	 * Makes onResume register only once per instance; onDestroy clears it.
	 */
	private boolean registered;

	@Override
	public void onResume() {
		super.onResume();
		if (!registered) {
			EventBus.getDefault().register(this);
			registered = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		registered = false;
	}

	/**
	 * Name and email come from preferences. The database row, if present, adds the avatar and
	 * replaces the email with the meal count when that count is above 0.
	 */
	public void onEvent(EventUserLoggedIn event) {
		userView.setUsername(mPrefs.username().get());
		userView.setSubtitle(mPrefs.email().get());
		// Load user from DB, if available, fill in meals/avatar
		DBUser user = new Select().from(DBUser.class).where("userId = ?", mPrefs.userId().get()).executeSingle();
		if (user != null) {
			userView.setAvatar(user.getAvatarUrl(false));
			if (user.getMealsCount() > 0) {
				userView.setSubtitle(String.format(getString(R.string._maaltijden_gedeeld), user.getMealsCount()));
			}

			// Since we just logged in we should probably switch to nearby.
			if (mCurrentRow != ROWTAGS.NEARBY && mCurrentRow != ROWTAGS.HOME) {
				getSupportActionBar().setTitle(ROWTAGS.NEARBY.getTitle());
				onClick(rowNearby);
			}
		}
	}

	/**
	 * Resets the counters and the header, and closes an open Facebook session.
	 */
	public void onEvent(EventUserLoggedOut event) {
		rowPickup.setCount(0);
		rowMyMealRequests.setCount(0);
		userView.setUsername("Niet ingelogd");
		userView.setSubtitle("Klik hier om in te loggen");
		userView.setAvatar(null);
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			Session.getActiveSession().close();
		}
	}

	public void onEvent(EventDataUpdatedPickupRequestList event) {
		setCountOnMealPickups();
	}

	/**
	 * Reuses the login handler, so an update can also switch the screen to Nearby.
	 */
	public void onEvent(EventDataUpdatedUser event) {
		onEvent(new EventUserLoggedIn());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		MenuItem mi;
		// Ids missing from the current menu return null and are skipped.
		for (int id : hideMenusOnOpen) {
			mi = menu.findItem(id);
			if (mi != null) {
				mi.setVisible(!drawerOpen);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Overrides Activity.setTitle so a title set by a fragment survives the drawer opening and
	 * closing.
	 */
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(android.os.Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Swaps fragments in the main content view
	 *
	 * @param tag the type of the view clicked
	 */
	private void selectItem(ROWTAGS tag) {
		Bundle args = new Bundle();
		// Reset so that rows which open no fragment leave nothing to commit below.
		fragment = null;
		if (tag == ROWTAGS.NEARBY) {
			fragment = new FragMeals_();
			args.putString("type", "nearby");
		} else if (tag == ROWTAGS.HOME) {
			fragment = new FragMeals_();
			args.putString("type", "home");
		} else if (tag == ROWTAGS.PICKUP) {
			fragment = new FragPickupsFoodie_();
		} else if (tag == ROWTAGS.MYMEALS) {
			fragment = new FragMealsCook_();
		} else if (tag == ROWTAGS.USER && !mPrefs.loggedIn().get()) {
			Dialogs.Inloggen(this).show();
			mDrawerLayout.closeDrawer(mDrawerList);
		} else if (tag == ROWTAGS.MYFAVORS) {
			fragment = new FragFavors_();
		} else if (tag == ROWTAGS.MYMEALREQUESTS) {
			fragment = new FragPickupsCook_();
		} else if (tag == ROWTAGS.SETTINGS) {
			// Settings opens a separate activity and leaves the drawer open, because fragment
			// stays null.
			Intent intent = new Intent(this, ActSettings.class);
			startActivity(intent);
		}

		// Updated even for USER and SETTINGS, which affects the jump to Nearby after login.
		mCurrentRow = tag;

		if (fragment != null) {
			fragment.setArguments(args);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.fragmentPlaceholder, fragment).commit();

			// update title, then close the drawer
			mTitle = getString(tag.getTitle());
			mDrawerLayout.closeDrawer(mDrawerList);
		}
	}

	@Override
	public void onClick(View v) {
		Object t = v.getTag();
		// Only views tagged with a ROWTAGS value react; the user row selects but does not change
		// the highlight.
		if (t != null && t instanceof ROWTAGS) {
			if (t != ROWTAGS.USER) {
				for (DrawerIconRow view : selectables) {
					if (view.equals(v)) {
						view.setActive(true);
					} else {
						view.setActive(false);
					}
				}
			}

			ROWTAGS tag = (ROWTAGS) t;

			selectItem(tag);
		}
	}

	/**
	 * Sets ViewConfiguration's private sHasPermanentMenuKey to false through reflection. Any
	 * failure, such as the field not existing, is caught and only printed.
	 */
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each constant holds the normal and selected drawable ids and the title string id for its
	 * row. USER uses zeros because it is not an icon row.
	 */
	public enum ROWTAGS {
		USER(0, 0, 0),
		NEARBY(R.drawable.ic_globe_normal, R.drawable.ic_globe_selected, R.string.in_de_buurt),
		HOME(R.drawable.ic_home_normal, R.drawable.ic_home_selected, R.string.bij_mij_thuis),
		PICKUP(R.drawable.ic_my_meals_normal, R.drawable.ic_my_meals_selected, R.string.maaltijd_afhalen),
		MYMEALS(R.drawable.ic_meals_normal, R.drawable.ic_meals_pressed, R.string.mijn_maaltijden),
		MYFAVORS(R.drawable.ic_favor_normal, R.drawable.ic_favor_pressed, R.string.mijn_bedankjes),
		MYMEALREQUESTS(R.drawable.ic_verzoeken_normal, R.drawable.ic_verzoeken_selected, R.string.afhaalverzoeken),
		SETTINGS(R.drawable.ic_settings_normal, R.drawable.ic_settings_selected, R.string.settings);

		int bg_normal, bg_pressed, title;

		private ROWTAGS(int bg_normal, int bg_pressed, int title) {
			this.bg_normal = bg_normal;
			this.bg_pressed = bg_pressed;
			this.title = title;
		}

		public int getBgNormal() {
			return bg_normal;
		}

		public int getBgPressed() {
			return bg_pressed;
		}

		public int getTitle() {
			return title;
		}
	}
}
