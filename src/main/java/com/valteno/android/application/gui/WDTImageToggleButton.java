/*
 * ImageView that works as a two-state toggle whose checked flag is the view's pressed state: every
 * change goes through setPressed, and a tap flips the state and reports the new value to one
 * optional listener.
 */
package com.valteno.android.application.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class WDTImageToggleButton extends ImageView {

	
	public interface OnCheckedChangeListener {
		void onCheckedChanged(WDTImageToggleButton inButton, boolean inChecked);
	}
	
	private OnCheckedChangeListener listener;
	private boolean checked;

	public WDTImageToggleButton(Context inContext) {
		super(inContext);
		init(inContext);
	}
	
	public WDTImageToggleButton(Context inContext, AttributeSet inAttrs) {
		super(inContext, inAttrs);
		init(inContext);
	}

	private void init(Context context) {
		listener = null;
		checked = false;
		setAdjustViewBounds(false);
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener inListener) {
		listener = inListener;
	}

	public void setChecked(boolean isChecked) {
		// Routing through setPressed keeps checked equal to the drawn pressed state and gives
		// subclasses one method to hook.
		setPressed(isChecked);
	}
	
	@Override
	public void setPressed(boolean isPressed) {
		super.setPressed(isPressed);
		checked = isPressed;
	}

	@Override
	public boolean performClick() {
		
		// The state flips first so the listener receives the new value; the method returns true
		// whether or not a listener is set.
		setPressed(!checked);
		
		if (listener != null) {
			listener.onCheckedChanged(this, checked);
		}
		
		return true;
	}
	
	/**
	 * Left empty because View's default handling clears the pressed state when focus is lost,
	 * which here would uncheck the button.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// nothing
	}
	
	/**
	 * Consumes every event, but only ACTION_UP toggles, wherever the finger is lifted, and only
	 * while enabled. ACTION_MASK drops the pointer index bits.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent inEvent) {
		
		switch (inEvent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				if (isEnabled()) performClick();
				break;
			default:
				// nothing
		}
		return true;
	}
}
