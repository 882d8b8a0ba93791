/*
 * A screen that collects an email address for lightning registration and reports back through its
 * activity result. It starts as RESULT_CANCELED, so backing out or using the up button returns
 * cancelled. Only a valid address submitted with the register button is saved to preferences, sets
 * RESULT_OK and finishes the screen. A EULA button opens a separate activity, and the application
 * state service stays bound from onStart to onStop.
 */
package com.valteno.android.whitelabel.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

public class WHTLightningRegistrationActivity extends AppCompatActivity
{
   private EditText emailField;
   private WDTApplicationStateServiceConnection serviceConnection;

   /*====== Methods - Lifecycle =================================================================*/

   @Override
   public void onCreate(Bundle inSavedInstanceState)
   {
      super.onCreate(inSavedInstanceState);
      setContentView(R.layout.activity_lightning_registration);

      // The default result is set up front, so every exit other than a successful submit reaches
      // the caller as cancelled.
      setResult(RESULT_CANCELED, null);

      // The connection is created once here and then bound in onStart and unbound in onStop, so it
      // must exist before the first onStart.
      serviceConnection = new WDTApplicationStateServiceConnection();

      setupViews();
   }

   private void setupViews()
   {
      ActionBar actionBar = getSupportActionBar();
      if(actionBar != null)
      {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setTitle(getString(R.string.lightningRegisterTitle));
      }

      emailField = (EditText)findViewById(R.id.email);

      setupRegisterButton();
      setupEulaButton();
   }

   private void setupRegisterButton()
   {
      Button submit = (Button)findViewById(R.id.registerButton);
      submit.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v)
         {
            String email = emailField.getText().toString();
            boolean isValidEmail = WDTStringUtils.isValidEmail(email);

            // An invalid address only shows a dialog and keeps the screen open, with the result
            // still cancelled.
            if(!WDTStringUtils.isValidEmail(email)) {
               String title   = getString(R.string.emailInvalidTitle);
               String message = getString(R.string.emailInvalidMsg);
               WDTInterfaceUtils.displayDialogWithOK(v.getContext(), title, message);
            }
            else
            {
               // The address is saved before finishing, so a caller that receives RESULT_OK can
               // read it from preferences.
               WHTPrefsHelper.setLightningRegistrationEmail(email);
               setResult(RESULT_OK, null);
               finish();
            }
         }
      });
   }

   private void setupEulaButton()
   {
      Button about = (Button)findViewById(R.id.eulaButton);
      about.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View inView)
         {
            // These flags bring an existing EULA screen to the front instead of stacking a new
            // copy on repeated taps.
            WDTIntentUtils.launchActivity(WHTLightningRegistrationActivity.this,
               WHTLightningEulaActivity.class, null,
               Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         }
      });
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      serviceConnection.bindToService(this);
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The keyboard is hidden on pause so it does not linger over the next screen.
      WDTInterfaceUtils.hideSoftKeyboard(emailField);
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      serviceConnection.unbindFromService(this);
   }

   /*====== Methods - Menu ======================================================================*/

   @Override
   public boolean onOptionsItemSelected(MenuItem inItem)
   {
      boolean result = false;
      switch(inItem.getItemId())
      {
         case android.R.id.home:
            // The up button acts like back, so it returns the default cancelled result.
            onBackPressed();
            result = true;
            break;
         default:
            result = super.onOptionsItemSelected(inItem);
            break;
      }

      return result;
   }
}
