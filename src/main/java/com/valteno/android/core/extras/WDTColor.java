/*
 * Color stored as four float channels, normally 0 to 1, that converts to and from Android's packed
 * ARGB int colors.
 */
package com.valteno.android.core.extras;

import android.graphics.Color;

public class WDTColor {
    public float red;
    public float green;
    public float blue;
    public float alpha;

    public static WDTColor black() {
        return new WDTColor(0.0f, 0.0f, 0.0f);
    }

    public WDTColor(float inRed, float inGreen, float inBlue) {
        red = inRed;
        green = inGreen;
        blue = inBlue;
        alpha = 1.0f;
    }

    public  WDTColor(float inRed, float inGreen, float inBlue, float inAlpha) {
        red = inRed;
        green = inGreen;
        blue = inBlue;
        alpha =inAlpha;
    }

    /**
     * Each 0–255 channel is divided by 255, so 0xFF336699 gives red 0.2, green 0.4, blue 0.6 and
     * alpha 1.
     */
    public WDTColor(int inAndroidColor) {
        red = Color.red(inAndroidColor) / 255.0f;
        green = Color.green(inAndroidColor) / 255.0f;
        blue = Color.blue(inAndroidColor) / 255.0f;
        alpha = Color.alpha(inAndroidColor) / 255.0f;
    }

    public int androidColor() {
        // Each channel is scaled back by 255 and rounded, so 0.2 gives 51. Alpha is always written
        // as 255, whatever the field holds.
        return Color.argb(255, Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }
}
