package nl.bririvel.events;

/**
 * Posted with no data; listeners re-read meals from the database.
 */
public class EventDataUpdatedMyMeals {
	// empty event to update my meals list, signals that meals have been loaded into database
}
