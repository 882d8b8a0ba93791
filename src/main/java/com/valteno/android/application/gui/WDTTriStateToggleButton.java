/*
 * Image toggle button with a third, busy state. After the first layout it adds an indeterminate
 * ProgressBar to its parent with its own layout params; setIndeterminate shows the bar and
 * clearIndeterminate hides it. Changing the checked or pressed state also hides it.
 */
package com.valteno.android.application.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.valteno.android.utils.WDTPlatformUtils;

public class WDTTriStateToggleButton extends WDTImageToggleButton {
	
	private ProgressBar progressBar;
	
	/**
	 * Fires after a global layout, when getParent and getLayoutParams are set, and unregisters
	 * itself so only one bar is added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			addProgressBar();
			unregisterLayoutListener();
		}
	};
	
	public WDTTriStateToggleButton(Context inContext) {
		super(inContext);
		init();
	}
	
	public WDTTriStateToggleButton(Context inContext, AttributeSet inAttrs) {
		super(inContext, inAttrs);
		init();
	}
	
	private void init() {
		// Registered from the constructor, before the view is attached.
		registerLayoutListener();
	}
	
	private void addProgressBar() {

		Context context = getContext();
		ViewGroup parent = (ViewGroup) getParent();
		ViewGroup.LayoutParams toggleParams = getLayoutParams();
		
		progressBar = new ProgressBar(context);
		progressBar.setVisibility(View.INVISIBLE);
		progressBar.setIndeterminate(true);
		
		// The bar takes this view's layout params. It is null until this runs, so setIndeterminate
		// needs a completed layout.
		parent.addView(progressBar, toggleParams);
	}
	
	public void setIndeterminate() {
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void clearIndeterminate() {
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void setChecked(boolean isChecked) {
		// The base performClick calls setPressed, so a tap also clears the busy state.
		super.setChecked(isChecked);
		// Null until the first layout adds the bar.
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void setPressed(boolean isPressed) {
		super.setPressed(isPressed);
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressWarnings("deprecation")
	private void registerLayoutListener() {
		getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}
	
	@SuppressWarnings("deprecation")
	private void unregisterLayoutListener() {
		WDTPlatformUtils.removeGlobalLayoutListener(getViewTreeObserver(), layoutListener);
	}
}
