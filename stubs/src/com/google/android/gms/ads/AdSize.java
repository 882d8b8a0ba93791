/*
 * Stand-in for the Google Mobile Ads AdSize (an ad service that can't be had here): the banner sizes in
 * dp; a width of -1 fills the container.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LARGE_BANNER = new AdSize(320, 100);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);
	public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int inWidth, int inHeight) {
		mWidth = inWidth;
		mHeight = inHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	@Override
	public String toString() {
		return mWidth + "x" + mHeight;
	}
}
