/*
 * Shows one of the user's meals as a list row. bind fills the title, description, type label and
 * image from a DBMeal and keeps it in mMeal. addPickupTimes then queries the DBPickupTime rows for
 * that meal's id and inflates one child per row into the wrapper container. bind must therefore
 * run before addPickupTimes, because the query reads mMeal. Each pickup child shows portions and
 * date text only while portions remain, and a sold-out label otherwise; hidePickupTimes only
 * collapses the container.
 */
package nl.bririvel.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import nl.bririvel.MyConstants;
import nl.bririvel.R;
import nl.bririvel.database.models.DBMeal;
import nl.bririvel.database.models.DBPickupTime;
import nl.bririvel.utils.Utils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.row_mymeal)
public class RowMyMealView extends LinearLayout {

	@Bean
	Utils mUtils;

	@ViewById
	TextView title;

	@ViewById
	Spinner spinner;
	
	@ViewById
	TextView mealType;

	@ViewById
	TextView description;

	@ViewById
	ImageView image;
	
	/**
	 * Holds the last non-null meal passed to bind; addPickupTimes reads its meal id.
	 */
	DBMeal mMeal;

	public RowMyMealView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RowMyMealView(Context context) {
		super(context);

	}

	/**
	 * A null meal leaves both the row and mMeal untouched. The image is reset to the placeholder
	 * first, so a reused row never shows the previous picture while loading. The full image is
	 * preferred over the thumbnail, and when neither exists any pending load on the view is
	 * cancelled so a late result cannot replace the placeholder.
	 */
	public void bind(DBMeal meal) {
		if(meal != null) {
			mMeal = meal;
			title.setText(Utils.ucFirst(meal.getTitle()));
			description.setText(meal.getDescription());
			image.setImageResource(R.drawable.placeholder_meal_big);
			if(!TextUtils.isEmpty(meal.getImage()))
				Picasso.with(getContext()).load(meal.getImage()).into(image);
			else if (!TextUtils.isEmpty(meal.getThumbnail()))
				Picasso.with(getContext()).load(meal.getThumbnail()).into(image);
			else
				Picasso.with(getContext()).cancelRequest(image);

			// When the type is empty the label is cleared, so a reused row does not keep the
			// previous meal's type text.
			if (!TextUtils.isEmpty(meal.getType()))
				mealType.setText(String.format(getContext().getString(R.string.type_), meal.getType()));
			else
				mealType.setText("");

		}
	}

	/**
	 * Clearing the wrapper first keeps repeated calls from stacking duplicate children. When the
	 * query returns nothing, for example for a meal without pickup times, the whole wrapper is
	 * hidden instead.
	 */
	public void addPickupTimes() {

		ViewGroup wrapper = (ViewGroup) this.findViewById(R.id.wrapper);
		wrapper.removeAllViews();

		List<DBPickupTime> pickupTimes =  new Select().from(DBPickupTime.class).where("mealId = ?", mMeal.getMealId()).execute();

		if(pickupTimes != null && pickupTimes.size() != 0) {
			wrapper.setVisibility(View.VISIBLE);
			for (DBPickupTime pickupTime : pickupTimes) {
				// Inflating with the wrapper as parent but attachToRoot false gives the child the
				// wrapper's layout params; the child is added explicitly after it has been bound.
				ViewGroup v = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.row_pickuptime, wrapper, false);
				bindPickupTime(v, pickupTime);
				wrapper.addView(v);
			}
		} else {
			wrapper.setVisibility(View.GONE);
		}
	}

	private void bindPickupTime(ViewGroup v, DBPickupTime time) {

		TextView labelPortions = (TextView) v.findViewById(R.id.labelPortions);
		TextView labelDate = (TextView) v.findViewById(R.id.labelDate);
		TextView labelDeadline = (TextView) v.findViewById(R.id.labelDeadline);
		TextView labelPrice = (TextView) v.findViewById(R.id.labelPrice);

		// Records whether date text was written, so that the sold-out label is used only as a
		// fallback.
		boolean dateSet = false;

		// Portions
		if(time.getPortionsAvailable() > 0) {
			labelPortions.setVisibility(View.VISIBLE);
			// Shows available over total, e.g. 3 available of 10 renders as 3/10.
			labelPortions.setText(String.format("%s/%s", time.getPortionsAvailable(), time.getPortionsTotal()));
		} else {
			labelPortions.setVisibility(View.GONE);
		}

		// Text
		try {
			// All three timestamps must parse; if any one fails, the catch hides both date labels
			// and dateSet stays false.
			Date untill = MyConstants.INCOMMING_DATE_FORMATTER.parse(time.getRequestUntil());
			Date start = MyConstants.INCOMMING_DATE_FORMATTER.parse(time.getStartTime());
			Date stop = MyConstants.INCOMMING_DATE_FORMATTER.parse(time.getEndTime());

			if(time.getPortionsAvailable() > 0) {
				String text = mUtils.getPickupTime(start, stop);
				String until = mUtils.getUntilTime(untill);
				labelDate.setVisibility(View.VISIBLE);
				labelDeadline.setVisibility(View.VISIBLE);
				labelDate.setText(text);
				labelDeadline.setText(until);
				dateSet = true;
			} else {
				labelDate.setVisibility(View.GONE);
				labelDeadline.setVisibility(View.GONE);
			}


		} catch (ParseException e) {
			labelDate.setVisibility(View.GONE);
			labelDeadline.setVisibility(View.GONE);
		}


		// If there's no text set and there's no items, set sold out
		if (!dateSet && time != null && time.getPortionsAvailable() == 0 && time.getId() != 0) {
			labelDate.setVisibility(View.VISIBLE);
			labelDate.setText(getContext().getString(R.string.uitverkocht_));
		}

		// Whatever the branches above chose, the deadline label and the price label both end up
		// hidden.
		labelDeadline.setVisibility(View.GONE);

		// Price
		labelPrice.setVisibility(View.GONE);

	}

	/**
	 * Hides the container but keeps its children; addPickupTimes rebuilds them and makes the
	 * container visible again.
	 */
	public void hidePickupTimes() {
		ViewGroup wrapper = (ViewGroup) this.findViewById(R.id.wrapper);
		wrapper.setVisibility(View.GONE);
	}

}
