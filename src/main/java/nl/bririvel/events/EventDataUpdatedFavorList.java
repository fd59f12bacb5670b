/*
 * Event object carrying a FavorList; FragFavors reacts to it by re-reading favors from its table.
 */
package nl.bririvel.events;

import nl.bririvel.backend.models.FavorList;

public class EventDataUpdatedFavorList {

	FavorList favorList;

	public EventDataUpdatedFavorList(FavorList favorList) {
		this.favorList = favorList;
	}

	public FavorList getFavorList() {
		return favorList;
	}

}
