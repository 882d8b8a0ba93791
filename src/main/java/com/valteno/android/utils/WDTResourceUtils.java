package com.valteno.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ArrayRes;
import android.support.annotation.BoolRes;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The Resource utility class provides useful access to resources and has methods that help to 
 * clean up resource code by being safe from nullpointer and having simple custom methods to make 
 * resource code clear and concise.
 */
public final class WDTResourceUtils {
  
  /**
   * Only a weak reference is held, so the caller must keep the context alive. An application
   * context lives as long as the process. Every accessor below falls back to null, 0, false or an
   * empty result when this is unset or cleared.
   */
  private static WeakReference<Context> appContextRef;
  
  // Static types for resource lookups 
  public static final String RESTYPE_LAYOUT = "layout";
  
  /**
   * Initialize this class with the applicaiton context
   * 
   * @param inContext applications context
   */
  public static void initialize(Context inContext) {
    // Call once before any other method here; calling again replaces the stored context.
    appContextRef = new WeakReference<Context>(inContext);
  }
  /**
   * Get the application context for this app
   * 
   * @return An instance of the application context
   */
  public static Context appContext() {
    // Null before initialize or after the context is collected.
    return appContextRef != null ? appContextRef.get() : null;
  }
  
  /**
   * Get the AssetManager for this resource list
   * 
   * @return An instance of the AssetManager
   */
  public static AssetManager assetManager() {
    Context context = WDTResourceUtils.appContext();
    return context != null ? context.getAssets() : null;
  }
  /**
   * Get the Resources object from the application context
   * 
   * @return An instance of the Resources object
   */
  public static Resources resources() {
    Context context = WDTResourceUtils.appContext();
    return context != null ? context.getResources() : null;
  }

  /**
   * Look up the resource ID for a drawable resource given the resource path.
   * A trailing ".png" is stripped from the name before the lookup.
   * 
   * @param inResName Resource to look up
   * @return int containing resource ID
   */
  public static int getDrawableId(String inResName) {
    int resId = 0;
    Context context = WDTResourceUtils.appContext();
    if (context != null && !WDTStringUtils.isEmpty(inResName)) {
      
      Resources resources = context.getResources();

      String packageName = context.getPackageName();

      // Normalize the resource name
      String resourceName = inResName.toLowerCase(Locale.US);
      // "Sun.PNG" becomes "sun" and "sun.png" becomes "sun". Names without the suffix are passed
      // through lowercased.
      if (resourceName.endsWith(".png")) {
        resourceName = WDTStringUtils.substringTo(resourceName, ".png");
      }
      // First, try to get the res id fromthe mipmap folder
      resId = resources.getIdentifier(resourceName, "mipmap", packageName);
      // Mipmap is searched first, so when both folders hold the name, the mipmap id wins.
      // getIdentifier returns 0 for an unknown name, and 0 is returned when neither folder has it.
      if (resId == 0) {
        // If that fails, next try drawable folder
        resId = resources.getIdentifier(resourceName, "drawable", packageName);
      }
    }
    return resId;
  }

  /**
   * Look up the drawable object for a given drawable resource ID
   * 
   * @param inDrawableResId Drawable resource ID to look up
   * @return Drawable for this resource ID
   */
  @SuppressLint("NewApi")
  public static Drawable getDrawableById(@DrawableRes int inDrawableResId) {
    Drawable drawable = null;
    Context context = WDTResourceUtils.appContext();
    // Id 0 is never a valid resource, so it short-circuits to null without a lookup.
    if (context != null && inDrawableResId != 0) {
      try {
        Resources resources = context.getResources();
        // The two-argument form takes a theme; null means no theme attributes are resolved.
        drawable = WDTPlatformUtils.hasLollipopMR1() 
            ? resources.getDrawable(inDrawableResId, null) // Use theme = null, not on lower than 5.1
            : resources.getDrawable(inDrawableResId);
      } catch (OutOfMemoryError e) {
        // Request a garbage collection after running out of memory
        Runtime.getRuntime().gc();
      }
    }
    // After an OutOfMemoryError this is null, and the collection request is only a hint to the VM.
    return drawable;
  }

  /**
   * Look up the drawable object for a given drawable resource identifier
   * 
   * Note: a trailing ".png" is stripped from the name before the lookup.
   * 
   * @param inResName Resource name to identify ".png" version of image.
   * @return Drawable object for this image resource
   */
  public static Drawable getDrawableByName(String inResName) {
    Drawable drawable = null;
    if (!WDTStringUtils.isEmpty(inResName)) {
      Resources resources = WDTResourceUtils.resources();
      if (resources != null) {
        String resourceName = inResName.toLowerCase(Locale.US);
        if (resourceName.endsWith(".png")) {
          resourceName = WDTStringUtils.substringTo(resourceName, ".png");
        }
        // Only the drawable folder is searched, not mipmap as in getDrawableId. An unknown name
        // yields id 0, and getDrawableById returns null for that.
        int drawableResId = resources.getIdentifier(resourceName, 
                                                    "drawable", 
                                                    WDTPlatformUtils.getPackageName());
        drawable = WDTResourceUtils.getDrawableById(drawableResId);
      }
    }
    return drawable;
  }
  
