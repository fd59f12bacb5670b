package nl.bririvel.activities;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;

/**
 * Base of the app's activities: keeps a Facebook session active and can ask for a fresh location.
 */
public class ActBaseFacebook extends SherlockFragmentActivity {

	// How long forceLocationUpdate waits for a fix before it reports null
	private static final long LOCATION_TIMEOUT = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps a session active for the app's screens.
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(this));
		}
	}

	/**
	 * Asks for one fresh location. The listener gets it, or null when the connection fails or no
	 * fix comes in time. No EventLocationChanged is posted: FragMeals would then load the same page
	 * a second time next to its own listener.
	 */
	public void forceLocationUpdate(LocationSource.OnLocationChangedListener listener) {
		// Each call builds its own client and timeout, so overlapping calls do not share state.
		new LocationFix(listener);
	}

	private class LocationFix implements GooglePlayServicesClient.ConnectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, Runnable {
		/**
		 * Bound to the looper of the constructing thread. The timeout and delivery run there, so
		 * build this on a thread with a Looper.
		 */
		final Handler handler = new Handler();
		final LocationSource.OnLocationChangedListener listener;
		final LocationClient client;
		/**
		 * Set on the first result. A fix, a failure and the timeout can all arrive, but the
		 * listener is called once.
		 */
		boolean done;

		LocationFix(LocationSource.OnLocationChangedListener listener) {
			this.listener = listener;
			client = new LocationClient(ActBaseFacebook.this, this, this);
			client.connect();
		}

		@Override
		public void onConnected(Bundle bundle) {
			// The timeout counts from connection, not from connect(), so a slow connect does not
			// use up the wait.
			handler.postDelayed(this, LOCATION_TIMEOUT);
			// One high-accuracy fix is enough; deliver removes the request anyway.
			client.requestLocationUpdates(LocationRequest.create()
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setNumUpdates(1), this);
		}

		/**
		 * A drop after onConnected needs no action here: the pending timeout still delivers null.
		 */
		@Override
		public void onDisconnected() {
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			deliver(null);
		}

		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		// Timeout: no fix came
		@Override
		public void run() {
			deliver(null);
		}

		void deliver(Location location) {
			if (done) {
				return;
			}
			done = true;
			// Cancels the pending timeout after a fix or failure, so run() cannot fire later.
			handler.removeCallbacks(this);
			// After a failed connection there is nothing to remove or disconnect.
			if (client.isConnected()) {
				client.removeLocationUpdates(this);
				client.disconnect();
			}
			// Called last, after cleanup, so a listener that asks again starts from a released
			// client.
			listener.onLocationChanged(location);
		}
	}
}
