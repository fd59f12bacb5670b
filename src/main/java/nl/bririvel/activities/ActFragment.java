/*
 * Hosts one detail fragment chosen by the fragmentId extra and passes all intent extras on as its
 * arguments. An unknown or missing id finishes the activity at once. Home closes it without a
 * transition animation.
 */
package nl.bririvel.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import nl.bririvel.R;
import nl.bririvel.fragments.FragMealAddEdit_;
import nl.bririvel.fragments.FragMealOffer_;
import nl.bririvel.fragments.FragMeal_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;

/**
 * Activity that hosts a single fragment, chosen by the fragmentId extra
 */

@EActivity(R.layout.act_fragment)
public class ActFragment extends ActBaseFacebook {

	/**
	 * Holds a view id such as R.id.frag_meal. A missing extra gives 0, which matches no case.
	 */
	@Extra
	int fragmentId;

	@AfterViews
	void afterViews() {

		Fragment f = null;

		// Add supported Fragment IDs here
		switch (fragmentId) {
			case R.id.frag_meal:
				f = new FragMeal_();
				break;
			case R.id.frag_meal_offer:
				f = new FragMealOffer_();
				break;
			case R.id.frag_mealaddedit:
				f = new FragMealAddEdit_();
				break;
		}

		// If no supported fragment, finish activity
		if (f == null) {
			// Zero animations make the close invisible to the user.
			finish();
			overridePendingTransition(0, 0);
		} else {
			// Pass along extras
			f.setArguments(getIntent().getExtras());

			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The fragment is added into the placeholder rather than replacing an existing one.
			ft.add(R.id.fragmentPlaceholder, f);
			ft.commit();
		}
	}

	@OptionsItem(android.R.id.home)
	void onLogoClick() {
		finish();
		overridePendingTransition(0, 0);
	}
}
