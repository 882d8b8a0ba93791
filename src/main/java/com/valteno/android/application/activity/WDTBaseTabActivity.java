/*
 * Tab-and-pager base activity that finds its ViewPager and TabLayout by resource name after
 * setting the layout, and keeps the selected tab index in preferences. The index is resolved in
 * this order: an int extra under KEY_SELECTED_TAB in the launch intent, then the stored
 * preference, then 0. onPause writes the current tab position back when a preference key was
 * given. Tab mode switches between fixed and scrollable when the configuration changes or a
 * subclass calls postLayout.
 */
package com.valteno.android.application.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.utils.WDTResourceUtils;

/**
 * Core Android activity controller for use with the
 * tab based swipe view requirements, such as two or
 * more fragments with a tabs header used set selection
 * indices. Adds helpers for lifecycle event helpers.
 */
public abstract class WDTBaseTabActivity extends WDTBaseFragmentActivity {
    public final static String KEY_SELECTED_TAB = "selectedTab";

    protected ViewPager mViewPager;
    protected TabLayout mTabLayout;
    /**
     * Integer.MIN_VALUE marks that no index has been chosen yet; restoreSelectedTab checks for it.
     */
    protected int mSelectedTabIndex = Integer.MIN_VALUE;
    protected String mSelectedTabPrefsKey;

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
    }

    /**
     * Use this instead of plain setContentView. The layout needs views named "viewPager" and
     * "tabs", because updateTabMode and onPause use mTabLayout without a null check.
     */
    public void setContentView(int inLayoutResId, String inSelectedTabPrefsKey) {
        setContentView(inLayoutResId);
        ViewGroup contentLayout = WDTInterfaceUtils.getActivityContentView(this);
        this.mViewPager = (ViewPager) WDTResourceUtils.findViewByName(contentLayout, "viewPager");
        this.mTabLayout = (TabLayout) WDTResourceUtils.findViewByName(contentLayout, "tabs");
        this.mSelectedTabPrefsKey = inSelectedTabPrefsKey;

        // Only read integer from prefs if a key was provided
        if (inSelectedTabPrefsKey != null) {
            this.mSelectedTabIndex = WDTPrefs.integerForKey(inSelectedTabPrefsKey);
        }

        this.restoreSelectedTab();
    }

    private void restoreSelectedTab() {
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Whenever extras exist, this overwrites the preference value read earlier; a
                // missing key yields MIN_VALUE, which triggers the fallback below.
                this.mSelectedTabIndex = bundle.getInt(KEY_SELECTED_TAB, Integer.MIN_VALUE);
            }
        }

        if (this.mSelectedTabIndex == Integer.MIN_VALUE) {
            this.mSelectedTabIndex = (mSelectedTabPrefsKey != null) ? WDTPrefs.integerForKey(mSelectedTabPrefsKey) : 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration inNewConfiguration) {
        super.onConfigurationChanged(inNewConfiguration);
        this.updateTabMode();
    }

    private void updateTabMode() {
        int tabLayoutWidth = this.mTabLayout.getWidth();
        int screenWidth = 0;
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        screenWidth = mDisplayMetrics.widthPixels;
        // Fall back to the screen width while the tab layout has not been measured yet
        int tabWidth = (tabLayoutWidth == 0) ? screenWidth : tabLayoutWidth;

        // Example: on a 1080-pixel-wide screen, a measured tab layout of 900 pixels gets
        // MODE_FIXED, while 1080, or an unmeasured 0 treated as 1080, gets MODE_SCROLLABLE.
        if (tabWidth < screenWidth) {
            this.mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            this.mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }

    protected void postLayout() {
        // Posting to the TabLayout's queue runs the check after pending layout work, when getWidth
        // is more likely to report a measured width.
        this.mTabLayout.post(new Runnable() {
            @Override
            public void run() {
                updateTabMode();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mSelectedTabPrefsKey != null) {
            WDTPrefs.setIntegerForKey(this.mTabLayout.getSelectedTabPosition(), mSelectedTabPrefsKey);
            WDTPrefs.synchronize();
        }
    }
}
