/*
 * A drawer menu row whose label, background and click target come from an ActDrawer.ROWTAGS value,
 * with an optional count badge and separator. Every init overload ends in the three-argument form,
 * which stores the tag on the view. setActive later reads that tag back to switch between its
 * normal and pressed backgrounds. The child fields are assigned by DrawerIconRow_ after inflation,
 * so init must not run before that.
 */
package nl.bririvel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.bririvel.R;
import nl.bririvel.activities.ActDrawer;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.drawer_listrow)
public class DrawerIconRow extends LinearLayout {

	@ViewById
	View content;
	@ViewById
	TextView counter;
	@ViewById
	TextView text;
	@ViewById
	View seperator;

	int count = 0;

	public DrawerIconRow(Context context) {
		super(context);
	}

	public DrawerIconRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(OnClickListener c, ActDrawer.ROWTAGS tag, int count) {
		text.setText(tag.getTitle());
		content.setBackgroundResource(tag.getBgNormal());
		setOnClickListener(c);
		setTag(tag);
		setCount(count);
	}

	public void init(OnClickListener c, ActDrawer.ROWTAGS tag) {
		init(c, tag, 0);
	}

	public void init(OnClickListener c, ActDrawer.ROWTAGS tag, int count, boolean showSeperator) {
		init(c, tag, count);

		if (!showSeperator) {
			seperator.setVisibility(View.GONE);
		} else {
			seperator.setVisibility(View.VISIBLE);
		}
	}

	public void init(OnClickListener c, ActDrawer.ROWTAGS tag, boolean showSeperator) {
		init(c, tag, 0, showSeperator);
	}

	/**
	 * A count of zero or below hides the badge; 5 shows "5".
	 */
	public void setCount(int count) {
		this.count = count;
		if (count > 0) {
			counter.setText(String.format("%d", count));
			counter.setVisibility(View.VISIBLE);
		} else {
			counter.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs an earlier init call, because the cast reads the ROWTAGS stored by setTag; the active
	 * row also disables its text and counter.
	 */
	public void setActive(boolean active) {
		ActDrawer.ROWTAGS tag = (ActDrawer.ROWTAGS) getTag();

		content.setBackgroundResource(active ? tag.getBgPressed() : tag.getBgNormal());
		text.setEnabled(!active);
		counter.setEnabled(!active);
	}
}
