package nl.bririvel.events;

public class EventUserLoggedOut {

	// empty event for when user logs out

}
