/*
 * Shows a message popup over an activity's content view, either with a spinner that swallows every
 * touch or without one and closing on the first touch. The activity is held through a
 * WeakReference, so once it has been collected the show methods do nothing and hidePopup only
 * hides and resets the old view. showPopup hides the previous popup before inflating a new one,
 * and each caller's callback sets the text and touch handling only after the view has been added.
 */
package com.valteno.android.whitelabel.gui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.whitelabel.R;

import java.lang.ref.WeakReference;

public class WHTHudView
{
	/**
	 * Views of the most recently inflated popup; every show replaces them and hidePopup does not
	 * clear them.
	 */
	private View popupView;
	private View progressBar;
	private TextView infoTextView;

    /**
     * Weak, so the popup helper does not keep a finished activity alive.
     */
    private WeakReference<Activity> activityRef;


    public WHTHudView(final Activity inActivity) {
        activityRef = new WeakReference<>(inActivity);
    }


	/**
	 * Inflates and adds a new popup on every call, replacing popupView; an earlier popup is hidden
	 * and removed first. The callback runs only if the activity, its container and the view all
	 * exist.
	 */
	private void showPopup(PopupReadyCallback inCallback)
	{
        hidePopup();
        final Activity activity = activityRef.get();
        if (activity != null) {
            final ViewGroup activityContainer = WDTInterfaceUtils.getActivityContentView(activity);
            if (activityContainer != null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                // With attachToRoot false the view gets the container's layout params but is not
                // attached yet; it is added explicitly below, after its child views are found.
                popupView = inflater.inflate(R.layout.popup_view, activityContainer, false);
                if (popupView != null) {
                    infoTextView = (TextView) popupView.findViewById(R.id.infoPopupTextView);
                    progressBar = popupView.findViewById(R.id.infoPopupProgressBar);

                    activityContainer.addView(popupView);
                    if (inCallback != null) {
                        inCallback.onPopupReady();
                    }
                }
            }
        }
	}


    private interface PopupReadyCallback {

        void onPopupReady();
    }


	/**
	 * The touch listener returns true, so every touch is swallowed and the screen beneath is
	 * blocked while the progress popup shows, until hidePopup removes it.
	 */
	public void showWithText(final Activity inActivity, final String inText)
	{
        showPopup(new PopupReadyCallback() {
            @Override
            public void onPopupReady() {
                infoTextView.setText(inText);
                popupView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                popupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        return true;
                    }
                });
            }
        });
	}


	/**
	 * Hides the spinner and adds a close hint to the text; the first touch on the popup removes
	 * it.
	 */
	public void showWithTextOnClickClose(final String inText)
    {
        showPopup(new PopupReadyCallback() {
            @Override
            public void onPopupReady() {
                infoTextView.setText(inText + " (Touch to close popup)");
                popupView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                popupView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        hidePopup();
                        return true;
                    }
                });
            }
        });
	}




    /**
     * Clears the text and touch listener before removing the view; if the activity or its
     * container is gone, the view is only hidden.
     */
    public void hidePopup() {
        if (popupView != null) {
            infoTextView.setText("");
            popupView.setVisibility(View.GONE);
            popupView.setOnTouchListener(null);

            final Activity activity = activityRef.get();
            if (activity != null) {
                final ViewGroup activityContainer = WDTInterfaceUtils.getActivityContentView(activity);
                if (activityContainer != null) {
                    activityContainer.removeView(popupView);
                }
            }
        }
    }


}