  /**
   * Look up a Drawable object locate in the asset folder
   * 
   * @param inAssetPath File that is located in the asset folder
   * @return Drawable object for the image in the asset folder 
   */
  public static Drawable getDrawableFromAsset(String inAssetPath) {
    InputStream is = null;
    Drawable drawable = null;
    try {
      // get input stream
      is = assetManager().open("images/" + inAssetPath);
      // load image as Drawable
      Bitmap bitmap = BitmapFactory.decodeStream(is);
      // Any failure leaves the result null. The stream is always closed in the finally block, and
      // close errors are dropped.
      drawable = new BitmapDrawable(resources(), bitmap);
      
    } catch (IOException exception) {
    } catch (OutOfMemoryError exception) {
    } catch (NullPointerException exception) {
    } finally {
      // close input stream
      if (is != null) {
        try {
          is.close();
        } catch (IOException exception) { }
      }
    }
    return drawable;
  }

  /**
   * Look up the string object for a resource ID.
   *
   * @param inResId String resource ID for the requested resource.
   * @return String for requested resource ID
   */
  public static String getStringById(@StringRes int inResId) {
    String resourceString = null;
    Context context = WDTResourceUtils.appContext();
    if (context != null && inResId != 0) {
      resourceString = context.getString(inResId);
    }
    return resourceString;
  }

  /**
   * Look up the plural string object for a resource ID and a quantity.
   *
   * @param inResId String resource ID for the requested resource.
   * @param inQuantity The number of items in the plural string
   * @return String for requested resource ID
   */
  public static String getPluralById(@PluralsRes int inResId, int inQuantity) {
    String resourceString = null;
    Context context = WDTResourceUtils.appContext();
    if (context != null && inResId != 0) {
      // The quantity is passed twice: once to choose the plural form and once as the format
      // argument that fills a %d in the string.
      resourceString = context.getResources().getQuantityString(inResId, inQuantity, inQuantity);
    }
    return resourceString;
  }

  /**
   * Look up the string object for a given string resource identifier
   * 
   * @param inResName Resource name for string
   * @return String value for requested string resource
   */
  public static String getStringByName(String inResName) {
    String resourceString = null;
    Context context = WDTResourceUtils.appContext();
    if (context != null && !WDTStringUtils.isEmpty(inResName)) {
      // name of resource cannot contain dashes, so convert
      // every dash to an underscore.
      String resName = inResName.replace("-", "_");
      if (WDTStringUtils.isNumericForRange(resName, 0, 1)) {
        // name of resource cannot start with numeric.
        resName = "_".concat(resName);
      }
      int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
      // Returns "" when the name is not found, but null when there is no context or the name is
      // empty.
      resourceString = (resId == 0) ? null : context.getString(resId);
      if (resourceString == null) {
        resourceString = "";
      }
    }
    return resourceString;
  }

  /**
   * Get the string array for a given resource id
   *
   * @param inResId resource id 
   * @return String made up of a string array from a resource
   */
  public static String[] getStringArray(@ArrayRes int inResId) {
    String[] strings = null;
    Context context = WDTResourceUtils.appContext();
    if (context != null && inResId != 0) {
      strings = context.getResources().getStringArray(inResId);
    }
    return strings;
  }

  /**
   * Get the color associated with this resource id
   *
   * @param inResId resource id where color is defined
   * @return color for this resource id
   */
  @TargetApi(23)
  public static int getColor(@ColorRes int inResId) {
    int colorInt = 0;
    Context context = WDTResourceUtils.appContext();
    if (context != null && inResId != 0) {
      Resources resources = context.getResources();
      // Returns 0, which is fully transparent, when there is no context or the id is 0. The
      // two-argument form exists from API 23; null means no theme.
      colorInt = WDTPlatformUtils.hasMarshmellow() ? resources.getColor(inResId, null) : resources.getColor(inResId);
    }
    return colorInt;
  }

  /**
   * Get the colorstatelist associated with this resource id
   *
   * @param inResId resource id where colorstatelist is defined
   * @return colorstatelist for this resource id
   */
  @SuppressLint("NewApi")
  public static ColorStateList getColorStateList(@ColorRes int inResId) {
    ColorStateList colorList = null;
    Context context = WDTResourceUtils.appContext();
    if (context != null && inResId != 0) {
      colorList = ContextCompat.getColorStateList(context, inResId);
    }
    return colorList;
  }

