/*
 * Bottom text view that starts hidden and is shown or hidden by its two methods.
 */
package nl.bririvel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class EmptyViewBottom extends TextView {

	int hSmall;

	public EmptyViewBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		final float dp = getContext().getResources().getDisplayMetrics().density;

		setVisibility(View.GONE);
		// 32 dp converted to pixels: with a density of 2.0 this is 64.
		hSmall = (int) (32 * dp);
	}

	public void fadeOutDown() {
		setVisibility(View.GONE);
	}

	public void fadeInFromBottom() {
		setVisibility(View.VISIBLE);
	}
}
