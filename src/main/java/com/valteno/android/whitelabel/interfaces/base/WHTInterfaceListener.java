package com.valteno.android.whitelabel.interfaces.base;

import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;

/**
 * Callback interface implemented by the interfaces.
 *
 */
public interface WHTInterfaceListener
{

    // Operations
    /**
     * Return whether the interface manages locations outside of the standard interface.
     *
     * @return  True if the interface manages location outside the interface, false otherwise
     */
    public boolean managesLocationsOutsideInterface();

    /**
     * Return whether the interface allows for a custom header instead of the standard
     * header layout
     *
     * @return  True if a custom header is allowed, false otherwise
     */
    public boolean allowsCustomHeader();

    /**
     * Set the badgeCount for a specific menu option
     */
    public void setBadgeCount(WHTBaseFragment fragment, int badgeCount);


}