  /**
   * Get the boolean associated with this resource id
   *
   * @param inResId resource id where bool is defined
   * @return bool for this resource id
   */
  public static boolean getBoolean(@BoolRes int inResId) {
    boolean isTrue = false;
    Context context = WDTResourceUtils.appContext();
    if (context != null && inResId != 0) {
      isTrue = context.getResources().getBoolean(inResId);
    }
    return isTrue;
  }

  /**
   * Get a TypedArray based on the resource ID provided 
   * 
   * @param inResId resource ID
   * @return TypedArray for the resource, or null
   */
  public static TypedArray getTypedArray(int inResId) {
    TypedArray ret = null;
    Context context = WDTResourceUtils.appContext();
    if (context != null && inResId != 0) {
      // The caller owns the returned array and should recycle it after use.
      ret = context.getResources().obtainTypedArray(inResId);
    }
    return ret;
  }
  
  /**
   * Look up an anonymous resource by name and resource type
   *
   * @param inResName resource to lookup.
   * @param inType resource type to lookup
   * @return resource if it exists
   */
  public static Object getResourceByName(String inResName, String inType) {
    Object resourceObject = null;
    Context context = WDTResourceUtils.appContext();
    if (context != null && !WDTStringUtils.isEmpty(inResName)) {
      Resources resources = context.getResources();
      
      String packageName = context.getPackageName();
      
      String resourceName = inResName;
      // Only drawable names are lowercased; other types are looked up exactly as given.
      if (inType.equals("drawable")) {
        resourceName = resourceName.toLowerCase(Locale.US);
      } 
      int resId = resources.getIdentifier(resourceName, inType, packageName);
      
      // Id 0 or a type mismatch throws inside getString and the other getters; that is caught, and
      // null is returned. Types other than these five also return null. bool and integer results
      // are boxed.
      try {
        if (inType.equals("string")) {
          resourceObject = resources.getString(resId);
          
        } else if (inType.equals("array")) {
          resourceObject = resources.getStringArray(resId);
          
        } else if (inType.equals("bool")) {
          resourceObject = Boolean.valueOf(resources.getBoolean(resId));
          
        } else if (inType.equals("integer")) {
          resourceObject = Integer.valueOf(resources.getInteger(resId));
          
        } else if (inType.equals("drawable")) {
          resourceObject = resources.getDrawable(resId);
        }
      } catch (Exception e) {
      }
    }
    return resourceObject;
  }
  
  /**
   * Look up the resource id for a named resource
   *
   * @param inResName Name of the resource to lookup
   * @param inResType Type of the resource to lookup
   * @return int for the named resource
   */
  public static int getResourceIdByName(String inResName, String inResType) {
    int resId = 0;
    Context context = WDTResourceUtils.appContext();
    if (context != null && !WDTStringUtils.isEmpty(inResName)) {
      resId = context.getResources().getIdentifier(inResName, inResType, context.getPackageName());
    }
    return resId;
  }
  
  /**
   * Use a resource id to get the dimension associated with a resource
   *
   * @param inDimensionResId Resource id for dimension needed
   * @return Returns the dimension of a resource id
   */
  public static int getDimensionPixelSize(int inDimensionResId) {
    int ret = 0;
    Context context = WDTResourceUtils.appContext();
    if (context != null && inDimensionResId != 0) {
      ret = context.getResources().getDimensionPixelSize(inDimensionResId);
    }
    return ret;
  }
  
  /**
   * Confirm if a resource exists.
   *
   * @param inResName Name of resource to confirm for existence.
   * @param inResourceType Type of named resource to search for.
   * @return true if the name resource exists.
   */
  public static boolean resourceExists(String inResName, String inResourceType) {
    boolean resourceExists;
    Context context = WDTResourceUtils.appContext();
    // The && order skips getIdentifier when there is no context or the name is empty.
    resourceExists = (context != null && !WDTStringUtils.isEmpty(inResName) && 
      (context.getResources().getIdentifier(inResName, inResourceType, context.getPackageName()) != 0));
    return resourceExists;
  }
  
  /**
   * Check if asset exists based on a path to an asset folder and the asset file name
   * 
   * @param inPath Path to the asset folder
   * @param inAssetName Name of the asset to look for.
   * @return true if asset file exists.
   */
  public static boolean assetExists(String inPath, String inAssetName) {
    boolean ret = false;
    Context context = WDTResourceUtils.appContext();
    if ((context != null) && (!WDTStringUtils.isEmpty(inPath)) && (!WDTStringUtils.isEmpty(inAssetName))) {
      List<String> list = new ArrayList<String>();
      try {
        // Only the direct entries of inPath are listed, not subfolders. The match is exact and
        // case-sensitive, and an IOException gives false.
        list = Arrays.asList(context.getAssets().list(inPath));
        ret = list.contains(inAssetName);
      } catch (IOException e) {
        ret = false;
      }
    }
    return ret;
  }

