package nl.bririvel.events;

/**
 * No payload; subscribers re-read pickup requests from storage.
 */
public class EventDataUpdatedPickupRequestList {
	// Empty event
	// signals that the list has been updated
}
