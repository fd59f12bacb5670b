/*
 * Event wrapping a User set in the constructor, read via getUser.
 */
package nl.bririvel.events;

import nl.bririvel.backend.models.User;

public class EventDataUpdatedUser {
	private User mUser;

	public EventDataUpdatedUser(User user) {
		mUser = user;
	}

	public User getUser() {
		return mUser;
	}
}
