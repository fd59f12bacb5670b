package nl.bririvel.events;

/** Fired when a pickup request has been created which can change favor/MaxMeals numbers, so those should be re-loaded */
public class EventMealPickupSuccess {}
