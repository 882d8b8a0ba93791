package com.valteno.android.whitelabel.application;

/**
 * Holds static constants shared across the app.
 */
public class WHTConstants {
  // FragmentTransaction backstack tags
  public static final String FRAGMENT_TRANSACTION_BACKTRACE_NAME_LOCATION = "locationSearchFragmentTag";
  
  // '\u00B0' is the unicode hex character for degree symbol
  public static final char sDegree = '\u00B0';
}
