package com.valteno.android.whitelabel.fragments.social.tabs;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.valteno.android.whitelabel.fragments.createPostcard.postcards.WHTPostcardData;
import com.valteno.android.whitelabel.fragments.social.WHTSocialWeatherFragment;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 *
 * Allows the tabs to communicate up through the parent
 * WHTSocialWeatherFragment, held only by a weak reference.
 *
 */
public abstract class WHTSocialWeatherTab extends Fragment {

   /**
    * Static and shared by every tab. It is set by the first tab of each parent to reach onActivityCreated.
    * Being weak, it does not keep the parent alive. Once the parent is collected, every helper
    * below does nothing or returns null.
    */
   private static WeakReference<WHTSocialWeatherFragment> fragmentRef;

   @Override
   public void onActivityCreated(Bundle inSavedState) {

      super.onActivityCreated(inSavedState);

      // Tabs must be nested in a WHTSocialWeatherFragment, or this cast fails.
      if(fragmentRef == null || fragmentRef.get() != getParentFragment()) {

         // Keep a weak reference to the parent fragment
         WHTSocialWeatherFragment fragment =
            (WHTSocialWeatherFragment) getParentFragment();

         fragmentRef = new WeakReference<WHTSocialWeatherFragment>(fragment);
      }
   }

   private static WHTSocialWeatherFragment getFragment() {

      return fragmentRef != null ? fragmentRef.get() : null;
   }

   public static void updateWeatherTab(Drawable inWeatherIcon,
                                       int inImageResId,
                                       String inWeatherLabel, String inIconName) {

      WHTSocialWeatherFragment fragment = getFragment();

      if(fragment != null) {
         fragment.updateWeatherTab(inWeatherIcon, inImageResId, inWeatherLabel, inIconName);
      }
   }

   public static void updateTemperatureTab(String inTemperature, int inTemperatureVal) {

      WHTSocialWeatherFragment fragment = getFragment();

      if(fragment != null) {
         fragment.updateTemperatureTab(inTemperature, inTemperatureVal);
      }
   }

   public static void updatePhotoTab(String inTabLabel, String inCaption,
                                     boolean inCaptionSelected) {

      WHTSocialWeatherFragment fragment = getFragment();

      if(fragment != null) {
         fragment.updatePhotoTab(inTabLabel, inCaption, inCaptionSelected);
      }
   }

   public static List<String> getPhotoCaptions() {

      WHTSocialWeatherFragment fragment = getFragment();

      return fragment != null ? fragment.getPhotoCaptions() : null;
   }

   public static void updateMediaSource(String inMediaSource) {

      WHTSocialWeatherFragment fragment = getFragment();

      if(fragment != null) {
         fragment.updateMediaSource(inMediaSource);
      }
   }

   public static JsonObject analyticsConfig() {

      WHTSocialWeatherFragment fragment = getFragment();

      return fragment != null ? fragment.analyticsConfig() : null;
   }

   public static WHTPostcardData postcardData() {

      WHTSocialWeatherFragment fragment = getFragment();

      return fragment != null ? fragment.postcardData() : null;
   }

}
