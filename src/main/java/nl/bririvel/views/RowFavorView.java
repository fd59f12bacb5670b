/*
 * List row showing one DBFavor: the author's name, a date, the comment and an avatar. bind fills
 * the children bound by RowFavorView_ and can add the meal name to the date line. formatDate
 * rewrites the stored date string into the display format.
 */
package nl.bririvel.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.Date;

import nl.bririvel.MyConstants;
import nl.bririvel.R;
import nl.bririvel.database.models.DBFavor;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.row_favor)
public class RowFavorView extends LinearLayout {

	@ViewById
	TextView description, username, date;
	@ViewById
	ImageView userAvatar;

	public RowFavorView(Context context) {
		super(context);
	}

	public RowFavorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bind(DBFavor f, boolean showMeal) {
		// A null favor leaves the row as it was.
		if (f != null) {

			username.setText(f.getName());
			if (showMeal) {
				// The favor_op__over format receives the formatted date first and then the meal
				// name.
				date.setText(String.format(getContext().getString(R.string.favor_op__over), formatDate(f.getDate()),
						f.getMealName()));

			} else {
				date.setText(formatDate(f.getDate()));
			}

			description.setText(f.getComment());

			// Without an avatar URL the placeholder image replaces whatever the avatar showed
			// before.
			if (!TextUtils.isEmpty(f.getAvatar()) && userAvatar != null) {
				Picasso.with(getContext()).load(f.getAvatar()).into(userAvatar);
			} else {
				userAvatar.setImageResource(R.drawable.placeholder_person);
			}

		}
	}

	private String formatDate(String date) {
		// Parses with SHORT_DATE_FORMATTER and reformats with NICE_DATE_FORMATTER; if parsing
		// fails, the input string is returned unchanged.
		try {
			Date d = MyConstants.SHORT_DATE_FORMATTER.parse(date);
			return MyConstants.NICE_DATE_FORMATTER.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}
}
