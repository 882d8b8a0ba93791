package com.valteno.android.whitelabel.fragments.location.forecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTDailyConditions;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.helpers.WHTLocationHelper;

import java.util.List;

/**
 * The forecast of an asset location: one row per day of the location's forecast, with no hourly
 * blocks. The location screen builds it by name for locations with an asset id and hands it each
 * new location through updateView.
 */
public class WHTForecastAssetFragment extends WHTBaseFragment implements WHTForecastDisplayInterface {

    public static final String TAG = "forecastAsset";

    private LinearLayout daysLayout;

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        daysLayout = new LinearLayout(getActivity());
        daysLayout.setOrientation(LinearLayout.VERTICAL);
        return daysLayout;
    }

    @Override
    public void onActivityCreated(Bundle inSavedInstanceState) {
        super.onActivityCreated(inSavedInstanceState);

        updateView(WDTLocationManager.getInstance().getSelectedLocation());
    }

    @Override
    public String getMediaConfigTag() {
        return TAG;
    }

    /**
     * Redraws the days from the location's forecast; without a view or a loaded forecast the rows
     * stay as they are.
     */
    @Override
    public void updateView(final WDTLocation inLocation) {
        List<WDTDailyConditions> days = (inLocation != null && inLocation.getForecastFeed() != null)
                ? inLocation.getForecastFeed().getDailyForecasts() : null;

        if (daysLayout != null && days != null) {
            daysLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            for (WDTDailyConditions day : days) {
                View row = inflater.inflate(R.layout.listitem_forecast_daily, daysLayout, false);
                ((TextView) row.findViewById(R.id.forecastTitle)).setText(day.dayOfWeek());
                ((ImageView) row.findViewById(R.id.wxIcon)).setImageResource(WHTLocationHelper.iconResIdForDailyConditions(day));
                ((TextView) row.findViewById(R.id.popPct)).setText(day.localizedPrecipPct());
                ((TextView) row.findViewById(R.id.maxTemp)).setText(day.localizedMaxTemperature());
                ((TextView) row.findViewById(R.id.minTemp)).setText(day.localizedMinTemperature());
                daysLayout.addView(row);
            }
        }
    }
}
