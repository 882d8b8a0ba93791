/*
 * Shows one day's hourly forecast for a location across 24 fixed columns, each wrapped in an
 * HourlyRowHolder. setInfo stores the location and day, and onCreate sizes the holder array.
 * onCreateView inflates the layout and binds each column's views by index, then onResume calls
 * updateForecast to fill the columns in order and hide the rest. setInfo itself draws nothing, so
 * data set after the fragment resumes appears only on the next onResume. Hour labels come from a
 * formatter shared by all instances and rebuilt when the feed's time zone changes.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTDailyConditions;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTHourlyConditions;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTLocationProperties;
import com.valteno.android.location.feeds.location.WDTMegaFeed;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.helpers.WHTLocationHelper;

public class WHTHorizontalHourlyConditionsFragment extends Fragment {

    /**
     * Caches the views of one hour column so updateForecast can set them without a findViewById on
     * every update.
     */
    class HourlyRowHolder {
        View rowView;
        TextView hourView;
        ImageView iconView;
        TextView temperatureView;
        TextView conditionsView;
        TextView windDirectionView;
        TextView windSpeedView;
        TextView humidityView;
        TextView skyCoverView;
    }

    /**
     * Static, so one formatter serves every instance of this fragment; getFormatter replaces it
     * when the time zone differs.
     */
    private static WDTDateFormatter formatter;

    /**
     * Indexed by column position, 0 through 23, matching the forecastHourlyRowCol ids; filled by
     * bindHourRow.
     */
    private HourlyRowHolder[] hourRows;
    private WDTLocation location;
    private WDTDate date;

    public void setInfo(WDTLocation location, WDTDate date) {
        this.location = location;
        this.date = date;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The array must exist before onCreateView binds into it, and its length of 24 is also the
        // bound of the hiding loop in updateForecast.
        hourRows = new HourlyRowHolder[24];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hourly_forecast, container, false);

        // Column n of the layout goes into hourRows[n], so the nth hourly forecast lands in the
        // nth column.
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol0), 0);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol1), 1);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol2), 2);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol3), 3);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol4), 4);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol5), 5);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol6), 6);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol7), 7);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol8), 8);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol9), 9);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol10), 10);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol11), 11);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol12), 12);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol13), 13);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol14), 14);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol15), 15);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol16), 16);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol17), 17);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol18), 18);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol19), 19);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol20), 20);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol21), 21);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol22), 22);
        bindHourRow(view.findViewById(R.id.forecastHourlyRowCol23), 23);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs here rather than in onCreateView so that each return to the screen redraws with the
        // latest feed data.
        updateForecast();
    }

    /**
     * Replaces any holder already at this index, so a recreated view rebinds to fresh child views.
     */
    private void bindHourRow(View view, int index) {
        hourRows[index] = new HourlyRowHolder();
        hourRows[index].rowView = view;
        hourRows[index].hourView = (TextView) view.findViewById(R.id.hour);
        hourRows[index].iconView = (ImageView) view.findViewById(R.id.hourwxImageView);
        hourRows[index].temperatureView = (TextView) view.findViewById(R.id.hourTemp);
        hourRows[index].conditionsView = (TextView) view.findViewById(R.id.hourwxcond);
        hourRows[index].windDirectionView = (TextView) view.findViewById(R.id.windDirectionValue);
        hourRows[index].windSpeedView = (TextView) view.findViewById(R.id.windSpeedValue);
        hourRows[index].humidityView = (TextView) view.findViewById(R.id.humidityValue);
        hourRows[index].skyCoverView = (TextView) view.findViewById(R.id.skyCoverageValue);
    }

    private void updateForecast() {
        // Leaves the columns as they are when there is no location, no feed, no day or no daily
        // entry for that day.
        if (location == null
                || location.getForecastFeed() == null
                || date == null
                || location.getForecastFeed().dailyForecastDataFor(date) == null) {
            return;
        }
        int rows = 0;
        // getView is non-null here because onResume follows onCreateView.
        TextView headerText = (TextView) getView().findViewById(R.id.headerTextView);
        headerText.setText(location.getName());
        WDTDailyConditions dayForecastData = location.getForecastFeed().dailyForecastDataFor(date);

        if (dayForecastData != null) {
            ((TextView) getView().findViewById(R.id.dayOfTheWeek)).setText(date.dayName());

            // Forecasts fill columns in list order and rows counts the filled ones, so with 18
            // hourly entries columns 0 to 17 show and columns 18 to 23 are hidden below.
            for (WDTHourlyConditions forecast : dayForecastData.getHourlyForecasts()) {
                String hour = String.format(getFormatter().stringFromDate(forecast.date()));
                hourRows[rows].hourView.setText(hour.toLowerCase());
                hourRows[rows].temperatureView.setText(WDTMegaFeed.toString(forecast.temperatureF()) + "°");
                hourRows[rows].conditionsView.setText(forecast.wxConditions());
                hourRows[rows].humidityView.setText(WDTMegaFeed.toString(forecast.relHumidityPct()) + "%");
                hourRows[rows].skyCoverView.setText(WDTMegaFeed.toString(forecast.cloudCoverPct()) + "%");
                hourRows[rows].windDirectionView.setText(forecast.windDirectionText());
                // Numeric values go through WDTMegaFeed.toString and get a unit suffix: a degree
                // sign, a percent sign or mph.
                hourRows[rows].windSpeedView.setText(WDTMegaFeed.toString(forecast.windSpeedMph()) + "mph");
                int iconResId = WHTLocationHelper.iconResIdForHourlyConditions(forecast);
                hourRows[rows].iconView.setImageResource(iconResId);
                hourRows[rows].rowView.setVisibility(View.VISIBLE);
                rows++;
            }
        }

        // Hide any remaining rows
        for (int i = rows; i < 24; i++) {
            // A hidden column is made VISIBLE again when a later day fills it.
            hourRows[i].rowView.setVisibility(View.GONE);
        }
    }

    /**
     * The formatter is static and is rebuilt whenever the calling location's time zone differs
     * from the zone it was last built with.
     */
    private WDTDateFormatter getFormatter() {
        // Only reached from updateForecast, whose guard makes location and its forecast feed
        // non-null.
        WDTLocationProperties locationProperties = location.getForecastFeed().getLocationProperties();

        // On first use (null formatter), or when the stored zone is not equal to the feed's zone,
        // a new formatter is built with pattern "ha" in the feed's zone.
        if (WHTHorizontalHourlyConditionsFragment.formatter == null
                || !WHTHorizontalHourlyConditionsFragment.formatter.timeZone().equals(locationProperties.timeZone())) {
            WHTHorizontalHourlyConditionsFragment.formatter =
                    new WDTDateFormatter("ha", locationProperties.timeZone());
        }
        return WHTHorizontalHourlyConditionsFragment.formatter;
    }

}
