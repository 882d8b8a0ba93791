/*
 * Support-library counterpart of the framework base fragment: it creates a
 * WDTBaseSupportFragmentHelper on attach and passes it the create, activity-created, start, stop,
 * pause, resume and destroy callbacks, each after the superclass call. The reflective clearing on
 * detach targets the field of android.support.v4.app.Fragment, because Fragment here is the
 * support class.
 */
package com.valteno.android.application.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valteno.android.core.fragment.WDTBaseSupportFragmentHelper;

import java.lang.reflect.Field;

public abstract class WDTBaseSupportFragment extends Fragment {
	
	private WDTBaseSupportFragmentHelper helper;
	
	@Override
	public void onAttach(Activity inActivity) {
		
		super.onAttach(inActivity);
		
		// Replaced on each attach; a forwarded callback that ran before the first attach would
		// throw NullPointerException.
		helper = new WDTBaseSupportFragmentHelper(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		try {
		    // Nulls the support Fragment's private mChildFragmentManager by reflection after detaching.
		    Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
		    childFragmentManager.setAccessible(true);
		    childFragmentManager.set(this, null);
		    
		} catch (NoSuchFieldException e) {
		    // Reflection failures are wrapped in RuntimeException and thrown from onDetach.
		    throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
		    throw new RuntimeException(e);
		}
	}
	
	@Override
	public void onCreate(Bundle inSavedState) {
		super.onCreate(inSavedState);
		helper.onCreate(inSavedState);
	}
	
	@Override
	public void onActivityCreated(Bundle inSavedState) {
		super.onActivityCreated(inSavedState);
		helper.onActivityCreated(inSavedState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		helper.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		helper.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		helper.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		helper.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		helper.onDestroy();
	}
}
