/*
 * Gathers small app-wide helpers on one bean: Dutch pickup-time texts built from separate day and
 * time formats, a network check that warns with a toast, GCM registration data read from the
 * shared prefs and checked against the app version and an expiry time, logout by clearing the
 * stored session, and the files used for camera output and image upload. The context and prefs are
 * injected by AndroidAnnotations, so the instance methods that use them need an instance built
 * through that framework.
 */
package nl.bririvel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import nl.bririvel.MyPrefs_;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Shared helpers: texts, network and keyboard checks, GCM registration data and image files.
 */
@EBean
public class Utils {

	/**
	 * Fixes day and month names and number formatting to Dutch, whatever the device language is.
	 */
	private static final Locale NL = new Locale("nl", "NL");

	@RootContext
	Context context;

	@Pref
	MyPrefs_ mPrefs;

	/**
	 * Uppercases only the first character and leaves the rest as is, e.g. "hutspot met klapstuk"
	 * becomes "Hutspot met klapstuk"; null and "" come back unchanged.
	 */
	public static String ucFirst(String s) {
		if (TextUtils.isEmpty(s)) {
			return s;
		}
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Also called from background threads, so the toast goes through the UI thread.
	 */
	public boolean checkNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		// Reached when there is no active network or it is not connected; the caller gets false
		// and the user a long toast.
		showToast("Geen internetverbinding");
		return false;
	}

	/**
	 * Called through the generated bean, this is posted to the main thread, so the Toast is
	 * created there even when the caller runs in the background.
	 */
	@UiThread
	void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public String getCurrencySymbol() {
		// Reads the ISO 4217 code stored in the prefs, or EUR when none is set;
		// Currency.getInstance throws IllegalArgumentException for a code it does not know.
		return Currency.getInstance(mPrefs.currency().getOr("EUR")).getSymbol();
	}

	/**
	 * E.g. "vandaag 17:00 - 18:30", "morgen 12:00 - 13:00" or "za 14 dec. 17:00 - 18:30"; "" without a start.
	 */
	public String getPickupTime(Date start, Date end) {
		if (start == null) {
			return "";
		}
		String text = day(start) + " " + time(start);
		// Without an end, only the day and the start time are shown, e.g. "morgen 12:00".
		return end == null ? text : text + " - " + time(end);
	}

	/**
	 * E.g. "tot 16:00" on the same day, otherwise "tot morgen 16:00".
	 */
	public String getUntilTime(Date until) {
		if (until == null) {
			return "";
		}
		// Relies on day() returning exactly "vandaag" for today; changing that word there changes
		// this check too.
		String day = day(until);
		return "tot " + (day.equals("vandaag") ? "" : day + " ") + time(until);
	}

	/**
	 * Compares calendar dates as yyyyMMdd strings, so the hour does not matter. At 23:50 on the
	 * 14th, a date at 00:10 on the 15th is "morgen", while one on the 16th falls through to the
	 * short weekday-and-date text.
	 */
	private String day(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", NL);
		Calendar c = Calendar.getInstance();
		if (f.format(d).equals(f.format(c.getTime()))) {
			return "vandaag";
		}
		// Moves the same Calendar to this time tomorrow for the second comparison.
		c.add(Calendar.DATE, 1);
		if (f.format(d).equals(f.format(c.getTime()))) {
			return "morgen";
		}
		return new SimpleDateFormat("EEE d MMM", NL).format(d);
	}

	/**
	 * Uses a 24-hour clock with leading zeros, e.g. 09:05.
	 */
	private String time(Date d) {
		return new SimpleDateFormat("HH:mm", NL).format(d);
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard whether it was opened explicitly or implicitly.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public boolean isPlayServicesAvailable() {
		// Any result other than SUCCESS, such as Play Services missing or outdated, counts as
		// unavailable.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * The stored GCM id, or "" when there is none, it belongs to another app version or it has expired.
	 */
	public String getRegistrationId() {
		String regId = mPrefs.gcmRegId().get();
		// All three checks must pass. An id stored under another versionCode, or one whose stored
		// expiry in milliseconds has passed, reads as absent.
		if (TextUtils.isEmpty(regId) || mPrefs.gcmRegisteredVersion().get() != getAppVersion()
				|| System.currentTimeMillis() > mPrefs.gcmExpirationTime().get()) {
			return "";
		}
		return regId;
	}

	public int getAppVersion() {
		try {
			// Returns the versionCode of this app's own package; the checked NameNotFoundException
			// is rethrown unchecked, so callers need no try.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public void logout() {
		// Clears every session field in one editor and writes them with a single apply; the
		// currency and GCM prefs are left untouched.
		mPrefs.edit()
				.accessToken().put("")
				.accessTokenValidUntil().put(0L)
				.loggedIn().put(false)
				.userId().put(0L)
				.username().put("")
				.email().put("")
				.password().put("")
				.userAvater().put("")
				.apply();
	}

	public boolean isIntentAvailable(String action) {
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
		// ones startActivity can reach with this plain action intent.
		return context.getPackageManager().queryIntentActivities(new Intent(action),
				PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * The file the camera writes the picture to.
	 */
	public File getOutputImageFileUri() {
		// getExternalFilesDir returns null when shared storage is not available; the app's private
		// cache dir is used instead.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = context.getCacheDir();
		}
		// The millisecond timestamp gives captures taken at different moments different names.
		return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
	}

	/**
	 * Copies the image to the cache dir and returns the copy's path, or null when it cannot be read.
	 */
	public String saveUriToDisk(Uri uri) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			// Every call writes to the same upload.jpg, so a new copy replaces the previous one.
			File file = new File(context.getCacheDir(), "upload.jpg");
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KB chunks until read reports no more bytes.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
