/*
 * Event carrying a filter string in a public, mutable field.
 */
package nl.bririvel.events;

public class EventRefreshMealsCook {

	public String filter;

	public EventRefreshMealsCook(String filter) {
		this.filter = filter;
	}

}
