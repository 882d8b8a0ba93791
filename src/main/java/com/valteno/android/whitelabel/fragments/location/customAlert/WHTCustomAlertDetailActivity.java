/*
 * Shows one custom alert for a location. onCreate reads the alert and location as parcelables from
 * the intent extras, sets the location name as the action bar title with an up arrow, and adds a
 * detail fragment for them unless one was restored into the container. The service connection is
 * bound in onStart and unbound in onStop, and the header bar interface is answered with no header
 * bar.
 */
package com.valteno.android.whitelabel.fragments.location.customAlert;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

public class WHTCustomAlertDetailActivity extends AppCompatActivity implements WHTHeaderBar.WHTHeaderBarInterface {

    /**
     * Both keys are expected to carry Parcelable values in the launching intent's extras.
     */
    public static final String KEY_CUSTOM_ALERT = "alert";
    public static final String KEY_LOCATION = "location";

    private WDTApplicationStateServiceConnection serviceConnection;
    private WDTCustomAlert alert;
    private WDTLocation location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationalert_detail);

        serviceConnection = new WDTApplicationStateServiceConnection();

        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);

        loadExtras();
        enableHomeUp();
        setTitleFromLocation();
        addDetailFragment();
    }

    private void loadExtras() {

        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            // Without extras both fields stay null, and a newly added fragment is then built with
            // null alert and location.
            alert = extras.getParcelable(KEY_CUSTOM_ALERT);
            location = extras.getParcelable(KEY_LOCATION);
        }
    }

    private void enableHomeUp() {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * When the location or its name is null, the title is left unset here.
     */
    private void setTitleFromLocation() {

        if (location != null && location.getName() != null) {
            this.getSupportActionBar().setTitle(location.getName());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        serviceConnection.bindToService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        serviceConnection.unbindFromService(this);
    }

    /** The store that the detail's buy button opens here shows under this activity's action bar, with no header bar. */
    @Override
    public WHTHeaderBar getHeaderBar() {
        return null;
    }

    private void addDetailFragment() {

        // A fragment restored on recreation stays; it reads its alert back from its saved state.
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null) {
            return;
        }

        // Only reached when the container is empty, so add is used rather than replace.
        WHTCustomAlertDetailFragment fragment = WHTCustomAlertDetailFragment.newInstance(alert, location);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Add and commit the transaction.
        transaction.add(R.id.fragmentContainer, fragment);
        transaction.commit();
    }

}
