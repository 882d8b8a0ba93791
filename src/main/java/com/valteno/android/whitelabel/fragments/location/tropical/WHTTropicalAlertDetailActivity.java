/*
 * Shows the detail screen for one tropical alert. onCreate reads the alert and location
 * parcelables from the launching intent and titles the action bar with the location's name when
 * there is one. It then places a detail fragment built from both into the fragment container. The
 * state service connection is created once in onCreate, bound in onStart and unbound in onStop, so
 * it is bound only while the activity is started.
 */
package com.valteno.android.whitelabel.fragments.location.tropical;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

public class WHTTropicalAlertDetailActivity
extends AppCompatActivity
implements WHTHeaderBar.WHTHeaderBarInterface
{
    /**
     * Created in onCreate, which always runs before onStart first binds it.
     */
    private WDTApplicationStateServiceConnection stateConnection;

    public static final String KEY_CUSTOM_ALERT = "alert";
    public static final String KEY_LOCATION = "location";

    private WDTCustomAlert alert;
    private WDTLocation location;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locationalert_detail);

        stateConnection = new WDTApplicationStateServiceConnection();
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);

        // Extras must be loaded first, because setupTitle and addDetailFragment both read the
        // alert and location fields this fills.
        loadExtras();
        setupActionBar();
        setupTitle();

        addDetailFragment();
    }

    private void loadExtras() {
        Bundle extras = getIntent().getExtras();

        // With no extras both fields stay null. The title is then left as it is, and the fragment
        // is still created, with null arguments.
        if (extras != null) {
            alert = (WDTCustomAlert)extras.getParcelable(KEY_CUSTOM_ALERT);
            location = (WDTLocation)extras.getParcelable(KEY_LOCATION);
        }
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupTitle() {
        // Both checks must pass; otherwise the action bar keeps whatever title it already had.
        if (location != null && location.getName() != null) {
            getSupportActionBar().setTitle(location.getName());
        }
    }

    protected void onStart() {
        super.onStart();

        stateConnection.bindToService(this);
    }

    protected void onStop() {
        super.onStop();

        stateConnection.unbindFromService(this);
    }

    /** The store that the detail's buy button opens here shows under this activity's action bar, with no header bar. */
    public WHTHeaderBar getHeaderBar() {
        return null;
    }

    private void addDetailFragment() {
        WHTTropicalAlertDetailFragment fragment = WHTTropicalAlertDetailFragment.newInstance(alert, location);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Uses replace rather than add, so when onCreate runs again on recreation, any fragment
        // already restored into the container is swapped out instead of stacked.
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.commit();
    }
}
