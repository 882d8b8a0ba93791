/*
 * TextView that implements Checkable, plus setIndeterminate, by forwarding each call to the
 * WDTTriStateCheckBox held in checkBox.
 */
package com.valteno.android.application.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

public class WDTTriStateCheckedTextView extends TextView implements Checkable {

	/**
	 * Target of setIndeterminate, setChecked, isChecked and toggle.
	 */
	private WDTTriStateCheckBox checkBox;
	
	public WDTTriStateCheckedTextView(Context inContext) {
		super(inContext);
		init();
	}
	
	/**
	 * Inflated instances run init from onFinishInflate rather than here.
	 */
	public WDTTriStateCheckedTextView(Context inContext, AttributeSet inAttrs) {
		super(inContext, inAttrs);
	}
	
	public WDTTriStateCheckedTextView(Context inContext, AttributeSet inAttrs, int inDefStyle) {
		super(inContext, inAttrs, inDefStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		
		super.onFinishInflate();
		init();
	}
	
	private void init() {
	}
	
	public void setIndeterminate() {
		checkBox.setIndeterminate();
	}

	@Override
	public void setChecked(boolean inChecked) {
		// Goes through the check box's setChecked, which also hides its progress bar.
		checkBox.setChecked(inChecked);
	}

	@Override
	public boolean isChecked() {
		return checkBox.isChecked();
	}

	@Override
	public void toggle() {
		checkBox.toggle();
	}
}
