/*
 * Shows a map centred on the location of a heavy rain alert. onCreate reads the alert and location
 * from the launching intent's extras, sets up an up-enabled action bar with a fixed title, and
 * places a WHTMapFragment in the fragment container. The activity stays bound to the application
 * state service between onStart and onStop.
 */
package com.valteno.android.whitelabel.fragments.location.heavyRain;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.map.WHTMapFragment;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

/**
 * Activity that shows the map for a heavy rain alert.
 *
 */
public class WHTHeavyRainAlertDetailActivity extends AppCompatActivity {

    /**
     * Extra keys that the list fragment uses when it puts the alert and location into the launch
     * bundle.
     */
    public static final String KEY_CUSTOM_ALERT = "alert";
    public static final String KEY_LOCATION = "location";

    private WDTCustomAlert customAlert;
    private WDTApplicationStateServiceConnection serviceConnection;
    private WDTLocation location;

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        setContentView(R.layout.activity_locationalert_detail);

        serviceConnection = new WDTApplicationStateServiceConnection();

        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);

        // loadExtras must come before showMap, which centres the map on the location field;
        // without extras both fields stay null.
        loadExtras();
        setupActionBar();
        setActionBarTitle();
        showMap();
    }

    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            customAlert = extras.getParcelable(KEY_CUSTOM_ALERT);
            location = extras.getParcelable(KEY_LOCATION);
        }
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setActionBarTitle() {
        getSupportActionBar().setTitle("Heavy Rain Event");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop keeps the two calls paired across each
        // visible period.
        serviceConnection.bindToService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        serviceConnection.unbindFromService(this);
    }

    private void showMap() {
        final WHTMapFragment mapFragment = new WHTMapFragment();
        mapFragment.setAsDetailViewWithNoHeaderBar();
        // Zoom level 8 around the alert's location, shown as a detail view without the map's
        // header bar.
        mapFragment.setMapCenter(location, 8.0F);

        // The map is the activity's only content, so Back finishes the activity.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                        R.anim.transition_from_right, R.anim.transition_to_left)
                .replace(R.id.fragmentContainer, mapFragment)
                .commit();
    }
}
