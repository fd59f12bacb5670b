/*
 * List row that renders one Meal. It shows the title, image, town with distance, price, cook,
 * portion count, pickup window with request deadline, a sold-out or on-request label, and
 * optionally the description and request text. The views, preferences and utils come from
 * RowMealView_. A row may be rebound to another meal, so bind sets both the shown and the hidden
 * state for every optional child it touches.
 */
package nl.bririvel.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import nl.bririvel.MyConstants;
import nl.bririvel.MyPrefs_;
import nl.bririvel.R;
import nl.bririvel.backend.models.Meal;
import nl.bririvel.utils.Utils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EViewGroup(R.layout.row_meal)
public class RowMealView extends LinearLayout {

	@ViewById
	TextView title, location, labelPrice, labelDate, labelDeadline, labelCook, labelPortions, description;
	@ViewById
	ImageView image, requestImage;
	@ViewById(R.id.extraRequestInfo)
	TextView requestText;
	@Bean
	Utils mUtils;
	@Pref
	MyPrefs_ mPrefs;

	@ViewById
	View overlay, seperator;

	/**
	 * Always two decimals in the device locale: 4.5 becomes "4.50", or "4,50" where the comma is
	 * the decimal sign.
	 */
	NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());

	public RowMealView(Context context) {
		super(context);

		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
	}

	public RowMealView(Context context, AttributeSet attrs) {
		super(context, attrs);

		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
	}

	public void bind(final Meal meal, final boolean showDescription) {
		bind(meal, showDescription, true);
	}

	public void bind(final Meal meal, final boolean showDescription, boolean showCook) {
		// A null meal leaves the row showing what it showed before.
		if (meal != null) {
			title.setText(Utils.ucFirst(meal.getTitle()));

			boolean dateOk = false;
			boolean showRequest = false;

			// Clears the previous meal's picture and resets the scale type, which the placeholder
			// branch may have changed. The full image is used before the thumbnail.
			image.setImageBitmap(null);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);

			if (!TextUtils.isEmpty(meal.getImage())) {
				Picasso.with(getContext()).load(meal.getImage()).fit().centerCrop().into(image);
			} else if (!TextUtils.isEmpty(meal.getThumbnail())) {
				Picasso.with(getContext()).load(meal.getThumbnail()).fit().centerCrop().into(image);
			} else {
				// A load still pending for the row's earlier meal would overwrite the placeholder.
				Picasso.with(getContext()).cancelRequest(image);
				image.setImageResource(R.drawable.placeholder_meal_big);
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}

			int res = R.string.plaatsnaam_xx_km;
			float distance = meal.getDistance();

			// Only the stored value "mi" switches to the miles string; any other or missing value
			// keeps kilometres. For example, 10 km becomes 6.21371 mi.
			if(!TextUtils.isEmpty(mPrefs.distanceMetric().getOr(""))){
				String metric = mPrefs.distanceMetric().get();
				if(metric.equals("mi")){
					res = R.string.plaatsnaam_xx_m;
					distance = (float) (meal.getDistance() * 0.621371);
					Log.i("RowMealView", String.format("%s %s", meal.getDistance(), distance));
				}
			}

			// An all-caps place name is lowercased and passed through Utils.ucFirst; other names
			// are shown as given.
			if (meal.getPlace().equals(meal.getPlace().toUpperCase())) {
				location.setText(String.format(getContext().getString(res), Utils.ucFirst(meal.getPlace()
						.toLowerCase()), distance));
			} else {
				location.setText(String.format(getContext().getString(res), meal.getPlace(), distance));
			}

			// A price of exactly zero hides the label. Otherwise the label shows the currency
			// symbol, a space, then the two-decimal amount.
			if (meal.getPrice() != 0) {
				labelPrice.setVisibility(View.VISIBLE);
				labelPrice.setText(String.format("%s %s", mUtils.getCurrencySymbol(), nf.format(meal.getPrice())));
			} else {
				labelPrice.setVisibility(View.GONE);
			}

			if (showCook && meal.getUser() != null && !TextUtils.isEmpty(meal.getUser().getProfileName())) {
				labelCook.setVisibility(View.VISIBLE);
				labelCook.setText(meal.getUser().getProfileName());
			} else {
				labelCook.setVisibility(View.GONE);
			}

			// show portionsleft

			if (meal.getPickuptime() != null) {
				// Shows "available/total", for example "3/8"; hidden when no portions are left.
				if (meal.getPickuptime().getPortionsAvailable() > 0) {
					labelPortions.setVisibility(View.VISIBLE);
					labelPortions.setText(String.format("%s/%s", meal.getPickuptime().getPortionsAvailable(),
							meal.getPickuptime().getPortionsTotal()));
				} else {
					labelPortions.setVisibility(View.GONE);
				}

				// date and deadline
				try {
					// If any of the three strings fails to parse, the catch hides both date labels
					// and dateOk stays false.
					Date reqUntil = MyConstants.INCOMMING_DATE_FORMATTER.parse(meal.getPickuptime().getRequestUntil());
					Date pickupStart = MyConstants.INCOMMING_DATE_FORMATTER.parse(meal.getPickuptime().getStartTime());
					Date pickupEnd = MyConstants.INCOMMING_DATE_FORMATTER.parse(meal.getPickuptime().getEndTime());

					// Only meals with portions left get the pickup window and deadline, and only
					// they set dateOk.
					if (meal.getPickuptime().getPortionsAvailable() > 0) {
						dateOk = true;
						String pickupTime = mUtils.getPickupTime(pickupStart, pickupEnd);
						String requestUntil = mUtils.getUntilTime(reqUntil);

						labelDate.setVisibility(View.VISIBLE);
						labelDeadline.setVisibility(View.VISIBLE);

						labelDate.setText(pickupTime);
						labelDeadline.setText(requestUntil);
					} else {
						labelDate.setVisibility(View.GONE);
						labelDeadline.setVisibility(View.GONE);
					}

				} catch (ParseException e) {
					// no date, dont show deadline

					dateOk = false;
					labelDate.setVisibility(View.GONE);
					labelDeadline.setVisibility(View.GONE);
				}

			} else {
				// no pickuptime, hide
				labelDate.setVisibility(View.GONE);
				labelDeadline.setVisibility(View.GONE);
				labelPortions.setVisibility(View.GONE);
			}

			if (!dateOk) {
				// Every path that leaves dateOk false has already hidden labelDate, so these
				// branches only bring it back. Sold out needs a pickup time with a non-zero id and
				// exactly zero portions. Otherwise a request value of 1 shows the on-request label
				// and, later, the request icon.
				if (meal.getPickuptime() != null && meal.getPickuptime().getPortionsAvailable() == 0 && meal.getPickuptime().getId() != 0) {
					labelDate.setVisibility(View.VISIBLE);
					labelDate.setText(getContext().getString(R.string.uitverkocht_));
				} 
				else if (meal.getRequest() == 1) {
					showRequest = true;
					
					labelDate.setVisibility(View.VISIBLE);
					labelDate.setText(getContext().getString(R.string.op_verzoek));
				}
			}

			if (showDescription) {
				description.setVisibility(View.VISIBLE);
				description.setText(meal.getDescription());
				seperator.setVisibility(View.VISIBLE);
				
				
				// Hidden again for a meal without request text, so a recycled row does not keep an
				// earlier meal's text.
				if(meal.getRequestText() != null && !TextUtils.isEmpty(meal.getRequestText())){
					// The op_verzoek_ text, a space, then the meal's own request text.
					requestText.setText(getContext().getText(R.string.op_verzoek_)+" "+meal.getRequestText());	
					requestText.setVisibility(View.VISIBLE);
				} else {
					requestText.setVisibility(View.GONE);
				}
			}
			else{
				// The request text is hidden along with the description, so it appears only when
				// showDescription is true.
				description.setVisibility(View.GONE);
				seperator.setVisibility(View.GONE);
				requestText.setVisibility(View.GONE);
			}
			
				


			// The icon appears only in the on-request case chosen above.
			if (showRequest) {
				requestImage.setVisibility(View.VISIBLE);
			} else {
				requestImage.setVisibility(View.GONE);
			}
			

		}
	}
}
