package nl.bririvel.events;

import nl.bririvel.backend.ApiCall;

/**
 * Event for triggering a refresh of data for the given call and optional id.
 */
public class EventRefreshRequest {

	private final ApiCall mCall;
	/**
	 * Stays 0 when the single-argument constructor is used; handlers should treat it as no id.
	 */
	private long mId;

	public EventRefreshRequest(ApiCall call) {
		mCall = call;
	}

	/**
	 * Use this form when the refresh targets one entity, such as a user's favors.
	 */
	public EventRefreshRequest(ApiCall call, long id) {
		mCall = call;
		mId = id;
	}

	public ApiCall getCall() {
		return mCall;
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

}
