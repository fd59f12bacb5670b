/*
 * Shows the preference screen from R.xml.prefs_user. The search radius list is kept in step with
 * MyPrefs_. The login/logout item posts EventUserLoggedOut, which the drawer activity handles, and
 * then closes this screen. Home also closes it.
 */
package nl.bririvel.activities;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import de.greenrobot.event.EventBus;

import nl.bririvel.MyPrefs_;
import nl.bririvel.R;
import nl.bririvel.events.EventUserLoggedOut;

/**
 * Activity container for the preference activity.
 * Close-button, and easy logout which posts an after-logout event.
 */
public class ActSettings extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	// Preferences
	MyPrefs_ mPrefs;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built by hand because this class has no @EActivity, so @Pref injection does not apply.
		mPrefs = new MyPrefs_(this);
		// Set Preference file to R.xml with the same name
		addPreferencesFromResource(R.xml.prefs_user);

		findPreference("in_uitloggen").setOnPreferenceClickListener(this);

		// Summary and selection are seeded from the stored integer; a radius of 5 gives value "5"
		// and a summary formatted through R.string.__km.
		ListPreference searchRadius = (ListPreference) findPreference("searchRadius");
		searchRadius.setOnPreferenceChangeListener(this);
		searchRadius.setSummary(String.format(getString(R.string.__km), mPrefs.searchRadius().get()));
		searchRadius.setValue(String.valueOf(mPrefs.searchRadius().get()));

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("searchRadius")) {
			// The list value arrives as a string and is parsed to an int. Returning false tells
			// the Preference not to store the value itself, so MyPrefs_ holds it and the next
			// onCreate reseeds the list.
			mPrefs.searchRadius().put(Integer.valueOf(newValue.toString()));
			preference.setSummary(String.format(getString(R.string.__km), newValue));
		}
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean loggedIn = mPrefs.loggedIn().get();

		// Logged in: post the logout event, close, and report the click as handled. Logged out:
		// only show a toast.
		if (preference.getKey().equals("in_uitloggen") && loggedIn) {
			EventBus.getDefault().post(new EventUserLoggedOut());
			finish();
			return true;
		} else if (preference.getKey().equals("in_uitloggen") && !loggedIn) {
			Toast.makeText(this, getString(R.string.not_logged_in), Toast.LENGTH_LONG).show();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen only when super did not handle the item; other unhandled items
		// return false.
		if( !super.onOptionsItemSelected(item) ) {
			if( item.getItemId()==android.R.id.home ) {
				finish();
				overridePendingTransition(0, 0);
			} else {
				return false;
			}
		}
		return true;
	}
}
