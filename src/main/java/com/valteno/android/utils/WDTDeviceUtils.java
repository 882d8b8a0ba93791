package com.valteno.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;

/**
 * Holds static state filled by initialize; display-based getters need initialize to have run
 * first.
 */
public final class WDTDeviceUtils 
{
	
	/** Global screen display bounds */
	private static Display display;
	
	/** Physical device metric storage */
	private static DisplayMetrics displayMetrics;
	
	/** True if external storage (SDCard) is available */
	private static boolean externalStorageAvailable;
	
	/** True if external storage (SDCard) is writable */
	private static boolean externalStorageWritable;

	/** True if this device is a tablet (supports large screens) */
	private static boolean tablet;

    /**
     * Default minimum smallest-width dp for a large screen to be considered a tablet,
     * used when no value is found in the resources.
     */
    private static final int SMALL_SCREEN_MINIMUM_DP = 600;
	
	/** Device specific UUID */
	private static String deviceId;
	
	/**
	 * Initialize the global device utility functions
	 * 
	 * @param inContext
	 * @param inWindowManager
	 */
	public static void initialize(Context inContext, WindowManager inWindowManager) {
		// Cleared first so that updateStorageState always writes both flags.
		externalStorageAvailable = false;
		externalStorageWritable = false;

		initDeviceType(inContext);
		initDisplay(inWindowManager);
        // Storage state is sampled only here; later mounts or unmounts are not seen until
        // initialize runs again.
        updateStorageState();
	}

	/**
	 * Calculate whether or not this device is a tablet or phone
	 * 
	 * @param inContext
	 */
	@SuppressLint("NewApi")
	public static void initDeviceType(Context inContext) {
		// When this check fails the device is treated as a phone, and smallestScreenWidthDp is
		// never read.
		if (!WDTPlatformUtils.hasLatestHoneycomb()) {
			tablet = false;
		} else {
            final Configuration config = inContext.getResources().getConfiguration();
            final int screenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
            // A resource string can override the 600dp default; a value that Integer.valueOf
            // cannot parse throws here.
            final String minDpString = WDTResourceUtils.getStringByName("smallestScreenWidthDp");
            final int minDp = (WDTStringUtils.isValid(minDpString)) ? Integer.valueOf(minDpString)
                                                                    : SMALL_SCREEN_MINIMUM_DP;
            final boolean isLarge = (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE);
			final boolean isXLarge = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			final boolean isExpectedDevice = (config.smallestScreenWidthDp >= minDp);

			// Needs both a large or xlarge layout and enough width. A large layout with 540dp
			// smallest width is a phone under the 600dp default.
			tablet = (isLarge || isXLarge) && isExpectedDevice;
		}
	}

	/**
	 * Initialize the screen display and display metrics
	 * 
	 * @param inWindowManager
	 */
	private static void initDisplay(WindowManager inWindowManager) {
		display = inWindowManager.getDefaultDisplay();
		displayMetrics = new DisplayMetrics();
		// The metrics object is filled in place and shared; every getter reads this one instance.
		display.getMetrics(displayMetrics);	
	}

