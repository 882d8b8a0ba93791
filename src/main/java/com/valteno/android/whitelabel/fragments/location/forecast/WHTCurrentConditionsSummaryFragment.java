/*
 * Displays the current weather conditions of a location, filling whichever text and image views
 * the inflated layout provides. onCreateView looks up the views and loads fade animations.
 * bindConditions then fills the views from the location's forecast feed, once when the activity is
 * created and again on each updateView while the fragment is active. On phones, a layout with a
 * second panel switches between the two panels on tap by fading one out and the other in, and
 * summaryShown tracks which one is visible. For the current location, the temperature is also
 * saved to preferences.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTCurrentConditions;
import com.valteno.android.location.feeds.location.WDTMegaFeed;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.helpers.WHTLocationHelper;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

/**
 * Shows current conditions.
 */
public class WHTCurrentConditionsSummaryFragment extends Fragment {

	public static final String TAG = "currentConditionsSummary";

	private TextView feelsLikeText;
	private TextView tempText;
	private TextView wxText;
	private ImageView wxIconView;
	private TextView sunriseText;
	private TextView sunsetText;
	private TextView locationNameView;
	private TextView lastUpdatedText;
	private TextView humidityText;
	private TextView dewPointText;
	private TextView pressureText;
	private TextView windText;
	private ImageView pressureTrendView;
	private WDTLocation location;
	private View view1;
	private View view2;
	private View headerView;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	/**
	 * True while view1 is the visible panel; every tap flips it.
	 */
	private boolean summaryShown = true;
	/**
	 * Read only in onCreateView, so setWeatherViewType must be called before the view is created
	 * to take effect.
	 */
	private boolean summaryView = false; // When false, the header view is hidden

