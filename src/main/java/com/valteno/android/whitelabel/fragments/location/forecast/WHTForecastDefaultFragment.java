/*
 * Shows a seven-row daily forecast for the selected location alongside an embedded swarm map, and
 * opens hourly detail when a day is tapped. Each row is bound once in onCreateView into a
 * DayViewHolder (phone rows also get 24 hourly cells); onActivityCreated loads the row heights and
 * location, and refreshDays copies up to dayCount feed dates into dates and fills each row through
 * setView. The map child fragment is recreated on every resume and removed or re-added when this
 * fragment is hidden or shown, while updateView pushes a new location into the map and the rows.
 * On phones a tap slides the day's hourly strip in within the row through toggleDay, tracking the
 * open row in expandedView; on tablets a tap opens a full-screen hourly fragment instead.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTDailyConditions;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTHourlyConditions;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTLocationProperties;
import com.valteno.android.location.feeds.location.WDTMegaFeed;
import com.valteno.android.location.maps.WDTSwarmMapFragment;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.fragments.map.WHTMapFragment;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.helpers.WHTLocationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying forecast data for location.
 */
public class WHTForecastDefaultFragment extends WHTBaseFragment implements WHTForecastDisplayInterface {

    /**
     * Returned by getMediaConfigTag as this screen's media configuration key.
     */
    public static final String TAG = "forecastDefault";

    /**
     * Row heights in pixels, read from dimension resources in onActivityCreated; toggleDay writes
     * one of them into the row's layout params, so they must be loaded before any tap can reach
     * it.
     */
    private int expandedHeight = 0;
    private int collapsedHeight;
    /**
     * Row views in display order; index i here matches dayHolders[i] and dates[i], and
     * dayClickListener uses a tag index to find the row.
     */
    private ArrayList<View> dayViews;
    /**
     * At most dayCount dates taken from the feed; created in onActivityCreated, so setView returns
     * early if it runs before then.
     */
    private ArrayList<WDTDate> dates;
    private WDTLocation location; 
    /**
     * Phone row whose hourly strip is currently shown, or null when none is; only toggleDay sets
     * and clears it.
     */
    private View expandedView;
    /**
     * Current child map, or null after removeMapFragment or when the layout has no map container;
     * every use checks for null first.
     */
    private WDTSwarmMapFragment mapFragment;

    /**
     * Must not exceed the seven row views gathered in onCreateView, because the binding loop
     * indexes forecastList with it.
     */
    private int dayCount = 7;
    /**
     * One holder per row, filled by bindPhoneDayView or bindTabletDayView depending on device
     * type.
     */
    private DayViewHolder[] dayHolders;

    /**
     * Collects the seven fixed rows and binds each once, so setView can later fill them without
     * further view lookups; the phone or tablet binder is chosen per row by
     * WDTDeviceUtils.isPhone.
     */
    @Override
    public View onCreateView(final LayoutInflater inInflater, final ViewGroup inContainer, final Bundle inSavedInstanceState)
    {
        final View rootView = inInflater.inflate(R.layout.fragment_forecast_default, inContainer, false);

        View[] forecastList = {
                rootView.findViewById(R.id.forecastRowCol0),
                rootView.findViewById(R.id.forecastRowCol1),
                rootView.findViewById(R.id.forecastRowCol2),
                rootView.findViewById(R.id.forecastRowCol3),
                rootView.findViewById(R.id.forecastRowCol4),
                rootView.findViewById(R.id.forecastRowCol5),
                rootView.findViewById(R.id.forecastRowCol6)
        };

        dayViews = new ArrayList<View>();
        dayHolders = new DayViewHolder[dayCount];
        for (int i = 0; i < dayCount; i++) {

            dayViews.add(forecastList[i]);
            if (WDTDeviceUtils.isPhone()) {
                bindPhoneDayView(i, forecastList[i]);
            } else {
                bindTabletDayView(i, forecastList[i]);
            }
        }

        return rootView;
    }

