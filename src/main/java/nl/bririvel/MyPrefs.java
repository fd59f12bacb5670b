package nl.bririvel;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultFloat;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultLong;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * The app's preferences; AA generates MyPrefs_ from this. Times are in milliseconds.
 */
@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface MyPrefs {

	// Login
	@DefaultBoolean(false)
	boolean loggedIn();

	@DefaultString("")
	String accessToken();

	/**
	 * Epoch milliseconds; the default 0 is what a fresh install reads before any token is stored.
	 */
	@DefaultLong(0)
	long accessTokenValidUntil();

	@DefaultLong(0)
	long userId();

	@DefaultString("")
	String username();

	@DefaultString("")
	String email();

	@DefaultString("")
	String password();

	@DefaultString("")
	String userAvater();

	// App state
	@DefaultBoolean(false)
	boolean canEnterBeta();

	@DefaultBoolean(false)
	boolean openedDrawer();

	// Search radius in km
	@DefaultInt(10)
	int searchRadius();

	/**
	 * Matches searchRadius, which is counted in km.
	 */
	@DefaultString("km")
	String distanceMetric();

	@DefaultString("EUR")
	String currency();

	/**
	 * The fee is this percentage of the price (10 gives 10 %), clamped to commissionMin..commissionMax.
	 */
	@DefaultFloat(10f)
	float commisionPersentage();

	/**
	 * Bounds are in price units. A price of 1.50 gives 0.15. A price of 0.50 gives 0.05, which is
	 * raised to 0.10. A price of 5.00 gives 0.50, which is capped at 0.25.
	 */
	@DefaultFloat(0.10f)
	float commissionMin();

	@DefaultFloat(0.25f)
	float commissionMax();

	// Push registration
	@DefaultString("")
	String gcmRegId();

	@DefaultInt(0)
	int gcmRegisteredVersion();

	/**
	 * Epoch milliseconds; 0 when no registration has been stored.
	 */
	@DefaultLong(0)
	long gcmExpirationTime();
}
