/*
 * Drawer header showing a user's avatar, name and an optional subtitle. DrawerUser_ binds its
 * child fields from children already inside the view, and each setter writes straight to one of
 * them.
 */
package nl.bririvel.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import nl.bririvel.R;

import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.ViewById;

@EView
public class DrawerUser extends LinearLayout {

	@ViewById
	TextView username, subtitle;
	@ViewById
	ImageView avatar;

	public DrawerUser(Context context) {
		super(context);
	}

	public DrawerUser(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAvatar(String url) {
		// A null or empty URL shows the placeholder image; otherwise Picasso loads the URL into
		// the avatar.
		if (TextUtils.isEmpty(url)) {
			avatar.setImageResource(R.drawable.placeholder_person);
		} else {
			Picasso.with(getContext()).load(url).into(avatar);
		}
	}

	public void setUsername(String name) {
		username.setText(name);
	}

	public void setSubtitle(String s) {
		// Made visible on each call, because hideSubtitle may have set it GONE.
		subtitle.setVisibility(View.VISIBLE);
		subtitle.setText(s);
	}

	public void hideSubtitle() {
		subtitle.setVisibility(View.GONE);
	}
}
