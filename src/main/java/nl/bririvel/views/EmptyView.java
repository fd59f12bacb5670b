/*
 * Placeholder panel with a head line and an optional sub line, hidden until shown. After XML
 * inflation it looks up its two text children and hides itself. setText fills them, and the fade
 * methods switch the panel's visibility.
 */
package nl.bririvel.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.bririvel.R;

public class EmptyView extends LinearLayout {

	TextView headText, subText;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public EmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EmptyView(Context context) {
		super(context);
	}

	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void init() {
		// The children exist only after inflation, so this runs from onFinishInflate; calling
		// setText before then would reach null fields.
		headText = (TextView) findViewById(R.id.headText);
		subText = (TextView) findViewById(R.id.subText);

		setVisibility(View.GONE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	public void setText(String head, String sub) {
		// A null or empty sub text hides the second line instead of showing an empty one.
		if (TextUtils.isEmpty(sub)) {
			subText.setVisibility(View.GONE);
		} else {
			subText.setVisibility(View.VISIBLE);
			subText.setText(sub);
		}

		headText.setText(head);
	}

	/**
	 * Only sets visibility; no animation runs here.
	 */
	public void fadeInFromCenter() {

		setVisibility(View.VISIBLE);
	}

	public void fadeOutUp() {

		setVisibility(View.GONE);
	}

	public void fadeOutDown() {
		setVisibility(View.GONE);
	}
}