  /**
   * Given a parent view, find the view object for a named child view.
   *
   * @param inParentView Parent view to search
   * @param inChildViewName Child view id name to seach for.
   * @return Return a view if the child view id is found.
   */
  public static View findViewByName(View inParentView, String inChildViewName) {
    // Locate context using static accessor.
    View view = null;
    Context context = WDTResourceUtils.appContext();
    if ((context != null) && (inParentView != null) && (inChildViewName != null)) {
      // Find resource id using current context.
      int resourceId = context.getResources().getIdentifier(inChildViewName, "id", context.getPackageName());
      // findViewById searches the parent itself and its descendants. An unknown name gives null.
      if (resourceId != 0) {
        view = inParentView.findViewById(resourceId);
      }
    }
    return view;
  }

  /**
   * Take an AttributeSet and obtain the styled attributes 
   *
   * @param inAttrSet AttributeSet needed for styled attibutes
   * @param inAttrs Styled attributes to look up
   * @return TypedArray optionally containing the styled attributes
   */
  public static TypedArray getStyledAttributes(AttributeSet inAttrSet, int[] inAttrs) {
    TypedArray ret = null;
    Context context = WDTResourceUtils.appContext();
    if ((context != null) && (inAttrSet != null)) {
      try {
        // No default style attribute or style resource is applied. Attributes resolve against the
        // application context's theme, not the view's. The caller must recycle the result.
        ret = context.obtainStyledAttributes(inAttrSet, inAttrs, 0, 0);
      } catch (Resources.NotFoundException e) {
        ret = null;
      }
    }
    return ret;
  }

  /**
   * Look up and drawable from a given TypeArray and index for that array.
   *
   * @param inAttrs TypeArray to get value from 
   * @param inIndex Index where value is located 
   * @param inRecycle If we would like to recycle the TypeArray this should be set to true
   * @return Drawable picked out with the given input values
   */
  public static Drawable getDrawableFromStyledAttribute(TypedArray inAttrs, int inIndex, boolean inRecycle) {
    Drawable ret = null;
    try {
      // The read happens before recycle because a recycled array can't be read. When the read
      // throws, the array is not recycled. After passing true, the caller must not use inAttrs
      // again.
      ret = inAttrs.getDrawable(inIndex);
      if (inRecycle) {
        inAttrs.recycle();
      }
    } catch (Exception e) {
      ret = null;
    }
    return ret;
  }

  /**
   * Look up a dimension from a given TypeArray and index for that array.
   *
   * @param inAttrs TypeArray to get value from 
   * @param inIndex Index where value is located 
   * @param inDefaultValue Default value incase of failure
   * @param inRecycle If we would like to recycle the TypeArray this should be set to true
   * @return A dimension picked out with the given input values
   */
  public static int getDimensionPixelSizeFromStyledAttribute(TypedArray inAttrs, int inIndex, int inDefaultValue, boolean inRecycle) {
    int dim = 0;
    try {
      // inDefaultValue covers an unset attribute, but an exception returns 0, not the default.
      dim = inAttrs.getDimensionPixelSize(inIndex, inDefaultValue);
      if (inRecycle) {
        inAttrs.recycle();
      }
    } catch (RuntimeException e) {
      dim = 0;
    }
    return dim;
  }

  /**
   * Look up a int value from a given TypeArray and index for that array.
   *
   * @param inAttrs TypeArray to get value from 
   * @param inIndex Index where value is located 
   * @param inDefaultValue Default value incase of failure
   * @param inRecycle If we would like to recycle the TypeArray this should be set to true
   * @return A int picked out with the given input values
   */
  public static int getIntegerFromStyledAttribute(TypedArray inAttrs, int inIndex, int inDefaultValue, boolean inRecycle) {
    int val = 0;
    try {
      // When an exception is thrown, it is printed, 0 is returned instead of inDefaultValue, and
      // the array is not recycled.
      val = inAttrs.getInt(inIndex, inDefaultValue);
      if (inRecycle) {
        inAttrs.recycle();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return val;
  }

  /**
   * Look up a resource id from a given TypeArray and index for that array, 0 if not set.
   */
  public static int getResourceIdFromStyledAttribute(TypedArray inAttrs, int inIndex, boolean inRecycle) {
    int val = 0;
    try {
      // 0 means the attribute is unset or not a reference, and it is also returned when an
      // exception is thrown.
      val = inAttrs.getResourceId(inIndex, 0);
      if (inRecycle) {
        inAttrs.recycle();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return val;
  }

}
