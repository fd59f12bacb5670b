/*
 * Immutable event carrying one DBUser, set once and returned by getCook.
 */
package nl.bririvel.events;

import nl.bririvel.database.models.DBUser;

public class EventUserInfoUpdated {

	private final DBUser cook;

	public EventUserInfoUpdated(DBUser cook) {
		this.cook = cook;
	}

	public DBUser getCook() {
		return cook;
	}
}
