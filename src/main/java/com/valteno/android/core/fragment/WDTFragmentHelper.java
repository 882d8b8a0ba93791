/*
 * Looks up, embeds, removes and pops support-library fragments, either in an activity or in a
 * parent fragment's child manager. The embed methods add operations to a transaction passed in as
 * GROUP and do not commit it. The remove methods begin and commit their own transaction.
 */
package com.valteno.android.core.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class WDTFragmentHelper {

    public static Fragment getFragmentById(Context inActivityContext, int inFragmentId) {
        // The context must be a FragmentActivity, or the cast throws ClassCastException.
        FragmentActivity activity = (FragmentActivity) inActivityContext;
        FragmentManager fm = activity.getSupportFragmentManager();
        return fm.findFragmentById(inFragmentId);
    }

    public static Fragment getFragmentByTag(Context inActivityContext, String inFragmentTag) {
        FragmentActivity activity = (FragmentActivity) inActivityContext;
        FragmentManager fm = activity.getSupportFragmentManager();
        return fm.findFragmentByTag(inFragmentTag);
    }

    public static Fragment getChildFragmentById(Fragment inParentFragment, int inResourceId) {

        FragmentManager fm = inParentFragment.getChildFragmentManager();
        return fm.findFragmentById(inResourceId);
    }

    public static Fragment getChildFragmentByTag(Fragment inParentFragment, String inFragmentTag) {

        FragmentManager fm = inParentFragment.getChildFragmentManager();
        return fm.findFragmentByTag(inFragmentTag);
    }

    /**
     * Embeds a new <code>Fragment</code> with a target application Context
     */
    public static void embedFragment(FragmentTransaction GROUP, FragmentActivity inContext, Fragment inNewFragment, String inNewFragmentTag, int inFragmentContainerResourceId) {

        if (inFragmentContainerResourceId == 0)
            return;

        // Finds the fragment now in the container by the container id, which is the id
        // findFragmentById matches for fragments added to a container.
        Fragment currentFragment = WDTFragmentHelper.getFragmentById(inContext, inFragmentContainerResourceId);
        embedFragment(GROUP, currentFragment, inNewFragment, inNewFragmentTag, inFragmentContainerResourceId);
    }

    /**
     * Embeds a new <code>Fragment</code> with a target <code>Fragment</code> Context
     */
    public static void embedChildFragment(FragmentTransaction GROUP, Fragment inParentFragment, Fragment inNewChildFragment, String inNewChildFragmentTag, int inNewChildFragmentResourceId) {

        if (inNewChildFragmentResourceId == 0)
            return;

        Fragment currentChildFragment = WDTFragmentHelper.getChildFragmentById(inParentFragment, inNewChildFragmentResourceId);
        embedFragment(GROUP, currentChildFragment, inNewChildFragment, inNewChildFragmentTag, inNewChildFragmentResourceId);
    }

    /**
     * Chooses among show, replace and add, and leaves the commit of GROUP to the caller. If the
     * current fragment carries the new tag, or the new fragment is already added, the new fragment
     * is shown. Otherwise a current fragment is hidden and replaced, and an empty container gets
     * an add. Example: the current fragment is tagged "map", the new tag is "list" and the new
     * fragment is not added, so "map" is hidden and "list" replaces it.
     */
    public static void embedFragment(FragmentTransaction GROUP, Fragment inCurrentFragment, Fragment inNewFragment, String inNewFragmentTag, int inFragmentContainerResourceId) {

        // A container id of 0 means there is no container, so nothing is queued.
        if (inFragmentContainerResourceId == 0)
            return;

        boolean hasCurrentFragment = (inCurrentFragment != null);
        // A null new tag never matches, so a null tag alone never makes the current fragment count
        // as already present.
        boolean currentFragmentOfSameTag = hasCurrentFragment && ((inNewFragmentTag != null) && inNewFragmentTag.equals(inCurrentFragment.getTag()));
        boolean fragmentAlreadyExists = currentFragmentOfSameTag || inNewFragment.isAdded();

        if (fragmentAlreadyExists) {
            GROUP.show(inNewFragment);
            inNewFragment.setUserVisibleHint(true);
        }

        else {
            if (hasCurrentFragment) {
                GROUP.hide(inCurrentFragment);
                inCurrentFragment.setUserVisibleHint(false);
                GROUP.replace(inFragmentContainerResourceId, inNewFragment, inNewFragmentTag);
            } else {
                GROUP.add(inFragmentContainerResourceId, inNewFragment, inNewFragmentTag);
            }
        }
    }

    /**
     * Removes a <code>Fragment</code> from its parent Activity
     */
    public static void removeFragment(Fragment inFragmentToRemove) {

        if (inFragmentToRemove != null) {
            Activity activity = inFragmentToRemove.getActivity();
            // The fragment must be attached to a FragmentActivity here, because its activity
            // supplies the manager.
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            fm.beginTransaction().remove(inFragmentToRemove).commit();
        }
    }

    /**
     * Removes a <code>Fragment</code> from its parent Fragment
     */
    public static void removeChildFragment(Fragment inParentFragment, Fragment inFragmentToRemove) {

        if (inParentFragment != null && inFragmentToRemove != null) {
            FragmentManager fm = inParentFragment.getChildFragmentManager();
            fm.beginTransaction().remove(inFragmentToRemove).commit();
        }
    }

    public static void popFragment(Context inContext, boolean inImmediately) {

        FragmentActivity activity = (FragmentActivity) inContext;
        if (inImmediately) {
            // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack; the
            // immediate form does this before returning, and the other form schedules it.
            activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        } else {
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public static boolean isActive(Fragment inFragmentToCheck) {

        boolean active = false;
        if (inFragmentToCheck != null) {

            boolean hidden = inFragmentToCheck.isHidden();
            boolean added = inFragmentToCheck.isAdded();
            boolean detached = inFragmentToCheck.isDetached();

            // Active means added, not hidden and not detached, and a null fragment counts as
            // inactive. Example: a fragment that is added but detached gives false.
            active = !hidden && added && !detached;
        }

        return active;
    }
}
