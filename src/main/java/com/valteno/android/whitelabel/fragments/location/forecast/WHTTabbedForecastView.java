/*
 * A LinearLayout that forwards clicks on four tab buttons to one listener. Once inflation
 * finishes, setupTabs attaches a shared click handler to button1 through button4 inside the tabs
 * view. That handler passes the clicked view to whatever OnTabClickListener setOnTabClickListener
 * last stored.
 */
package com.valteno.android.whitelabel.fragments.location.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valteno.android.whitelabel.R;

public class WHTTabbedForecastView extends LinearLayout {

    public interface OnTabClickListener {
        void OnTabClick(View view);
    }

    private OnTabClickListener tabClickListener;
    private View liveRadarLayout;
    /**
     * Reads tabClickListener at click time, so a listener set after inflation still receives
     * clicks; while none is set, clicks are dropped.
     */
    private View.OnClickListener tabClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View inView) {
            if (tabClickListener != null) {
                tabClickListener.OnTabClick(inView);
            }
        }
    };

    public WHTTabbedForecastView(Context context) {
        super(context);
    }

    public WHTTabbedForecastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs here because child views found by id exist only once inflation is complete.
        setupTabs();
    }

    private void setupTabs() {
        liveRadarLayout = findViewById(R.id.liveRadarOuterLayout);

        // Tabs are wired only when the layout contains both liveRadarOuterLayout and tabs;
        // otherwise the buttons get no handler.
        if (liveRadarLayout != null) {
            View tabsView = findViewById(R.id.tabs);

            if (tabsView != null) {
                tabsView.findViewById(R.id.button1).setOnClickListener(tabClickHandler);
                tabsView.findViewById(R.id.button2).setOnClickListener(tabClickHandler);
                tabsView.findViewById(R.id.button3).setOnClickListener(tabClickHandler);
                tabsView.findViewById(R.id.button4).setOnClickListener(tabClickHandler);
            }
        }
    }

    /**
     * Pass a listener for click events on the tabs.
     *
     * @param inOnTabClickListener a {@link OnTabClickListener} to listen for click events on tabs.
     */
    public void setOnTabClickListener(OnTabClickListener inOnTabClickListener) {
        tabClickListener = inOnTabClickListener;
    }


}