	public void setWeatherViewType(boolean inSummaryView) {
		this.summaryView = inSummaryView;
	}

	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {

		View view = inInflater.inflate(R.layout.fragment_currentcondition_summary, inContainer, false);
		feelsLikeText = (TextView) view.findViewById(R.id.currentConditionFeelsLike);
		tempText = (TextView) view.findViewById(R.id.currentConditionTemp);
		wxText = (TextView) view.findViewById(R.id.currentConditionWxText);
		wxIconView = (ImageView) view.findViewById(R.id.currentConditionWxImageView);
		humidityText = (TextView) view.findViewById(R.id.humidityTextView);
		dewPointText = (TextView) view.findViewById(R.id.dewPointTextView);
		pressureText = (TextView) view.findViewById(R.id.pressureTextView);
		windText = (TextView) view.findViewById(R.id.windTextView);
		pressureTrendView = (ImageView) view.findViewById(R.id.pressureTrendImage);
		sunriseText = (TextView) view.findViewById(R.id.sunrise);
		sunsetText = (TextView) view.findViewById(R.id.sunset);
		lastUpdatedText = (TextView) view.findViewById(R.id.last_updated);
		locationNameView = (TextView) view.findViewById(R.id.locationName);
		view1 = view.findViewById(R.id.currentCondView1);
		view2 = view.findViewById(R.id.currentCondView2);
		headerView = view.findViewById(R.id.currentConditionHeaderView);
		fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_image);
		// Fill-after keeps each view at the animation's end state, which is how a faded-out panel
		// stays hidden.
		fadeInAnimation.setFillAfter(true);
		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_image);
		fadeOutAnimation.setFillAfter(true);
		// Only when the layout has a second view
		if (view2 != null) {

			// On phones, tapping flips between the two views
			if (WDTDeviceUtils.isPhone()) {
				// Starts the second panel faded out, so the first panel shows until the first tap.
				view2.startAnimation(fadeOutAnimation);
				view.setOnClickListener(flipClickListener);
			}
			// Otherwise just display the second view.
			else {
				view2.setVisibility(View.VISIBLE);
			}
		}
		//  Hide the header when not shown as summary view
		if (!summaryView && headerView != null) {
			headerView.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle inSavedInstanceState) {
		super.onActivityCreated(inSavedInstanceState);
		// Binds whatever location an earlier updateView stored; with none stored, nothing is
		// shown.
		bindConditions();
	}

	/**
	 * Listener for flip square view click event
	 */
	private View.OnClickListener flipClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (summaryShown) {
				view1.startAnimation(fadeOutAnimation);
				view2.startAnimation(fadeInAnimation);
			} else {
				view1.startAnimation(fadeInAnimation);
				view2.startAnimation(fadeOutAnimation);
			}
			summaryShown = !summaryShown;

		}
	};

	/**
	 * Update view based on new currents.
	 */
	public void updateView(WDTLocation inLocation) {

		location = inLocation;

		if (location != null && location.getForecastFeed() != null) {

			// When the fragment is not active, only the location is stored, and onActivityCreated
			// binds it later.
			if (WHTFragmentHelper.isActive(this)) {
				bindConditions();
			}
		}
	}

	private void bindConditions() {
		if (location != null && location.getForecastFeed() != null) {
			WDTCurrentConditions cond = location.getForecastFeed().getCurrentConditions();

			if (cond != null) {
				// Each view is null-checked because findViewById returns null for any id the
				// inflated layout lacks.
				if (feelsLikeText != null) {

					feelsLikeText.setText(String.format("Feels Like %s", cond.localizedApparentTemperature()));
				}

				Number tempNum = cond.tempF();

				// Only set temp for current location
				if (location.isCurrentLocation()) {
					// The Fahrenheit value is truncated to an int, for example 72.6 is stored as
					// 72.
					WHTPrefsHelper.setCurrentTemperature(tempNum.intValue());
				}

				if (tempText != null) {
					tempText.setText(cond.localizedTemperature());
				}

				if (wxText != null) {
					wxText.setText(WDTMegaFeed.toString(cond.wxConditions()));
				}

				if (humidityText != null) {
					humidityText.setText(WDTMegaFeed.toString(cond.relHumidityPct()) + "%");
				}

				if (dewPointText != null) {
					dewPointText.setText(cond.localizedDewPoint());
				}

				if (windText != null) {
					windText.setText(WDTMegaFeed.toString(cond.windDirectionText()) + " @ " + cond.localizedWindSpeed());
				}

				if (pressureText != null) {
					pressureText.setText(cond.localizedPressure());
				}
				if (sunriseText != null) {
					sunriseText.setText(cond.sunriseText());
				}

				if (sunsetText != null) {
					sunsetText.setText(cond.sunsetText());
				}

				WDTDate date = cond.mDate;
				// Produces a 12-hour time, for example 3:05 PM.
				String dateString = String.format(createDateFormatter().stringFromDate(date));
				if (lastUpdatedText != null) {
					lastUpdatedText.setText(dateString);
				}

				// Set pressure trend
				if (pressureTrendView != null) {

					// Zero remains for any trend other than falling or rising, and
					// setImageResource(0) clears the arrow.
					int pressureDrawableId = 0;
					WDTCurrentConditions.PressureTrend trend = cond.pressureTrend();

					switch (trend) {
						case FALLING:
							pressureDrawableId = R.drawable.pressure_arrow_down;
							break;
						case RISING:
							pressureDrawableId = R.drawable.pressure_arrow_up;
							break;
						default:
							break;
					}

					pressureTrendView.setImageResource(pressureDrawableId);
				}

				// Current condition wx icon
				int iconId = WHTLocationHelper.iconResIdForCurrentConditions(cond);

				// An icon id of 0 leaves the previously shown icon in place.
				if (wxIconView != null && iconId != 0) {
					wxIconView.setImageResource(iconId);
				}

				if (locationNameView != null) {
					locationNameView.setText(location.getName());
				}
			}
		}
	}

	private WDTDateFormatter createDateFormatter() {
		WDTDateFormatter formatter = new WDTDateFormatter("h:mm a");
		return formatter;
	}
}
