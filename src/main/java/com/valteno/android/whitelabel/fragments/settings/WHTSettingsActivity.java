/*
 * An activity that shows the settings layout, sets the action bar title and up arrow, logs an
 * appear analytics event on each resume, and keeps the application state service bound from
 * onStart to onStop. Permission results are passed on to the shared permissions manager. The
 * static shouldShowSettings check lets callers decide whether to offer settings at all, based on
 * the feature manager's alert types and its allowed or purchasable features.
 */
package com.valteno.android.whitelabel.fragments.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.core.managers.WDTPermissionsManager;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

/** Activity that hosts the settings screen. */
public class WHTSettingsActivity extends AppCompatActivity
{
	private WDTApplicationStateServiceConnection serviceConnection;

	/*====== Methods - Lifecycle =================================================================*/
	
	@Override
	protected void onCreate(Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);
		setContentView(R.layout.activity_settings);

      serviceConnection = new WDTApplicationStateServiceConnection();
      initialize();
	}

   /*====== Methods - Initialization ============================================================*/

   private void initialize()
   {
   }

	
	/*====== Methods - Menu ======================================================================*/

	@Override
	public boolean onCreateOptionsMenu(Menu inMenu)
	{
      // The action bar is set up here rather than in onCreate. Returning false means no options
      // menu is shown.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle("Settings");

		return false;
	}
		
	@Override
	public void onResume()
	{
		super.onResume();
      WDTAnalyticsManager.getInstance().trackEvent("appear");
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		serviceConnection.bindToService(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		serviceConnection.unbindFromService(this);
	}



   @Override
   public void onRequestPermissionsResult(int inRequestCode, String[] inPermissions, int[] inGrantResults)
   {
      super.onRequestPermissionsResult(inRequestCode, inPermissions, inGrantResults);
      // Results are forwarded after the superclass call, so the shared permissions manager sees
      // the grant results for this request code.
      WDTPermissionsManager.getInstance().processPermissions(inRequestCode, inPermissions, inGrantResults);
   }

   /*====== Methods - Public (Static) ===========================================================*/

   public static boolean shouldShowSettings()
   {
      WHTFeatureManager featureManager = WHTFeatureManager.getInstance();

      boolean result = false;
      // Any available alert type is enough on its own; for example, one type and no other features
      // still gives true. Each later line only ORs in more conditions, so once the result is true
      // it stays true.
      result = featureManager.availableAlertTypes().size() > 0;

      // If any of these features are allowed or can be purchased then show settings
      result |= featureManager.isBackgroundTrackingAllowed() || featureManager.isLightningAllowed();
      result |= featureManager.canFeatureBePurchased(WHTFeatureManager.EnumFeature.ALL_ALERTS);
      result |= featureManager.canFeatureBePurchased(WHTFeatureManager.EnumFeature.LIGHTNING);
      result |= featureManager.canFeatureBePurchased(WHTFeatureManager.EnumFeature.BACKGROUND_TRACKING);

      return result;
   }
}
