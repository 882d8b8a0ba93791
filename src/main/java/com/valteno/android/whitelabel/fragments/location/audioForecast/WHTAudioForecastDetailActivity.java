/*
 * Shows one forecast's full text on its own screen. onCreate reads a title and text from the
 * launching intent's extras, puts the title in the action bar with an up arrow, and places a
 * detail fragment built from the text into the fragment container. While started, the activity
 * keeps a binding through its service connection, made in onStart and released in onStop.
 */
package com.valteno.android.whitelabel.fragments.location.audioForecast;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

public class WHTAudioForecastDetailActivity extends AppCompatActivity {

    public static final String KEY_FORECAST_TEXT = "forecastText";
    public static final String KEY_TITLE = "forecastTitle";
    private WDTApplicationStateServiceConnection serviceConnection;
    private String forecastTitle;
    private String forecastText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioforecast_detail);

        serviceConnection = new WDTApplicationStateServiceConnection();

        // Sets the shared media config manager's unload-on-suspend flag to false; nothing in this
        // activity sets it back.
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
        
        // Must run before the title and fragment steps, because both read the fields it fills.
        loadExtras();
        enableHomeUp();
        setActionBarTitle();

        addDetailFragment();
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

    private void loadExtras() {
        Bundle extras = this.getIntent().getExtras();

        // With no extras both fields stay null, so the action bar title is set to null and the
        // fragment gets null text.
        if (extras != null) {
            forecastTitle = extras.getString(KEY_TITLE);
            forecastText = extras.getString(KEY_FORECAST_TEXT);
        }
    }

    private void enableHomeUp() {
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setActionBarTitle() {
        this.getSupportActionBar().setTitle(forecastTitle);

    }

    /**
     * Runs on every onCreate, recreation included; replace swaps out any fragment the container
     * already holds for a new one built again from the intent's text.
     */
    private void addDetailFragment() {
        WHTAudioForecastDetailFragment fragment = WHTAudioForecastDetailFragment.newInstance(forecastText);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Replace and commit the transaction.
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.commit();
    }

}
