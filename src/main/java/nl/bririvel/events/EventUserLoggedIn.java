package nl.bririvel.events;

public class EventUserLoggedIn {
	// empty event to refresh meal list, when user has logged in
}
