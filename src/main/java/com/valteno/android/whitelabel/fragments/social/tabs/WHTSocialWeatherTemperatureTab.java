/*
 * Shows a temperature as text like "72°" and lets the user step it within baseTemperature plus or
 * minus sMaxOffset. Each step reads the current value back from the label, so the label itself
 * holds the state. The base comes from the "currentTemperature" pref. The value is saved in the
 * instance state Bundle and reported to the parent fragment on every step and each hide or show.
 */
package com.valteno.android.whitelabel.fragments.social.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.createPostcard.postcards.WHTPostcardData;
import com.valteno.android.whitelabel.helpers.WHTAnalyticsHelper;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

public class WHTSocialWeatherTemperatureTab extends Fragment {

   /**
    * Static, so it is shared across instances; restoreTemperature sets it to 5 or 60 each time.
    */
   private static int sMaxOffset = 5;

   private View        stepUpButton;
   private View        stepDownButton;
   private TextView    temperatureView;
   /**
    * UNKNOWN_TEMPERATURE marks "not set yet" for both fields and for the prefs lookup.
    */
   private int         baseTemperature = WHTPrefsHelper.UNKNOWN_TEMPERATURE;
   /**
    * Survives view recreation as a field; once set, it wins over the Bundle and the base in
    * restoreTemperature.
    */
   private int         savedTemperature = WHTPrefsHelper.UNKNOWN_TEMPERATURE;

   @Override
   public View onCreateView(LayoutInflater inInflater,
                            ViewGroup inContainer,
                            Bundle inSavedInstanceState) {

      int layoutId = R.layout.tab_socialweather_temperature;
      boolean attachToRoot = false;

      View view = inInflater.inflate(layoutId, inContainer, attachToRoot);

      // Finds temperatureView here so it exists before restoreTemperature displays a value in
      // onActivityCreated.
      setupButtons(view);

      return view;
   }

   @Override
   public void onActivityCreated(Bundle inSavedState) {

      super.onActivityCreated(inSavedState);

      restoreTemperature(inSavedState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {

      super.onSaveInstanceState(outState);

      // Reads the value from the label, so it saves what the user currently sees.
      outState.putInt("currentTemp", readTemperature());
   }

   private void restoreTemperature(Bundle inSavedState) {

      baseTemperature = WDTPrefs.integerForKeyWithDefault("currentTemperature",
                                                          WHTPrefsHelper.UNKNOWN_TEMPERATURE);

      // With no stored temperature, the range becomes 50 plus or minus 60, so -10 to 110.
      // sMaxOffset is static, so each restore sets it again for the current base.
      if(baseTemperature == WHTPrefsHelper.UNKNOWN_TEMPERATURE) {

         // No stored temperature: use a default base and a wider range
         baseTemperature = 50;
         sMaxOffset = 60;
      }
      else {
         sMaxOffset = 5;
      }

      // Precedence: an existing field value, then the Bundle's "currentTemp", then the base.
      if(savedTemperature == WHTPrefsHelper.UNKNOWN_TEMPERATURE) {

         if(inSavedState != null) {
            savedTemperature = inSavedState.getInt("currentTemp",
                                                   savedTemperature);
         }
         else {
            savedTemperature = baseTemperature;
         }
      }

      displayTemperature(savedTemperature);
   }

   private void setupButtons(View inRootView) {

      stepUpButton = inRootView.findViewById(R.id.buttonStepUp);
      stepDownButton = inRootView.findViewById(R.id.buttonStepDown);
      temperatureView = (TextView) inRootView.findViewById(R.id.temperatureValue);

      stepUpButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            stepUp();
            trackTemperatureChanged();
         }
      });

      stepDownButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            stepDown();
            trackTemperatureChanged();
         }
      });
   }

   private int readTemperature() {

      String tempStr = temperatureView.getText().toString();
      // Drops the single trailing degree sign that displayTemperature appends, so "72°" parses to
      // 72; text in any other form makes parseInt throw.
      String valStr = tempStr.substring(0, tempStr.length() - 1);
      return Integer.valueOf(Integer.parseInt(valStr));
   }

   private void displayTemperature(int inTemperature) {

      StringBuilder builder = new StringBuilder();

      builder.append(Integer.toString(inTemperature));
      builder.append('\u00B0');
      temperatureView.setText(builder.toString());
   }

   private void stepUp() {

      // Read, increment and display value
      int newTemperature = readTemperature();

      // Restrict max offset
      if((newTemperature - baseTemperature) < sMaxOffset) {
         // With base 70 and offset 5, reading 74 passes 4 < 5 and shows 75.
         displayTemperature(++newTemperature);

         // Make sure we can step in the other direction
         stepDownButton.setEnabled(true);
      }

      // Checked after the increment: reaching 75 (70 + 5) disables the up button, and a later
      // click at 75 changes nothing.
      if(newTemperature == (baseTemperature + sMaxOffset)) {
         stepUpButton.setEnabled(false);
      }
   }

   private void stepDown() {

      // Read, decrement and display value
      int newTemperature = readTemperature();

      // Restrict min offset
      if((baseTemperature - newTemperature) < sMaxOffset) {
         // Mirrors stepUp: from 66 it shows 65, which equals 70 - 5 and disables the down button.
         displayTemperature(--newTemperature);

         // Make sure we can step in the other direction
         stepUpButton.setEnabled(true);
      }

      if(newTemperature == (baseTemperature - sMaxOffset)) {
         stepDownButton.setEnabled(false);
      }
   }

   @Override
   public void onHiddenChanged(boolean hidden) {

      if(isAdded()) {
         super.onHiddenChanged(hidden);
         // Runs on both hiding and showing, so the field tracks the latest shown value.
         savedTemperature = readTemperature();
         WHTSocialWeatherTab.updateTemperatureTab(temperatureView.getText()
                                                     .toString(), savedTemperature);
      }
   }

   private void trackTemperatureChanged() {

      final String eventName = "temperature_changed";
      JsonObject analyticsConfig = WHTSocialWeatherTab.analyticsConfig();
      // Reports the shown value to the parent first, so its postcard data, tracked here and
      // submitted later, carries it.
      WHTSocialWeatherTab.updateTemperatureTab(temperatureView.getText().toString(), readTemperature());
      // Fetched after the update above, so the tracked data includes the new temperature.
      WHTPostcardData postcardData = WHTSocialWeatherTab.postcardData();
      WHTAnalyticsHelper.trackSocialWeatherEventName(eventName, postcardData, analyticsConfig);
   }

}
