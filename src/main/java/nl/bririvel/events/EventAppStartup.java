package nl.bririvel.events;

/**
 * Posted with no payload; listeners only react to its arrival.
 */
public class EventAppStartup {
	// empty event to fire when everything has been initialized
}
