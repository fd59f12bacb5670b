// Stand-in for the Google Play services location client (reads and follows the device's LocationManager)
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the location calls from Android's LocationManager rather than the fused provider; a
 * connection cannot fail here, so failedListener is never called, unlike Google Play services.
 */
public class LocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER};

    private final LocationManager mManager;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean mConnected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCallbacks = callbacks;
    }

    /** Connected at once; onConnected follows on the main thread, as with the real service. */
    public void connect() {
        mConnected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mConnected)
                    mCallbacks.onConnected(null);
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        for (android.location.LocationListener l : mListeners.values())
            mManager.removeUpdates(l);
        mListeners.clear();
        mConnected = false;
    }

    /** The last known fix of the first enabled provider that has one (GPS, network, passive), or null. */
    public Location getLastLocation() {
        for (String p : PROVIDERS) {
            Location l = mManager.isProviderEnabled(p) ? mManager.getLastKnownLocation(p) : null;
            if (l != null)
                return l;
        }
        return null;
    }

    /** Follows the enabled GPS and network providers until request's number of updates came in. */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        final int[] left = {request.getNumUpdates()};
        android.location.LocationListener l = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (left[0] <= 0)
                    return;
                if (--left[0] == 0)
                    removeLocationUpdates(listener);
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        mListeners.put(listener, l);
        // Only GPS and network are followed, and the request's priority is ignored, where the real
        // client lets priority choose the fused sources.
        for (int i = 0; i < 2; i++)
            if (mManager.isProviderEnabled(PROVIDERS[i]))
                mManager.requestLocationUpdates(PROVIDERS[i], request.getInterval(), 0, l, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener l = mListeners.remove(listener);
        if (l != null)
            mManager.removeUpdates(l);
    }
}
