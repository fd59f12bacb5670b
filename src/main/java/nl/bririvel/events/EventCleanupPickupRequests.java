package nl.bririvel.events;

/**
 * Signals that all pickup requests in DB that are not the user's should be cleaned up.
 */
public class EventCleanupPickupRequests {}
