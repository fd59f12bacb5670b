/*
 * Event wrapping an Android Location given at construction, returned unchanged by getLocation.
 */
package nl.bririvel.events;

import android.location.Location;

public class EventLocationChanged {

	Location mLocation;

	public EventLocationChanged(Location location) {
		mLocation = location;
	}

	public Location getLocation() {
		return mLocation;
	}

}
