/*
 * Base for framework fragments that creates a WDTBaseFragmentHelper when attached and then passes
 * it the create, activity-created, start, stop, pause, resume and destroy callbacks, each after
 * the superclass call. On detach it clears the Fragment superclass's private mChildFragmentManager
 * field by reflection.
 */
package com.valteno.android.application.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.valteno.android.core.fragment.WDTBaseFragmentHelper;

import java.lang.reflect.Field;

public abstract class WDTBaseFragment extends Fragment {
	
	private WDTBaseFragmentHelper helper;
	
	@Override
	public void onAttach(Activity inActivity) {
		
		super.onAttach(inActivity);
		
		// A new helper is made on every attach, and the forwarding callbacks below need attach to
		// have run first, or helper is null.
		helper = new WDTBaseFragmentHelper(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		try {
		    // A missing field or refused access is wrapped in a RuntimeException and thrown from
		    // onDetach.
		    Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
		    childFragmentManager.setAccessible(true);
		    childFragmentManager.set(this, null);
		    
		} catch (NoSuchFieldException e) {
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
