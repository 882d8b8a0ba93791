/*
 * Loads text size and text colour from a style resource named at construction and applies them to
 * TextViews. The constructor resets to sentinel defaults, reads the style's attributes and
 * converts a size string with a unit suffix to pixels. apply then sets only the values that differ
 * from the defaults.
 */
package com.valteno.android.application.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTResourceUtils;

public class WDTTheme {
	
	private static String dipSuffix = "dip";
	private static String dpSuffix = "dp";
	private static String spSuffix = "sp";
	private static String pxSuffix = "px";
	
	private static float defaultTextSize = 0.0f;
	/**
	 * Both defaults double as unset markers: apply skips a style whose size parses to 0 or whose
	 * colour equals this value.
	 */
	private static int defaultTextColor = Color.rgb(1, 1, 1);
	
	private float textSize;
	private int textColor;
	
	private static int[] attributeIds() {
		
		// readAttributes reads these by index, so indices 0, 1 and 2 follow this order.
		return new int[] {
			android.R.attr.textSize,
			android.R.attr.textColor,
			android.R.attr.shadowColor
		};
	}
	
	public WDTTheme(Context inContext, String inStyleName) {
	
		resetDefaults();
		
		// Get styleable attributes for style (by name) if found
		TypedArray styleableAttrs = inContext.obtainStyledAttributes(
				WDTResourceUtils.getResourceIdByName(inStyleName, "style"), 
				attributeIds());
		
		if (styleableAttrs != null) {
			readAttributes(styleableAttrs);
			styleableAttrs.recycle();
		}
	}
	
	private void resetDefaults() {
		textSize = defaultTextSize;
		textColor = defaultTextColor;
	}
	
	private void readAttributes(TypedArray inAttrs) {
		
		// getString gives the dimension as text with its unit, such as 14.0sp, which parseSize
		// turns into pixels.
		String textSize = inAttrs.getString(0);
		String textColor = inAttrs.getString(1);
		inAttrs.getString(2);
		
		if (textSize != null) {
			this.textSize = parseSize(textSize);
		}
		
		if (textColor != null) {
			// getColor resolves a color state list resource to its default color.
			this.textColor = inAttrs.getColor(1, defaultTextColor);
		}
	}
	
	private float parseSize(String inValue) {
		
		// Unknown suffixes such as pt or mm leave 0, so apply keeps the view's size. For example,
		// 14sp strips to 14.0 and goes to scaledPixelsToPixels. A non-numeric remainder makes
		// Float.valueOf throw NumberFormatException.
		float pixels = 0.0f;
		
		if (inValue.endsWith(dipSuffix)) {
			pixels = WDTDeviceUtils.devicePixelsToPixels(stripSuffix(inValue, dipSuffix));
		}
		else if (inValue.endsWith(dpSuffix)) {
			pixels = WDTDeviceUtils.devicePixelsToPixels(stripSuffix(inValue, dpSuffix));
		}
		else if (inValue.endsWith(spSuffix)) {
			pixels = WDTDeviceUtils.scaledPixelsToPixels(stripSuffix(inValue, spSuffix));
		}
		else if (inValue.endsWith(pxSuffix)) {
			pixels = stripSuffix(inValue, pxSuffix);
		}

		return pixels;
	}
	
	private static Float stripSuffix(String inString, String inSuffix) {
		return Float.valueOf(inString.substring(0, inString.length() - inSuffix.length()));
	}
	
	public void apply(TextView inTextView) {
	
		if (textSize != defaultTextSize) {
			// Sizes are already in pixels, hence COMPLEX_UNIT_PX.
			inTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		if (textColor != defaultTextColor) {
			inTextView.setTextColor(textColor);
		}
	}
	
	// Static helpers

	public static int getColor(int inResId) {
		return WDTResourceUtils.getColor(inResId);
	}
}
