/*
 * Tab that shows a three-column grid of 23 weather condition cells. Each cell's label, icon and
 * description come from resource arrays, with a day or night set chosen from the current
 * location's sunrise and sunset. The arrays are cached in static fields by the first adapter
 * created, so later adapters reuse that first day or night choice. Tapping a cell records its
 * position and passes its drawable, icon resource id, label and description to
 * WHTSocialWeatherTab.updateWeatherTab.
 */
package com.valteno.android.whitelabel.fragments.social.tabs;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;

import java.util.Calendar;

public class WHTSocialWeatherConditionsTab extends WHTSocialWeatherTab {

    /**
     * Static caches shared by every adapter for the life of the process; they are filled once and
     * never reloaded.
     */
    private static TypedArray icons;
    private static String[] descriptions;
    private static String[] labels;

    private static int selectedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        View view = inInflater.inflate(R.layout.tab_socialweather_conditions, inContainer, false);

        GridView grid = (GridView) view.findViewById(R.id.conditionsGrid);
        grid.setAdapter(new WeatherGridAdapter(inInflater));
        // Splits the screen width evenly across the columns; for example, 1080 pixels divided by 3
        // gives 360-pixel columns.
        grid.setColumnWidth((int) (WDTDeviceUtils.getScreenPixelWidth() / (double) WeatherGridAdapter.NUM_COLUMNS));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        // Forwards the change only while the fragment is attached to an activity.
        if (isAdded()) {
            super.onHiddenChanged(isHidden);
        }
    }

    public void conditionsSelected(Drawable inDrawable, int inImageResId) {
    }

    /**
     * Grid adapter for use with appropriate weather condition cell views.
     */
    public static class WeatherGridAdapter extends BaseAdapter implements View.OnClickListener {

        public static final int NUM_COLUMNS = 3;
        /**
         * The cell count is fixed at 23 regardless of array lengths, which is why the getters
         * below bound-check each position.
         */
        public static final int GRID_SIZE = 23;

        private LayoutInflater inflater;

        /**
         * Integer.MIN_VALUE never equals a grid position, so no cell is highlighted until one is
         * tapped.
         */
        private int selectedPosition = Integer.MIN_VALUE;

        public WeatherGridAdapter(LayoutInflater inInflater) {
            inflater = inInflater;

            // Determine if it's day or night
            boolean isDaytime = isDaytime();

            // Load resources for date appropriate icons / labels
            int resIdDesc = isDaytime ? R.array.weatherConditionsDescDay : R.array.weatherConditionsDescNight;
            int resIdIcon = isDaytime ? R.array.weatherConditionsIconDay : R.array.weatherConditionsIconNight;

            // Each array is loaded only if still null, so isDaytime affects only the first
            // construction.
            if (labels == null) {
                labels = WDTResourceUtils.getStringArray(R.array.weatherConditionsLabels);
            }
            if (descriptions == null) {
                descriptions = WDTResourceUtils.getStringArray(resIdDesc);
            }
            if (icons == null) {
                icons = WDTResourceUtils.getTypedArray(resIdIcon);
            }
        }

        @Override
        public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
            View rootView = inConvertView;

            // Inflate view only if it's not being reused
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.gridcell_weather, inParent, false);
                // The click listener is attached only to newly inflated cells; recycled cells
                // already carry it.
                rootView.setOnClickListener(this);
            }

            // Assign appropriate properties to cell views
            rootView.setTag(R.id.tagIconResId, getIconResId(inPosition));

            String cellLabel = getLabel(inPosition);
            // A position past the end of labels yields null, and a recycled cell then keeps the
            // text from its previous position.
            if (cellLabel != null) {
                // Assign appropriate label text / icon name for later retrieval
                TextView labelView = (TextView) rootView.findViewById(R.id.cellLabel);
                labelView.setText(cellLabel);
                labelView.setTag(R.id.tagIconName, getDescription(inPosition));
            }

            Drawable icon = getIcon(inPosition);
            if (icon != null) {
                ImageView iconView = (ImageView) rootView.findViewById(R.id.cellImage);
                iconView.setImageDrawable(icon);
            }

            // Mark cell's id as position
            rootView.setId(inPosition);

            // Check if view is currently selected
            rootView.setBackgroundColor(selectedPosition == inPosition ? Color.parseColor("#213461") :
                    Color.parseColor("#37569e"));

            return rootView;
        }

        @Override
        public int getCount() {
            return GRID_SIZE;
        }

        @Override
        public Object getItem(int inPosition) {
            // No item objects are kept; each cell is built from its position alone.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        private String getLabel(int inPosition) {
            // Only the upper bound is checked, because getView receives positions from 0 to
            // GRID_SIZE - 1.
            return inPosition < labels.length ? labels[inPosition] : null;
        }

        private String getDescription(int inPosition) {
            return inPosition < descriptions.length ? descriptions[inPosition] : null;
        }

        private Drawable getIcon(int inPosition) {
            return inPosition < icons.length() ? icons.getDrawable(inPosition) : null;
        }

        private int getIconResId(int inPosition) {
            // A 0 result means the position is out of range or the entry is not a resource
            // reference.
            return inPosition < icons.length() ? icons.getResourceId(inPosition, 0) : 0;
        }

        @Override
        public void onClick(View inView) {
            // Store selection
            selectedPosition = inView.getId();

            // Update weather icon, id, label and description
            ImageView imageView = (ImageView) inView.findViewById(R.id.cellImage);
            TextView labelView = (TextView) inView.findViewById(R.id.cellLabel);

            if (imageView != null && labelView != null) {
                Drawable drawable = imageView.getDrawable();
                Integer iconResId = (Integer) inView.getTag(R.id.tagIconResId);
                String label = labelView.getText().toString();
                // The description is read from the tag set in getView, and the icon resource id
                // may be null if that tag was never set.
                String description = (String) labelView.getTag(R.id.tagIconName);

                // If valid set
                if (drawable != null) {
                    // Notify parent for global icon / tab change
                    WHTSocialWeatherTab.updateWeatherTab(drawable, iconResId, label, description);
                }
            }
        }

        /**
         * Returns true, meaning daytime, whenever the location, forecast feed or current
         * conditions are missing.
         */
        private boolean isDaytime() {
            boolean result = true;
            WDTLocation location = WDTLocationManager.getInstance().getCurrentLocation();

            if (location != null && location.getForecastFeed() != null &&
                    location.getForecastFeed().getCurrentConditions() != null) {

                WDTDate now = WDTDate.now();
                WDTDate sunrise = location.getForecastFeed().getCurrentConditions().sunrise();
                WDTDate sunset = location.getForecastFeed().getCurrentConditions().sunset();

                // If sunrise comes after sunset, move it back one day
                if (sunrise.millisSinceDate(sunset) > 0) {
                    sunrise.offset(Calendar.SECOND, -86400);
                }

                // Both bounds are inclusive, so the exact sunrise and sunset instants count as
                // daytime.
                boolean isAfterSunrise = now.millisSinceDate(sunrise) >= 0;
                boolean isBeforeSunset = now.millisSinceDate(sunset) <= 0;

                // Check that we're after sunrise, and before sunset
                result = isAfterSunrise && isBeforeSunset;
            }

            return result;
        }
    }

}
