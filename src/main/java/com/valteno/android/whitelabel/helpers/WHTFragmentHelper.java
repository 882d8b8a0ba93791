/*
 * Static wrappers around the support FragmentManager of an activity or a parent fragment. They
 * look up fragments by id or tag, show or add a fragment inside a transaction the caller owns,
 * remove fragments with their own committed transactions, pop the back stack, test whether a
 * fragment is active, and build fragments by class name. The Context parameters are cast to
 * FragmentActivity, so passing any other Context throws ClassCastException.
 */
package com.valteno.android.whitelabel.helpers;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.valteno.android.utils.WDTJavaUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaVideoViewerFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaViewerFragment;

public class WHTFragmentHelper
{
    public static Fragment getFragmentById(Context inActivityContext, int inFragmentId)
    {
        // Searches only the activity's top-level fragment manager; fragments nested in other
        // fragments need getChildFragmentById.
        FragmentActivity vLauncherActivity = (FragmentActivity)inActivityContext;
        FragmentManager fragmentManager = vLauncherActivity.getSupportFragmentManager();
        return fragmentManager.findFragmentById(inFragmentId);
    }

    public static Fragment getFragmentByTag(Context inActivityContext, String inFragmentTag)
    {
        FragmentActivity vLauncherActivity = (FragmentActivity)inActivityContext;
        FragmentManager fragmentManager = vLauncherActivity.getSupportFragmentManager();
        return fragmentManager.findFragmentByTag(inFragmentTag);
    }

    public static Fragment getChildFragmentById(Fragment inParentFragment, int inFragmentId)
    {
        // Searches the parent's child fragment manager, so the parent must already be attached for
        // this manager to be usable.
        FragmentManager fragmentManager = inParentFragment.getChildFragmentManager();
        return fragmentManager.findFragmentById(inFragmentId);
    }

    public static Fragment getChildFragmentByTag(Fragment inParentFragment, String inFragmentTag)
    {
        FragmentManager fragmentManager = inParentFragment.getChildFragmentManager();
        return fragmentManager.findFragmentByTag(inFragmentTag);
    }

    public static void addFragment(FragmentTransaction inTransaction, Activity inActivity, Fragment inFragment, String inFragmentTag, int inParentViewResId)
    {
        // Returns silently without touching the transaction when there is no activity or no
        // container id.
        if(inActivity == null || inParentViewResId == 0)
            return;

        // An added fragment is only shown again. Otherwise it replaces the container's current
        // fragments when the container has child views, or is simply added when it does not.
        // Nothing is committed here, so the caller must commit the transaction.
        if(inFragment.isAdded()) {
            inTransaction.show(inFragment);
            inFragment.setUserVisibleHint(true);
        } else {

            boolean hasChildren = false;
            // When the container view cannot be found, it is treated as empty and the fragment is
            // added rather than replaced.
            ViewGroup parentView = (ViewGroup) inActivity.findViewById(inParentViewResId);
            if(parentView != null) {
                hasChildren = parentView.getChildCount() > 0;
            }

            if(hasChildren) {
                inTransaction.replace(inParentViewResId, inFragment, inFragmentTag);
            } else {
                inTransaction.add(inParentViewResId, inFragment, inFragmentTag);
            }

            inTransaction.show(inFragment);
            inFragment.setUserVisibleHint(true);
        }
    }

    // Remove
    public static void removeFragment(Fragment inFragment)
    {
        if(inFragment != null) {
            // getActivity() must return non-null, so the fragment must still be attached. commit()
            // only schedules the removal; it does not run it immediately.
            inFragment.getActivity().getSupportFragmentManager().beginTransaction().remove(inFragment).commit();
        }
    }
    public static void removeChildFragment(Fragment inParentFragment, Fragment inFragment)
    {
        if(inParentFragment != null && inFragment != null) {
            // Removes the fragment through the parent's child manager, so it works only for
            // fragments nested in that parent.
            inParentFragment.getChildFragmentManager().beginTransaction().remove(inFragment).commit();
        }
    }

    // Pop
    public static void popFragment(Context inActivityContext, boolean inImmediately)
    {
        try {
            FragmentActivity vLauncherActivity = (FragmentActivity)inActivityContext;
            // The immediate variant pops synchronously before returning; the other variant queues
            // the pop for the manager to run later.
            if(inImmediately) {
                vLauncherActivity.getSupportFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                vLauncherActivity.getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            };
        } catch (IllegalStateException e) {
            // Popping is skipped when the fragment manager refuses it
        }
    }

    public static boolean isActive(Fragment inFragment)
    {
        boolean isActive = false;

        if(inFragment != null) {

            boolean isHidden = inFragment.isHidden();
            boolean isAdded = inFragment.isAdded();
            boolean isDetached = inFragment.isDetached();

            // A fragment counts as active only when it is added, not hidden and not detached; null
            // gives false.
            isActive = !isHidden && isAdded && !isDetached;
        }

        return isActive;
    }

    public static WHTBaseFragment constructFragmentByConfigClass(String inConfigClassName)
    {
        WHTBaseFragment inFragment = null;

        if(WDTStringUtils.isValid(inConfigClassName)) {
            // Builds the class name from the config value, e.g. "Settings" becomes
            // "WHTSettingsFragment", and constructs it through
            // WDTJavaUtils.constructDefaultObject. An object that is not a WHTBaseFragment causes
            // a ClassCastException at the cast.
            String fragmentClassName = String.format("WHT%sFragment", inConfigClassName);
            if(WDTStringUtils.isValid(fragmentClassName)) {
                inFragment = (WHTBaseFragment)WDTJavaUtils.constructDefaultObject(fragmentClassName);
            }
        }

        return inFragment;
    }

    public static WHTMediaSubFragment constructMediaFragmentByAccountType(String inAccountType)
    {
        WHTMediaSubFragment outFragment = null;

        if(WDTStringUtils.isValid(inAccountType)) {
            // Uses the same naming rule with the account type, and the result must be a
            // WHTMediaSubFragment.
            String fragmentClassName = String.format("WHT%sFragment", inAccountType);
            if(WDTStringUtils.isValid(fragmentClassName)) {
                outFragment = (WHTMediaSubFragment)WDTJavaUtils.constructDefaultObject(fragmentClassName);
            }
        }

        return outFragment;
    }

    public static WHTMediaViewerFragment constructMediaViewerFragment()
    {
        // The image viewer is built reflectively by name, while the video viewer below is built
        // with a direct constructor call.
        return (WHTMediaViewerFragment)WDTJavaUtils.constructDefaultObject("WHTMediaViewerFragment");
    }

    public static WHTMediaVideoViewerFragment constructMediaViewerVideoFragment()
    {
        return new WHTMediaVideoViewerFragment();
    }
}
