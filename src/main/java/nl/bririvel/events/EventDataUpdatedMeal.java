/*
 * Immutable event carrying only a meal id, fixed at construction.
 */
package nl.bririvel.events;

public class EventDataUpdatedMeal {

	private final int mMealId;

	public EventDataUpdatedMeal(int mealId) {
		mMealId = mealId;
	}

	public int getMealId() {
		return mMealId;
	}

}
