package com.valteno.android.utils;

import android.graphics.Color;

public class WDTColorUtils {
	public static int colorWithAlpha(int inColor, float inAlpha)
	{  
		return Color.argb((int)(255.0f * inAlpha), Color.red(inColor), Color.green(inColor), Color.blue(inColor));
	}
	
	public static int colorFromString(String inColorString) {
		int color = 0;
		if(!WDTStringUtils.isEmpty(inColorString)) {
			//set default color to super pink to stand out
			color = 0xFFFF00FF;

			try {
				color = Color.parseColor(inColorString);
			}
			catch(Exception e) {
				//keep the default color for an invalid color string
			}
		}
		
		return color;
	}
}