    /**
     * dates and both heights are set up before refreshDays, since refreshDays writes into dates
     * and setView reads it.
     */
    @Override
    public void onActivityCreated(final Bundle inSavedInstanceState)
    {
        super.onActivityCreated(inSavedInstanceState);

        dates = new ArrayList<WDTDate>();

        collapsedHeight =
                getResources().getDimensionPixelSize(R.dimen.forecast_listitem_height);
        expandedHeight =
                getResources().getDimensionPixelSize(R.dimen.forecast_listitem_height_opened);

        // The location is read directly from the manager here, so rows fill as soon as the
        // activity exists, before onResume runs updateView.
        this.location = WDTLocationManager.getInstance().getSelectedLocation();
        refreshDays();
    }

    @Override
    public String getMediaConfigTag() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the map with a fresh one on every resume; onHiddenChanged removes it when hidden
        // and adds it again when shown.
        removeMapFragment();
        addMapFragment();
        updateView(WDTLocationManager.getInstance().getSelectedLocation());
    }

    /**
     * isAdded guards the map calls, which need getView and the child fragment manager and so only
     * work while attached.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(isAdded()) {
            if(hidden) {
                removeMapFragment();
            }
            else {
                addMapFragment();
            }
        }
    }

    /**
     * Creates a new swarm map for the current location in the map container and wires a tap on it
     * to open a full-screen map.
     */
    private void addMapFragment() {
        // Layouts without this container get no map, and mapFragment stays null.
        boolean canAddMap = getView().findViewById(R.id.mapFragmentContainer) != null;
        if(canAddMap) {
            FragmentTransaction ftMapHourly = getChildFragmentManager().beginTransaction();
            this.mapFragment = WDTSwarmMapFragment.newInstance(location, null);
            // The padding comes from a dimension resource, so it is in pixels for the current
            // screen density.
            int mapPadding = getResources().getDimensionPixelSize(R.dimen.locationMapPadding);
            this.mapFragment.setPadding(mapPadding);
            ftMapHourly.add(R.id.mapFragmentContainer, this.mapFragment);
            mapFragment.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // The tap is ignored when there is no location to centre on or the map was
                    // removed in the meantime.
                    if (location != null && mapFragment != null) {
                        // Start a new map fragment without any related hourly forecast
                        final WHTMapFragment containerFragment = new WHTMapFragment();
                        containerFragment.setAsDetailViewWithNoHeaderBar();
                        // The full-screen map opens at the same centre and zoom as the small map.
                        containerFragment.setMapCenter(location, mapFragment.mapZoom());

                        // Outer instance captured so the transaction can hide this fragment while
                        // the full-screen map is on top.
                        WHTForecastDefaultFragment currentFragment = WHTForecastDefaultFragment.this;

                        // The activity's manager is used, not the child manager, so the new map
                        // can cover the whole screen; the back-stack entry lets Back reverse the
                        // add and the hide.
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction
                                .setCustomAnimations(   R.anim.transition_from_right,
                                                    R.anim.transition_to_left,
                                                    R.anim.transition_from_right,
                                                    R.anim.transition_to_left)
                                .add(R.id.fullScreenLayout, containerFragment)
                                .hide(currentFragment)
                                .addToBackStack(null)
                                .commit();
                    }
                }
            });
            ftMapHourly.commit();
        }
    }

    /**
     * Nulling the field stops updateView and refreshDays from calling setLocation on a removed
     * map, and lets addMapFragment create a new one.
     */
    private void removeMapFragment() {
        if (mapFragment != null) {
            FragmentTransaction ftMap = getChildFragmentManager().beginTransaction();
            ftMap.remove(mapFragment);
            ftMap.commit();

            mapFragment = null;
        }
    }

    /**
     * The map receives inLocation even when it is null, but rows are only refreshed when there is
     * a forecast feed and WHTFragmentHelper.isActive allows it; otherwise the rows keep their
     * earlier data.
     */
    @Override
    public void updateView(final WDTLocation inLocation)
    {
        this.location = inLocation;

        // Update map
        if(mapFragment != null) {
            mapFragment.setLocation(inLocation);
        }

        // Update days
        if(this.location != null && this.location.getForecastFeed() != null &&
                WHTFragmentHelper.isActive(this)) {

            refreshDays();
        }
    }

    /**
     * Does nothing without a location or feed; otherwise rebuilds dates from the feed's daily list
     * in feed order and fills every row.
     */
    private void refreshDays() {
        if ((this.location != null) && (this.location.getForecastFeed() != null)) {

            // Collect the dates available in the feed for the location
            List<WDTDate> feedDates= new ArrayList<WDTDate>();
            // A null daily list leaves feedDates empty, so dates ends up empty and every setView
            // call returns early.
            List<WDTDailyConditions> feedDailyConditions = location.getForecastFeed().getDailyForecasts();
            if (feedDailyConditions != null) {
                for(int i  = 0; i < feedDailyConditions.size(); i++) {
                    feedDates.add(feedDailyConditions.get(i).date());
                }
            }

            // replace the current dates with the feed's dates
            dates.removeAll(dates);
            dates.addAll(feedDates);

            // remove anything extra after value of "day count"
            while (dates.size() > dayCount) {
                // For example, a feed with 10 days drops indices 9, 8 and 7, leaving 7; a feed
                // with 5 days keeps all 5, and rows 5 and 6 keep whatever they showed before.
                dates.remove(dates.size() - 1);
            }

            // update days
            for (int i = 0; i < dayCount; i++) {
                // Every row index is passed; setView itself skips positions that dates does not
                // reach.
                setView(i);
            }

            if(mapFragment != null) {
                mapFragment.setLocation(location);
            }
        }
    }

    /**
     * Phone rows start with expanded set to true, which toggleDay treats as the state where the
     * day summary shows and the hourly strip is hidden.
     */
    private void bindPhoneDayView(int i, View view) {

        dayHolders[i] = new DayViewHolder();
        dayHolders[i].expanded = true;
        dayHolders[i].dayOfWeekText = (TextView) view.findViewById(R.id.dayOfWeek);
        dayHolders[i].minTempText = (TextView) view.findViewById(R.id.minTemp);
        dayHolders[i].maxTempText = (TextView) view.findViewById(R.id.maxTemp);
        dayHolders[i].dayPopText = (TextView) view.findViewById(R.id.dayPop);
        dayHolders[i].weatherImageView = (ImageView) view.findViewById(R.id.wxImageView);
        dayHolders[i].dayView = view.findViewById(R.id.dayView);
        dayHolders[i].showHourView = view.findViewById(R.id.showHourView);
        dayHolders[i].hourlyIndicator = view.findViewById(R.id.hourlyIndicator);
        dayHolders[i].hourView = view.findViewById(R.id.hourView);
        dayHolders[i].hourlyForecastView = view.findViewById(R.id.hourlyForecast);

        dayHolders[i].hourlyViews = new HourlyViewHolder();
        // Hour cells are bound by position 0 to 23; the seven lists in hourlyViews are parallel,
        // so index i in each refers to the same cell.
        for (int hourIndex = 0; hourIndex < 24; hourIndex++) {

            View hourCellView = getHourCell(view, hourIndex);

            dayHolders[i].hourlyViews.hourCells.add(hourCellView);
            dayHolders[i].hourlyViews.times.add((TextView) hourCellView.findViewById(R.id.time));
            dayHolders[i].hourlyViews.temps.add((TextView) hourCellView.findViewById(R.id.temp));
            dayHolders[i].hourlyViews.pops.add((TextView) hourCellView.findViewById(R.id.pop));
            dayHolders[i].hourlyViews.weatherIcons.add((ImageView) hourCellView.findViewById(R.id.wxHourlyImageView));
            dayHolders[i].hourlyViews.windDirIcons.add((ImageView) hourCellView.findViewById(R.id.wxWindDirIcon));
            dayHolders[i].hourlyViews.windSpeeds.add((TextView) hourCellView.findViewById(R.id.windSpeed));
        }

        // The Integer index on these two views is what dayClickListener reads; the row itself
        // carries the holder, which toggleDay reads.
        dayHolders[i].dayOfWeekText.setTag(i);
        dayHolders[i].showHourView.setTag(i);
        view.setTag(dayHolders[i]);
    }

    /**
     * On tablets the whole row is the click target and its tag is the Integer index; dayView,
     * hourView, hourlyForecastView and hourlyViews stay null, so toggleDay and the phone branch of
     * setView must never run for these rows.
     */
    private void bindTabletDayView(int i, View view) {
        dayHolders[i] = new DayViewHolder();
        dayHolders[i].expanded = true;
        dayHolders[i].dayOfWeekText = (TextView) view.findViewById(R.id.dayOfWeek);
        dayHolders[i].minTempText = (TextView) view.findViewById(R.id.minTemp);
        dayHolders[i].maxTempText = (TextView) view.findViewById(R.id.maxTemp);
        dayHolders[i].weatherImageView = (ImageView) view.findViewById(R.id.wxImageView);
        dayHolders[i].dayPopText = (TextView) view.findViewById(R.id.dayPop);
        dayHolders[i].hourlyIndicator = view.findViewById(R.id.hourlyIndicator);
        dayHolders[i].showHourView = view;

        view.setTag(i);
    }

    /**
     * Maps an hour position from 0 to 23 to its cell id; any other value returns null, which would
     * fail in bindPhoneDayView's findViewById calls.
     */
    private View getHourCell(View view, int hourIndex) {

        View hourCellView = null;

        switch (hourIndex) {
            case 0:
                hourCellView = view.findViewById(R.id.hourCell0);
                break;
            case 1:
                hourCellView = view.findViewById(R.id.hourCell1);
                break;
            case 2:
                hourCellView = view.findViewById(R.id.hourCell2);
                break;
            case 3:
                hourCellView = view.findViewById(R.id.hourCell3);
                break;
            case 4:
                hourCellView = view.findViewById(R.id.hourCell4);
                break;
            case 5:
                hourCellView = view.findViewById(R.id.hourCell5);
                break;
            case 6:
                hourCellView = view.findViewById(R.id.hourCell6);
                break;
            case 7:
                hourCellView = view.findViewById(R.id.hourCell7);
                break;
            case 8:
                hourCellView = view.findViewById(R.id.hourCell8);
                break;
            case 9:
                hourCellView = view.findViewById(R.id.hourCell9);
                break;
            case 10:
                hourCellView = view.findViewById(R.id.hourCell10);
                break;
            case 11:
                hourCellView = view.findViewById(R.id.hourCell11);
                break;
            case 12:
                hourCellView = view.findViewById(R.id.hourCell12);
                break;
            case 13:
                hourCellView = view.findViewById(R.id.hourCell13);
                break;
            case 14:
                hourCellView = view.findViewById(R.id.hourCell14);
                break;
            case 15:
                hourCellView = view.findViewById(R.id.hourCell15);
                break;
            case 16:
                hourCellView = view.findViewById(R.id.hourCell16);
                break;
            case 17:
                hourCellView = view.findViewById(R.id.hourCell17);
                break;
            case 18:
                hourCellView = view.findViewById(R.id.hourCell18);
                break;
            case 19:
                hourCellView = view.findViewById(R.id.hourCell19);
                break;
            case 20:
                hourCellView = view.findViewById(R.id.hourCell20);
                break;
            case 21:
                hourCellView = view.findViewById(R.id.hourCell21);
                break;
            case 22:
                hourCellView = view.findViewById(R.id.hourCell22);
                break;
            case 23:
                hourCellView = view.findViewById(R.id.hourCell23);
                break;
            default:
                break;
        }

        return hourCellView;
    }

    /**
     * Fills one row from the daily conditions for dates[inPosition]; the hourly cells are filled
     * on phones only.
     */
    public void setView(final int inPosition)
    {

        // Positions past the available dates are skipped, which covers short feeds and a dates
        // list that is not yet created.
        if((dates == null) || (dates.size() <= inPosition))
        {
            return;
        }

        WDTDate date = dates.get(inPosition);

        DayViewHolder holder = dayHolders[inPosition];

        // The result is used without a null check; the date was taken from this same feed's daily
        // list in refreshDays.
        final WDTDailyConditions dailyConditions = location.getForecastFeed().dailyForecastDataFor(date);
        holder.dayOfWeekText.setText(dailyConditions.dayOfWeek());
        holder.minTempText.setText(dailyConditions.localizedMinTemperature());
        holder.maxTempText.setText(dailyConditions.localizedMaxTemperature());

        final String popString = WDTMegaFeed.toString(dailyConditions.probabilityOfPrecipPct());
        String popTextValue ="";
        // A "0" chance leaves the text empty; otherwise, for a value of "40", a phone shows "40%"
        // and a tablet shows "Precip 40%".
        if(!popString.equals("0"))
        {
        	if(!WDTDeviceUtils.isPhone())
        	{
        		popTextValue="Precip "+popString;
        	}
        	else
        	{
        		popTextValue=popString;
        	}
        	popTextValue+="%";
        }
        holder.dayPopText.setText(popTextValue);
        
        int conditionID = WHTLocationHelper.iconResIdForDailyConditions(dailyConditions);
        holder.weatherImageView.setImageResource(conditionID);
        
        List<WDTHourlyConditions> hourlyConditions = dailyConditions.getHourlyForecasts();

        // The tap listener is only attached when the day has hourly data to show.
        if(hourlyConditions!=null && hourlyConditions.size()>0)
        {
        	holder.showHourView.setOnClickListener(dayClickListener);
        }
        // determine if expanded or collapsed
        if(hourlyConditions != null && hourlyConditions.size()>0 && holder.expanded) {
            holder.hourlyIndicator.setVisibility(View.VISIBLE);
        }

        if (WDTDeviceUtils.isPhone()) {
            
            if(hourlyConditions != null && hourlyConditions.size()>0)
            {
                holder.dayOfWeekText.setOnClickListener(dayClickListener);

                // Collapse when touched
                holder.hourlyForecastView.setOnClickListener(collapseClickListener);
            }
            
            // Setup hourly forecast views

            WDTLocationProperties properties = location.getForecastFeed().getLocationProperties();
            // The formatter uses the location's own time zone, so hour labels follow local time at
            // the location rather than on the device.
            WDTDateFormatter formatter = new WDTDateFormatter("ha", properties.timeZone());

            int numOfHours = (hourlyConditions != null) ? hourlyConditions.size() : 0;
            // Capped at the 24 bound cells; cells at positions at or past numOfHours are left as
            // they were.
            if (numOfHours > 24) {
                numOfHours = 24;
            }
            for (int i = 0; i < numOfHours; ++i) {

                final WDTHourlyConditions curHour = hourlyConditions.get(i);

                String timeString = formatter.stringFromDate(curHour.date());
                timeString = String.format(timeString);
                holder.hourlyViews.hourCells.get(i).setVisibility(View.VISIBLE);
                holder.hourlyViews.times.get(i).setText(timeString.toLowerCase());

                // temperature
               holder.hourlyViews.temps.get(i).setText(curHour.localizedTemperature());

                String popStr = WDTMegaFeed.toString(curHour.probabilityOfPrecipPct());

                // INVISIBLE rather than GONE keeps the cell's layout the same whether or not a
                // chance of rain is shown.
                if (popStr.equals("0")) {
                    holder.hourlyViews.pops.get(i).setVisibility(View.INVISIBLE);
                } else {
                    holder.hourlyViews.pops.get(i).setText(popStr.concat("%"));
                    holder.hourlyViews.pops.get(i).setVisibility(View.VISIBLE);
                }

                // The hour's wind direction in degrees is passed with the arrow drawable to rotate
                // the icon.
                float windDirection = curHour.windDirectionDeg().floatValue();
                WDTBitmapUtils.rotateImageViewBitmap(holder.hourlyViews.windDirIcons.get(i), R.drawable.winddir_arrow_light, windDirection );

                holder.hourlyViews.windSpeeds.get(i).setText(curHour.localizedWindSpeed());

                int iconResId = WHTLocationHelper.iconResIdForHourlyConditions(curHour);
                holder.hourlyViews.weatherIcons.get(i).setImageResource(iconResId);
            }
        }
    }

    /**
     * Reads the row index from the tapped view's tag; phones toggle the hourly strip inside the
     * row, tablets open a full-screen hourly fragment.
     */
    private View.OnClickListener dayClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {

            Integer index = (Integer) view.getTag();

            if (WDTDeviceUtils.isPhone()) {
                WDTDebugUtils.log("dayviewitem clicked position: " + index);

                // Collapse day if the selected day is NOT the same day
                if( (expandedView != null) && (expandedView != dayViews.get(index))) {

                    toggleDay(expandedView);
                }

                toggleDay(dayViews.get(index));
            }
            else {
                // The index stays within dates because the listener is only attached in setView,
                // which returns early for positions dates does not reach.
                WDTDate selectedDate = dates.get(index);
                if (selectedDate != null) {
                    WDTDailyConditions dailyData = location.getForecastFeed().dailyForecastDataFor(selectedDate);
                    if (dailyData != null) {
                        List<WDTHourlyConditions> hourlyForecasts = dailyData.getHourlyForecasts();
                        if (hourlyForecasts != null && hourlyForecasts.size() > 0) {

                            WHTHorizontalHourlyConditionsFragment hourlyConditionsFragment = new WHTHorizontalHourlyConditionsFragment();
                            hourlyConditionsFragment.setInfo(location, selectedDate);

                            // The parent fragment is hidden, not this one, so the whole enclosing
                            // screen is replaced until Back pops the entry.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.fadein_image,
                                            R.anim.fadeout_image,
                                            R.anim.fadein_image,
                                            R.anim.fadeout_image)
                                    .add(R.id.fullScreenLayout, hourlyConditionsFragment)
                                    .hide(getParentFragment())
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }
                }
            }
        }
    };

    /**
     * Set on the hourly strip, so tapping an open strip closes it; toggleDay ignores a null
     * expandedView.
     */
    private View.OnClickListener collapseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            toggleDay(expandedView);
        }
    };

    /**
     * Returns false so the touch is not consumed and can reach other views; toggleDay sets it on
     * dayView while the hourly strip shows.
     */
    private View.OnTouchListener enableTouchPassThroughListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            WDTDebugUtils.log("mEnableTouchToPassThroughListener");
            return false;
        }
    };

    /**
     * Returns true, consuming every touch on dayView; toggleDay sets it once the hourly strip is
     * hidden again.
     */
    private View.OnTouchListener disableTouchPassThroughListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            WDTDebugUtils.log("mDisableTouchToPassThroughListener");
            return true;
        }
    };

    /**
     * Flips a phone row between its summary and its hourly strip with slide animations, a height
     * change and a background transition; the row's tag must be a DayViewHolder.
     */
    private void toggleDay(View view)
    {
        if (view != null) {
            // determine if expanded or collapsed
            DayViewHolder holder = (DayViewHolder) view.getTag();

            Animation hourViewExpandAnimation;
            Animation hourViewCollapseAnimation;

            if (holder.expanded) {
                hourViewExpandAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.transition_from_right_with_scale);
                hourViewCollapseAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.transition_to_left);
                // With expanded true the row grows to expandedHeight as the hourly strip slides
                // in; with expanded false it shrinks back to collapsedHeight.
                view.getLayoutParams().height = expandedHeight;
            } else {
                hourViewExpandAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.transition_from_left);
                hourViewCollapseAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.transition_to_right_with_scale);
                view.getLayoutParams().height = collapsedHeight;
            }

            // Fill-after keeps each view at its final animated position once the 300 ms slide
            // ends.
            hourViewExpandAnimation.setDuration(300L);
            hourViewExpandAnimation.setFillAfter(true);
            hourViewCollapseAnimation.setDuration(300L);
            hourViewCollapseAnimation.setFillAfter(true);

            // expanded is flipped below before the animation actually starts, so these callbacks
            // see the new state. Opening: the collapse animation runs on dayView and
            // onAnimationStart shows hourView. Closing: it runs on hourView and onAnimationEnd
            // hides it.
            hourViewCollapseAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    WDTDebugUtils.log("onAnimationStart displayed: "+holder.expanded);
                    if(!holder.expanded) {
                        WDTDebugUtils.log("hourView visiblility: visible");
                        holder.hourView.setVisibility(View.VISIBLE);
                        holder.showHourView.setVisibility(View.GONE);
                        holder.dayView.setOnTouchListener(enableTouchPassThroughListener);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    WDTDebugUtils.log("onAnimationEnd displayed: "+holder.expanded);

                    if(holder.expanded) {
                        WDTDebugUtils.log("hourView visiblility: gone");
                        holder.hourView.setVisibility(View.GONE);
                        holder.showHourView.setVisibility(View.VISIBLE);
                        holder.dayView.setOnTouchListener(disableTouchPassThroughListener);

                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Clears any running or filled animation so each toggle starts from the views' resting
            // state.
            holder.dayView.clearAnimation();
            holder.hourView.clearAnimation();

            // The day label's background must be a TransitionDrawable; it runs forward over 500 ms
            // when the strip opens and in reverse when it closes.
            TransitionDrawable backgroundTransition = (TransitionDrawable) holder.dayOfWeekText.getBackground();

            if (holder.expanded) {
                holder.hourlyIndicator.setVisibility(View.GONE);
                holder.dayView.startAnimation(hourViewCollapseAnimation);
                holder.hourView.startAnimation(hourViewExpandAnimation);
                backgroundTransition.startTransition(500);
            } else {
                holder.hourlyIndicator.setVisibility(View.VISIBLE);
                holder.dayView.startAnimation(hourViewExpandAnimation);
                holder.hourView.startAnimation(hourViewCollapseAnimation);
                backgroundTransition.reverseTransition(500);
            }

            // After this flip, false means the hourly strip is showing.
            holder.expanded = !holder.expanded;

            if (!holder.expanded) {
                // remember the day whose hourly view is now shown
                this.expandedView = view;

            } else {
                // A row that closes only clears expandedView if it was the recorded open row.
                if (this.expandedView != null) {
                    if (view == this.expandedView) {
                        this.expandedView = null;
                    }
                }
            }
        }

    }

    /**
     * Views of one forecast row plus the expanded flag; on tablets only the summary fields and
     * hourlyIndicator are set.
     */
    class DayViewHolder {
        View showHourView;
        View dayView;
        View hourView;
        View hourlyForecastView;
        boolean expanded;
        TextView dayOfWeekText;
        TextView minTempText;
        TextView maxTempText;
        TextView dayPopText;
        ImageView weatherImageView;
        View hourlyIndicator;
        HourlyViewHolder hourlyViews;
    }

    /**
     * Parallel per-hour view lists, each filled in hour order by bindPhoneDayView.
     */
    class HourlyViewHolder {
        ArrayList<View> hourCells;
        ArrayList<TextView> times;
        ArrayList<TextView> temps;
        ArrayList<TextView> pops;
        ArrayList<ImageView> weatherIcons;
        ArrayList<ImageView> windDirIcons;
        ArrayList<TextView> windSpeeds;

        /**
         * The lists start empty, and bindPhoneDayView appends one entry per hour to each.
         */
        public HourlyViewHolder(){
            hourCells = new ArrayList<View>();
            times = new ArrayList<TextView>();
            temps = new ArrayList<TextView>();
            pops = new ArrayList<TextView>();
            weatherIcons = new ArrayList<ImageView>();
            windDirIcons = new ArrayList<ImageView>();
            windSpeeds = new ArrayList<TextView>();
        }
    }
}
