/*
 * Three-state check box built as a FrameLayout that holds a centred CheckBox, with an
 * indeterminate ProgressBar on top in the same spot. Showing the bar marks the third state, and
 * setChecked hides it again. Children are created in init: the single-argument constructor calls
 * it directly, and inflated instances reach it through onFinishInflate after readStyle has picked
 * up an optional style. Checkable, enabled, clickable and listener calls go to the inner CheckBox.
 */
package com.valteno.android.application.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.valteno.android.application.R;
import com.valteno.android.utils.WDTResourceUtils;

public class WDTTriStateCheckBox extends FrameLayout implements Checkable {

	/**
	 * Style applied to the inner CheckBox through a ContextThemeWrapper; 0 means the plain context
	 * is used.
	 */
	private int styleResId;
	private CheckBox checkBox;
	private ProgressBar progressBar;
	
	public WDTTriStateCheckBox(Context inContext) {
		super(inContext);
		init();
	}
	
	public WDTTriStateCheckBox(Context inContext, AttributeSet inAttrs) {
		super(inContext, inAttrs);
		// Only the style is read here; checkBox and progressBar stay null until onFinishInflate.
		readStyle(inContext, inAttrs);
	}
	
	public WDTTriStateCheckBox(Context inContext, AttributeSet inAttrs, int inDefStyle) {
		super(inContext, inAttrs, inDefStyle);
		readStyle(inContext, inAttrs);
	}
	
	private void readStyle(Context inContext, AttributeSet inAttrs) {
		
		// Retrieve check box style if specified
		TypedArray attrs = WDTResourceUtils.getStyledAttributes(inAttrs, R.styleable.WDTTriStateCheckBox);
		if (attrs != null) {
			styleResId = WDTResourceUtils.getResourceIdFromStyledAttribute(attrs, R.styleable.WDTTriStateCheckBox_styleResId, true);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		init();
	}
	
	private void init() {
		
		Context context = getContext();
				
		// One params object serves both children, so they share size rules and centre gravity.
		LayoutParams checkboxParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		checkboxParams.gravity = Gravity.CENTER;
		
		// Create check box and progress bar
		if (styleResId != 0) {
			checkBox = new CheckBox(new ContextThemeWrapper(context, styleResId));
		}
		else {
			checkBox = new CheckBox(context);
		}
		checkBox.setVisibility(View.VISIBLE);
		addView(checkBox, checkboxParams);

		// Create progress bar has same position/size as checkbox (centered in layout area) 
		progressBar = new ProgressBar(context);
		progressBar.setVisibility(View.INVISIBLE);
		progressBar.setIndeterminate(true);
		// Added second, so FrameLayout draws it over the check box.
		addView(progressBar, checkboxParams);
	}
	
	public void setIndeterminate() {
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void setIndeterminate(boolean inIndeterminate) {
		progressBar.setVisibility(inIndeterminate ? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void setEnabled(boolean inEnabled) {
		// Only the inner box changes; super is not called, so this layout's own enabled and
		// clickable flags stay as they were.
		checkBox.setEnabled(inEnabled);
	}
	
	@Override
	public void setClickable(boolean inEnabled) {
		checkBox.setClickable(inEnabled);
	}
	
	@Override
	public void setChecked(boolean inChecked) {
		// A definite value ends the indeterminate state; toggle does not hide the bar.
		progressBar.setVisibility(View.INVISIBLE);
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
	
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener inListener) {
		
		final CompoundButton.OnCheckedChangeListener listener = inListener;
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton inCheckBox, boolean inChecked) {
				// The listener gets the inner CheckBox as the button, not this view; the click
				// listener likewise receives the inner box.
				listener.onCheckedChanged(inCheckBox, inChecked);
			}
		});
	}
	
	@Override
	public void setOnClickListener(OnClickListener inListener) {
		
		final OnClickListener listener = inListener;
		
		checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View inView) {
				listener.onClick(inView);
			}
		});
	}
}
