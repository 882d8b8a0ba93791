package com.valteno.android.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;

/**
 * Static helpers for API-level checks, pre/post API 16 view calls, and app metadata read through
 * the context stored in WDTResourceUtils.
 */
public final class WDTPlatformUtils {

  /** 
   * Forces the AsyncTask class to be loaded and initialized.
   */
  public static void initClasses() {
    // Class.forName also runs the class's static initializers, on whichever thread calls this; a
    // missing class is ignored.
    try {
      Class.forName("android.os.AsyncTask");
    } catch (ClassNotFoundException ignored) {
    }
  }

  /** API level 8. */
  public static boolean hasFroyo() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
  }

  /** API level 9. */
  public static boolean hasGingerbread() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
  }

  /** API level 11. */
  public static boolean hasHoneycomb() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  /** API level 13. */
  public static boolean hasLatestHoneycomb() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
  }

  /** API level 14. */
  public static boolean hasIceCreamSandwich() {
    // 14 is the value of Build.VERSION_CODES.ICE_CREAM_SANDWICH.
    return Build.VERSION.SDK_INT >= 14;
  }

  /** API level 15. */
  public static boolean hasIceCreamSandwichMR1() {
    return Build.VERSION.SDK_INT >= 15;
  }

  /** API level 16. */
  public static boolean hasJellyBean() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }

  /** API level 17. */
  public static boolean hasJellyBeanMR1() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
  }

  /** API level 18. */
  public static boolean hasJellyBeanMR2() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

  /** API level 19. */
  public static boolean hasKitKat() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  /** API level 21. */
  public static boolean hasLollipop() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /** API level 22. */
  public static boolean hasLollipopMR1() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
  }

  /** API level 23. */
  public static boolean hasMarshmellow() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  /** API level 24. */
  public static boolean hasNougat() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  /**
   * TargetApi only silences lint; the SDK_INT check below keeps the API 16 call off older devices.
   */
  @TargetApi(16)
  public static void removeGlobalLayoutListener(
    ViewTreeObserver inObserver,
    ViewTreeObserver.OnGlobalLayoutListener inListener
  ) {
    // The method was renamed in API 16; before that only the old spelling,
    // removeGlobalOnLayoutListener, exists.
    if (WDTPlatformUtils.hasJellyBean()) {
      inObserver.removeOnGlobalLayoutListener(inListener);

    } else {
      inObserver.removeGlobalOnLayoutListener(inListener);

    }
  }
  
  
  /**
   * The alpha range is 0 to 255 on both paths.
   */
  @TargetApi(16)
  public static void setImageAlpha(ImageView inImageView, int inAlpha) {
    if (WDTPlatformUtils.hasJellyBean()) {
      inImageView.setImageAlpha(inAlpha);
    } else {
      inImageView.setAlpha(inAlpha);
    }
  }
  
  @TargetApi(16)
  public static void setBackground(View inView, Drawable inDrawable) {
    // A null view is ignored. A null drawable clears the background.
    if (inView != null) {
      if (WDTPlatformUtils.hasJellyBean()) {
        inView.setBackground(inDrawable);
        
      } else {
        inView.setBackgroundDrawable(inDrawable);
        
      }
    }
  }

  @TargetApi(15)
  public static boolean hasOnClickListeners(View inView) {
    // Below API 15 this returns false even when a listener is set.
    return WDTPlatformUtils.hasIceCreamSandwichMR1() ? inView.hasOnClickListeners() : false;
  }

  /**
   * Gets the activity that this basecontext is running in.
   *
   * @param inContext base context
   * @return parent activity for this context
   */
  public static Activity getActivity(Context inContext) {
    Context context = inContext;
    // instanceof is false for null, so a null context returns null. Activity is itself a
    // ContextWrapper, so it is tested before unwrapping. The walk stops with null at the first
    // context that is not a wrapper.
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  /**
   * Gets the application from the stored application context.
   *
   * @return android Application
   */
  public static Application getApplication() {
    Context context = WDTResourceUtils.appContext();
    return (Application)((context != null) ? context : null);
  }
  
  /**
   * Gets the overall package name for the app
   */
  public static String getPackageName() {
    // Needs WDTResourceUtils.initialize to have run; a collected or unset context throws here.
    return WDTResourceUtils.appContext().getPackageName();
  }
  
  /**
   * Gets the version number for the app
   */
  public static String getVersionString() {
    String version = null;
    try {
      Context context = WDTResourceUtils.appContext();
      String packageName = WDTPlatformUtils.getPackageName();
      PackageManager packageManager = context.getPackageManager();
      if (packageManager != null) {
        // Flags 0 asks for no extra package data. The result is null when there is no package
        // manager or the package is not found.
        version = packageManager.getPackageInfo(packageName, 0).versionName;
      }
    } catch (PackageManager.NameNotFoundException e) {
    }
    return version;
  }
  /**
   * Gets the version code for the app.
   */
  public static int getBuildNumber() {
    int build = 0;
    try {
      Context context = WDTResourceUtils.appContext();
      String packageName = WDTPlatformUtils.getPackageName();
      PackageManager packageManager = context.getPackageManager();
      if (packageManager != null) {
        // The result is 0 when there is no package manager or the package is not found.
        build = packageManager.getPackageInfo(packageName, 0).versionCode;
      }
    } catch (PackageManager.NameNotFoundException e) {
    }
    return build;
  }
  /**
   * Gets the common name for the app
   */
  public static String getAppName() {
    Context context = WDTResourceUtils.appContext();
    ApplicationInfo applicationInfo = context.getApplicationInfo();
    return context.getPackageManager().getApplicationLabel(applicationInfo).toString();
  }
  /**
   * Returns a string containing the google play URL for this App bundle.
   *
   * @return string containing google play URL for this App
   */
  public static String googlePlayUrl() {
    return String.format("https://play.google.com/store/apps/details?id=%s", WDTPlatformUtils.getPackageName());
  }

  /**
   * Get a uri for this file: a FileProvider content uri on API 24 and later, a file uri before.
   *
   * @param context context used to build the provider authority
   * @param outputFile file to get the uri for
   * @return uri for the file
   */
  public static Uri uriForFile(Context context, File outputFile) {
    if (hasNougat()) {
      // The authority is the package name plus ".provider", e.g. "com.example.app.provider". It
      // must match a FileProvider declared in the manifest, or getUriForFile throws
      // IllegalArgumentException.
      return FileProvider.getUriForFile(context, context.getPackageName().concat(".provider"), outputFile);
    } else {
      return Uri.fromFile(outputFile);
    }
  }
  
}
