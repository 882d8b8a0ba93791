/*
 * RadioGroup subclass with the two standard view constructors; onFinishInflate only defers to
 * RadioGroup, so it behaves as a plain RadioGroup.
 */
package com.valteno.android.application.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class WDTSegmentedRadioGroup extends RadioGroup {

	public WDTSegmentedRadioGroup(Context inContext) {
		super(inContext);
	}
	
	public WDTSegmentedRadioGroup(Context inContext, AttributeSet inAttrs) {
		super(inContext, inAttrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
}
