package nl.bririvel;

import android.app.Application;
import android.content.Intent;

import com.activeandroid.ActiveAndroid;

/**
 * Sets up the database and Volley, then starts the service so it listens on the bus before
 * ActSplash posts EventAppStartup.
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs first, because ActiveAndroid models cannot be saved or queried before this call.
		ActiveAndroid.initialize(this);
		MyVolley.init(this);
		startService(new Intent(this, MyService_.class));
	}
}
