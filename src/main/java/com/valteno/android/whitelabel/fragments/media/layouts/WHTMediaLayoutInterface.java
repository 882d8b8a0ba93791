/*
 * Contract between a media screen and its layout: the layout receives the activity, provider and
 * sub-fragment, and returns the view id where each fragment goes.
 */
package com.valteno.android.whitelabel.fragments.media.layouts;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.valteno.android.whitelabel.fragments.media.WHTMediaProvider;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;

public interface WHTMediaLayoutInterface
{
	public void setActivity(Activity inActivity);
	public void setMediaProvider(WHTMediaProvider inProvider);
	public void setMediaSubFragment(WHTMediaSubFragment inFragment);
	
	public int getFragmentContainerId(Fragment inFragment, String inAccountType);
}
