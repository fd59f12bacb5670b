/*
 * Shows one user's favors, read from the local ActiveAndroid table. On view setup it resolves the
 * user id and shows the loading view. A logged-out user gets a prompt to log in; otherwise cached
 * rows are rendered and a refresh request for that user is posted. While resumed it is registered
 * on the EventBus, so each EventDataUpdatedFavorList re-queries the table and either fills the
 * list or shows the empty message.
 */
package nl.bririvel.fragments;

import android.view.View;

import com.activeandroid.query.Select;

import de.greenrobot.event.EventBus;

import java.util.List;

import nl.bririvel.R;
import nl.bririvel.adapters.AdapterFavors;
import nl.bririvel.backend.ApiCall;
import nl.bririvel.database.models.DBFavor;
import nl.bririvel.events.EventDataUpdatedFavorList;
import nl.bririvel.events.EventRefreshRequest;
import nl.bririvel.utils.Dialogs;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

/**
 * List of favors
 * 
 */
@EFragment(R.layout.frag_list)
public class FragFavors extends FragBaseList {

	AdapterFavors adapter;

	long userId;

	@AfterViews
	void init() {
		mUtils.checkNetworkConnection();
		
		if (getActivity().getIntent().getExtras() != null) {
			// An intent extra overrides the stored user id, so another user's favors can be shown;
			// the stored id is the fallback.
			userId = getActivity().getIntent().getExtras().getLong("userId", mPrefs.userId().get());
		} else {
			userId = mPrefs.userId().get();
		}

		showLoading();

		if (!mPrefs.loggedIn().get()) {
			setLoadingMessage(getString(R.string.je_bent_niet_ingelogd), getString(R.string.klik_hier_om_in_te_loggen));
			setOnLoadingClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Dialogs.Inloggen(getActivity()).show();
				}
			});
		} else {
			// load items from db
			setLoadingMessage(getString(R.string.bedankjes_laden_));
			loadFavors();
			EventBus.getDefault().post(new EventRefreshRequest(ApiCall.COOK_FAVORS, userId));
		}

	}

	private void loadFavors() {
		List<DBFavor> favors = getFavors();

		if (favors != null && favors.size() > 0) {
			hideLoading();
			adapter = new AdapterFavors(getActivity(), favors, true);
			listView.setAdapter(adapter);
		}
	}

	public void onEvent(EventDataUpdatedFavorList event) {

		List<DBFavor> favors = getFavors();

		// Requeries the table instead of using the event's payload; the adapter is only replaced
		// when rows exist.
		if (favors == null || favors.size() == 0) {
			setLoadingMessage(getString(R.string.je_hebt_geen_bedankjes));
		} else {
			loadFavors();
		}

	}

	private List<DBFavor> getFavors() {
		return new Select().from(DBFavor.class).where("userId = ?", userId).execute();
	}

	@Override
	void onLoadMore() {
		// No pagination needed
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
}
