/*
 * Stand-in for the Verve ad SDK's AdSize (an ad service that can't be had here): the banner size in dp.
 */
package com.garrotor.advert;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int inWidth, int inHeight) {
		width = inWidth;
		height = inHeight;
	}
}
