/*
 * Detail screen for a lightning alert: it reads a location and a push alert, which may be null,
 * from the launching intent and shows them in a WHTLightningDetailFragment. Every thirty seconds
 * it refreshes the action bar title. The service connection is bound on start and unbound on stop.
 * The title timer is created on the first resume and is then paused and resumed with the activity.
 */
package com.valteno.android.whitelabel.fragments.location.lightning;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.core.extras.WDTTimer;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.utils.WDTDateUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.helpers.WHTAlertHelper;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

public class WHTLightningDetailActivity extends AppCompatActivity {

    // Constants --------------------------------------------------------------
    public static final String KEY_LOCATION  = "location";
    /**
     * Both keys must match the extras that WHTLightningAlertListFragment puts when it launches
     * this activity.
     */
    public static final String KEY_PUSHALERT = "pushalert";

    // Members ----------------------------------------------------------------
    private final long refreshIntervalMillis = WDTDateUtils.MILLIS_PER_SECOND * 30;

    private WDTPushAlert pushAlert;
    private WDTLocation location;
    private WDTApplicationStateServiceConnection serviceConnection;
    private WDTTimer titleTimer;

    // Overrides --------------------------------------------------------------
    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        // Extras are read before the fragment is created, because the fragment is built from the
        // location and alert they hold.
        super.onCreate(inSavedInstanceState);
        setContentView(R.layout.activity_locationalert_detail);

        serviceConnection = new WDTApplicationStateServiceConnection();
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);

        readIntentExtras();
        setupActionBar();
        showDetailFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unbind in onStop, so the connection is held only between start and stop.
        serviceConnection.bindToService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.serviceConnection.unbindFromService(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created once and then paused and resumed, so a later resume does not start a second
        // timer.
        if(this.titleTimer == null) {
            this.titleTimer = new WDTTimer(this.titleUpdater, this.refreshIntervalMillis, 0, true);
        }
        else {
            this.titleTimer.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(this.titleTimer != null) {
            this.titleTimer.pause();
        }
    }

    // Runnables --------------------------------------------------------------
    private Runnable titleUpdater = new Runnable() {

        // Takes the first usable title: the all-clear duration, else the location name, else a
        // fixed label. For example, with no duration and an invalid name the bar reads "Lightning
        // Detail". Nothing changes while location is null.
        @Override
        public void run() {
            if (location != null) {
                String title = WHTAlertHelper.getLightningAllClearDuration(location);
                if (WDTStringUtils.isEmpty(title)) {
                    title = location.getName();
                    if (!WDTStringUtils.isValid(title)) {
                        title = "Lightning Detail";
                    }
                }
                getSupportActionBar().setTitle(title);
            }
        }
    };

    // Private methods --------------------------------------------------------
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Without extras both fields stay null, so the title timer never changes the title.
        if (extras != null) {
            this.location = extras.getParcelable(KEY_LOCATION);
            this.pushAlert = extras.getParcelable(KEY_PUSHALERT);

            if (this.location != null) {
                this.location.getLightningFeed();
            }
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void showDetailFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // newInstance returns a fragment only when the location is non-null.
        WHTLightningDetailFragment locationAlertDetailFragment = WHTLightningDetailFragment.newInstance(this.pushAlert, this.location);

        ft.replace(R.id.fragmentContainer, locationAlertDetailFragment);
        ft.commit();
    }
}
