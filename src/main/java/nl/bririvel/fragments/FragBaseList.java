/*
 * Abstract list fragment that provides paged scrolling and loading indicators to subclasses. After
 * views are injected, a scroll listener checks how near the end of the list the user is; when
 * fewer than LAST_VISIBLE_BEFORE_LOAD rows remain, no load is running and another page exists, it
 * increments currentPage and calls the subclass's onLoadMore. The show and hide helpers use the
 * full-screen empty view on page 0 and the bottom indicator on later pages, so currentPage must
 * already be updated when they are called. The view helpers run on the UI thread.
 */
package nl.bririvel.fragments;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import nl.bririvel.MyPrefs_;
import nl.bririvel.R;
import nl.bririvel.utils.Utils;
import nl.bririvel.views.EmptyView;
import nl.bririvel.views.EmptyViewBottom;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.frag_list)
public abstract class FragBaseList extends SherlockFragment {

	// Loading views
	@ViewById
	protected EmptyView emptyView;
	@ViewById
	protected ListView listView;
	@ViewById
	protected EmptyViewBottom emptyViewBottom;

	@Pref
	MyPrefs_ mPrefs;

	@Bean
	Utils mUtils;

	// Pagination stuff
	protected static final int LAST_VISIBLE_BEFORE_LOAD = 3;
	// boolean indicating onResume that eventbus is registered, this also indicates that you're on screen
	boolean registeredEventbus = false;

	// internal flag indicating fetching from cloud
	boolean loading = false;

	// page keeping track of pagination
	int currentPage = 0;

	// max page to be synced
	int maxPage = 1;

	@AfterViews
	void afterViews() {
		listView.setDivider(null);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				int lastItemVisible = firstVisibleItem + visibleItemCount;

				// Example: with 20 rows, the first visible at 15 and 3 visible, the last is 18,
				// which is more than 17, so page 1 loads if maxPage is at least 2; with the
				// default maxPage of 1, no further page is ever requested.
				if (lastItemVisible > (totalItemCount - LAST_VISIBLE_BEFORE_LOAD) && (currentPage < maxPage - 1)
						&& !loading) {
					currentPage++;
					onLoadMore();
				}
			}
		});
	}

	@UiThread
	void showLoading() {
		if (currentPage == 0) {
			emptyView.fadeInFromCenter();
		} else {
			emptyViewBottom.fadeInFromBottom();
		}
	}

	@UiThread
	void hideLoading() {
		if (currentPage == 0) {
			emptyView.fadeOutUp();
		} else {
			emptyViewBottom.fadeOutDown();
		}
	}

	@UiThread
	void setLoadingMessage(String msg) {
		emptyView.setText(msg, null);
		emptyViewBottom.setText(msg);
	}

	@UiThread
	void setLoadingMessage(String msg, String subtitle) {
		emptyView.setText(msg, subtitle);
		emptyViewBottom.setText(msg);
	}

	@UiThread
	void setOnLoadingClick(View.OnClickListener listener) {
		emptyView.setOnClickListener(listener);
	}

	abstract void onLoadMore();

}