	/**
	 * Uses static final constants to detect if the device's external
	 * storage is mounted.
	 */
	private static void updateStorageState() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	    	externalStorageWritable = true;
	    	externalStorageAvailable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	    	externalStorageAvailable = true;
	    	externalStorageWritable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	    	externalStorageWritable = false;
	    	externalStorageAvailable = false;
	    }
	}

	/**
	 * Get display metrics
	 * @return
	 */
	public static DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}
	
	/** 
	 * Get the width of the default display
	 * 
	 * @return
	 */
	public static int getScreenPixelWidth() {
		/* Grab most up to date metrics */
		display.getMetrics(displayMetrics);
		// Refreshing here updates the shared metrics, so later density getters also see the new
		// values.
		return displayMetrics.widthPixels;
	}

	/** 
	 * Get the height of the default display
	 * 
	 * @return
	 */
	public static int getScreenPixelHeight() {
		/* Grab most up to date metrics */
		display.getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}

	/**
	 * Is the external storage available for use?
	 * 
	 * @return boolean
	 */
	public static boolean isExternalStorageAvailable() {
    	return externalStorageAvailable;
	}
	
	/**
	 * Is the external storage available for writing in?
	 * 
	 * @return boolean
	 */
	public static boolean isExternalStorageWritable() {
		return externalStorageWritable;
	}
	
	/** 
	 * Get the density dpi of the current device display
	 * 
	 * @return
	 */
	public static int getScreenDensityDpi() {
		// Returns the value from the last refresh, not a fresh read.
		return displayMetrics.densityDpi;
	}

	/** 
	 * Get the logical display density (relative to mdpi = 160 dpi).
	 * 
	 * @return
	 */
	public static float getScreenDensity() {
		return displayMetrics.density;
	}
	
	/**
	 * (Rarely used) Get the font scale, really not to be used for calculating physical text area
	 * @return
	 */
	public static float getFontScale() {
		return displayMetrics.scaledDensity;
	}
	
	/** 
	 * Calculate pixels from scaled dp pixels
	 * 
	 * @param inScaledPixels = number of pixels SP you want to convert
	 * @return
	 */
	public static float scaledPixelsToPixels(float inScaledPixels) {
		// scaledDensity includes the user's font scale, so sp and dp conversions differ when that
		// scale is not 1.
		return displayMetrics.scaledDensity * inScaledPixels;
	}
	
	/**
	 * Calculate pixels from device pixel units (dp)
	 * 
	 * @param inDp = number of dp pixels you want to convert
	 * @return
	 */
	public static float devicePixelsToPixels(float inDp) {
		// 480 dpi gives a factor of 3.0, so 10dp becomes 30px.
		return (displayMetrics.densityDpi / 160.0f) * inDp;
	}
	
	/**
	 * Calculate device pixel units from pixels
	 * 
	 * @param inPixels
	 * @return
	 */
	public static float pixelsToDevicePixels(float inPixels) {
		// Inverse of devicePixelsToPixels: 30px at 480 dpi gives 10dp.
		return inPixels / (displayMetrics.densityDpi / 160.0f);
	}
	
	/**
	 * Is the device a handset (not a tablet or large device?)
	 * 
	 * @return
	 */
	public static boolean isPhone() {
		return !tablet;
	}

	/**
	 * Is the device a tablet (or genuinely large device?)
	 * 
	 * @return
	 */
	public static boolean isTablet() {
		return tablet;
	}

	/**
	 * Is the device being held portrait (device in an upright position?)
	 * @return
	 */
	public static boolean isPortrait() {
		final Point p = new Point();
		display.getSize(p);
		// A square display is not portrait, so isLandscape reports true for it.
		return p.y > p.x;
	}
	
	/**
     * Is the device being held landscape (device on its side?)
     * 
     * @return
	 */
	public static boolean isLandscape() {
		return !isPortrait(); 
	}

	/**
     * Get a device ID, generated once and stored in the default shared preferences
     *
     * @param inContext
     * 
     * @return
	 */
	public static String getDeviceId(Context inContext) {
		// Cached in memory after the first call, so preferences are read at most once per process.
		if (deviceId == null) {
			SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(inContext);
			SharedPreferences.Editor editor = sPrefs.edit();
			
			final String DEVICE_ID_KEY = "deviceUUID";

			deviceId = sPrefs.getString(DEVICE_ID_KEY, null);	
			
			if (deviceId == null) {
				// Only generated when no stored value exists, so the ID stays fixed until the
				// preferences are cleared.
				deviceId = UUID.randomUUID().toString();
				editor.putString(DEVICE_ID_KEY, deviceId);
				// apply writes asynchronously; the in-memory value is returned immediately.
				editor.apply();
			}
		}

		return deviceId;
	}

	/**
	 * Get the raw device name
	 *
	 * @return
     */
	public static String getDeviceName() {
		final String rawDeviceName = Build.MODEL;
		return (rawDeviceName == null) ? "Android device" : rawDeviceName;
	}
}
