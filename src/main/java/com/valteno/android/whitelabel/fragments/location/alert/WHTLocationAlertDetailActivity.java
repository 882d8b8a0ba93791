/*
 * Shows one location alert full screen. onCreate reads the alert and location parcelables from the
 * intent extras, titles the action bar with the location name and places the detail fragment in
 * the container. A connection to the application state service is bound in onStart and unbound in
 * onStop, so it is held only while the activity is visible. The Up button returns to the parent
 * activity.
 */
package com.valteno.android.whitelabel.fragments.location.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

/**
 * Activity that shows details for a WDTAlert on an existing WDTLocation.
 */
public class WHTLocationAlertDetailActivity extends AppCompatActivity {

    /**
     * Created in onCreate so that it exists before onStart first binds it.
     */
    private WDTApplicationStateServiceConnection applicationStateConnection;
    /**
     * The list fragment's openAlertDetail uses these two keys to put the alert and the location
     * into the launch extras.
     */
    public static final String KEY_ALERT = "alert";
    public static final String KEY_LOCATION = "location";
    private WDTAlert alert;
    private WDTLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationalert_detail);
        applicationStateConnection = new WDTApplicationStateServiceConnection();
        // This sets a flag on the shared manager instance before the fragment is added.
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
        // loadExtras must run first, because the title and the fragment both read the alert and
        // location fields it fills.
        loadExtras();
        setupActionBar();
        setTitleFromLocation();
        showDetailFragment();
    }

    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        // With no extras, alert and location stay null and the default title is kept.
        if (extras != null) {
            alert = extras.getParcelable(KEY_ALERT);
            location = extras.getParcelable(KEY_LOCATION);
        }
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setTitleFromLocation() {
        if (location != null && location.getName() != null) {
            getSupportActionBar().setTitle(location.getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Returning true consumes the event, so the superclass never sees the home item.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        applicationStateConnection.bindToService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        applicationStateConnection.unbindFromService(this);
    }

    private void showDetailFragment() {
        WHTLocationAlertDetailFragment fragment = WHTLocationAlertDetailFragment.newInstance(alert, location);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A fragment restored on recreation has no alert, so it is replaced at once, before its view is made.
        transaction.replace(R.id.fragmentContainer, fragment);
        // commitNow runs the transaction synchronously, so the fragment is attached by the time
        // onCreate returns.
        transaction.commitNow();
    }
}
