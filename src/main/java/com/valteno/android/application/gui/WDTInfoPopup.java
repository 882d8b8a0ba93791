/*
 * Overlays an info message on an activity's content view. show adds the popup with a spinner and
 * swallows touches on it, showWithClickClose adds it without a spinner and removes it on the first
 * touch, and hide clears it and takes it off. The activity is held weakly, and the attached flag
 * pairs adding with removing so the view is added at most once.
 */
package com.valteno.android.application.gui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.application.R;
import com.valteno.android.utils.WDTInterfaceUtils;

import java.lang.ref.WeakReference;

public class WDTInfoPopup {

	private TextView textView;
	private View popupView;
	private View progressBar;
	
	private boolean attached = false;
	
	private WeakReference<Activity> activityRef;
	
	public WDTInfoPopup(Activity inActivity) {
		activityRef = new WeakReference<Activity>(inActivity);
		inflateViews();
	}
	
	public WDTInfoPopup(Fragment inFragment) {
		
		// If the fragment has no activity yet, activityRef and the views stay null.
		FragmentActivity activity = inFragment.getActivity();
		
		if (activity != null) {
			activityRef = new WeakReference<Activity>(activity);
			inflateViews();
		}
	}
	
	private void inflateViews() {
		
		Activity activity;
		
		// Inflate view
		if ((activity = activityRef.get()) != null) {
	    	LayoutInflater inflater = LayoutInflater.from(activity);
	    	
	    	ViewGroup parent = WDTInterfaceUtils.getActivityContentView(activity);
	    	// Passing the parent lets the layout's root params resolve against the content view,
	    	// while false leaves the adding to attach.
	    	View view = inflater.inflate(R.layout.popup_view, parent, false);
	    	
	    	popupView = view;
	    	textView = (TextView) view.findViewById(R.id.infoPopupTextView);
	    	progressBar = view.findViewById(R.id.infoPopupProgressBar);
		}
	}
	
	private void attach() {
		
		// No need to attach
		if (attached) {
			return;
		}
		
		// If the activity has been collected, nothing is added and attached stays false.
		Activity activity;
		
		// Add view
		if ((activity = activityRef.get()) != null) {
			
			// Views are inflated again here if the constructor could not build them.
			if (popupView == null) {
				inflateViews();
			}
			
	    	WDTInterfaceUtils.getActivityContentView(activity).addView(popupView);
	    	
	    	attached = true;
		}
	}
	
	
	private void detach() {
		
		// Remove view from view hierarchy
		if (attached) {
			
			// attached is reset only when the view was actually removed; if the activity is gone,
			// it stays true.
			Activity activity = (activityRef != null ? activityRef.get() : null);
			if (activity != null) {
		    	// Remove view
		    	WDTInterfaceUtils.getActivityContentView(activity).removeView(popupView);
		    	
		    	attached = false;
			}
		}
	}
	
	public void show(String inInfoText) {
		
		// Attach view
		attach();
		
		// Update text
		textView.setText(inInfoText);
		
		// Show spinner
		progressBar.setVisibility(View.VISIBLE);
		
		// Eat all touch events
		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}
	
	public void showWithClickClose(String inText) {
		
		// Attach view
		attach();
		
		// Add close message
		textView.setText(inText + " (Touch to close)");
		
		// Hide spinner
		progressBar.setVisibility(View.GONE);
		
		// Consume tap & close
		popupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch event, including the initial down, closes the popup.
				hide();
				return true;
			}
		});
	}
	
	public void hide() {
		
		// Clear text view text
		textView.setText("");
		
		// Remove on tap
		popupView.setOnTouchListener(null);
		
		// Remove view
		detach();
	}
}
