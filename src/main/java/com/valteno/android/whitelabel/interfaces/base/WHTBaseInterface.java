package com.valteno.android.whitelabel.interfaces.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;

/**
 * Base interface that implements common functionality.
 *
 */
public abstract class WHTBaseInterface extends Fragment implements WHTInterfaceListener
{
    // Fields -------------------------------------------------
    public static final String SHOW_ALERTPAGE_ACTION = "alertPageAction";

    // Broadcast receivers -------------------------------------------------
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
            {
                // The listener is looked up on each broadcast because it comes from the host
                // activity. When the fragment has no activity it is null and the broadcast is
                // ignored.
                WHTInterfaceManagerListener listener = getInterfaceManagerListener();
                if (listener != null) {
                    // Iterate through each section
                    for (int s = 0; s < listener.numberOfSections(); s++) {
                        // Every item of every section is checked, and switchToSection runs once
                        // for each match, so several matching fragments mean several calls.
                        for (int i = 0; i < listener.numberOfItemsInSection(s); i++) {
                            // Get the fragment for the section
                            WHTBaseFragment frag = listener.fragmentForSectionItem(s, i);

                            // Check if it's the alerts page
                            if (frag.getMediaConfigClass().equals("CoxAlerts")) {
                                switchToSection(i);
                            }
                        }
                    }
                }
            }
    };

    // Operations -------------------------------------------------
    /**
     * Sets the interface manager listener for this interface
     */
    public abstract void setInterfaceManagerListener(WHTInterfaceManagerListener inActivity);

    /**
     * Get the interface manager listener from the main activity
     *
     * @return  The interface manager listener, or null if there is no activity
     */
    protected WHTInterfaceManagerListener getInterfaceManagerListener()
    {
        // The cast requires the host to be a WHTMainActivity; any other host activity throws
        // ClassCastException.
        WHTMainActivity activity = (WHTMainActivity) this.getActivity();
        return ((activity != null) ? activity.getInterfaceManagerListener() : null);
    }

    /**
     * Callback to animate opening a location fragment view
     *
     * Default action: do nothing
     *
     * @param inLayoutFull  The view to be animated
     */
    public void animateOpenLocationFragment(View inLayoutFull) {

    }

    /**
     * Callback to animate closing a location fragment view
     *
     * Default action: do nothing
     *
     * @param inLayoutFull  The view to be animated
     */
    public void animateCloseLocationFragment(View inLayoutFull) {

    }

    /**
     * Callback to show the location list fragment
     *
     * Default action: do nothing
     */
    public void showLocationListFragment(Fragment inLocationListFragment, FragmentManager inFragmentMgr) {

    }


    /**
     * @param sectionNum    section to switch to.
     */
    public void switchToSection(int sectionNum) {
        // this is overridden by interfaces that support it
    }

    @Override
    public void setBadgeCount(WHTBaseFragment inFragment, int inBadgeCount) {

    }

    /**
     * @return  True if the interface manages locations outside of the interface
     */
    @Override
    public boolean managesLocationsOutsideInterface() { return false; }

    /**
     * Whether the interface allows for a custom header layout inside the action bar
     *
     * @return  True
     */
    @Override
    public boolean allowsCustomHeader() { return true; }

    /**
     * Called when an action bar item is selected
     *
     * @param item  The menu item
     * @return      True if consumed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false leaves the item unconsumed, so it can be handled elsewhere.
        return false;
    }

    /**
     * Called when a key is pressed.
     *
     * Default action: not consumed
     *
     * @return  True if consumed
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Called after the activity has been created.
     */
    public void onActivityPostCreate(Bundle savedInstanceState) {

    }

    // Lifecycle -------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // This is paired with the unregister in onPause, so alert broadcasts are handled only
        // while the interface is resumed. The same receiver instance is reused each time.
        registerAlertReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterAlertReceiver();
    }

    private void registerAlertReceiver()
    {
        // The short action name is expanded here. A sender must build the action the same way or
        // this receiver will not match it.
        String action = WDTIntentUtils.fullActionName(SHOW_ALERTPAGE_ACTION);
        WDTIntentUtils.registerLocalReceiver(alertReceiver, action);
    }

    private void unregisterAlertReceiver()
    {
        WDTIntentUtils.unregisterLocalReceiver(alertReceiver);
    }

    /**
     * Returning false means the back press was not consumed.
     */
    public boolean onBackPressed() {
        return false;
    }
}
