/*
 * Full-screen activity that shows the terms text from the app assets in a scrollable TextView,
 * with an up arrow in the action bar. onCreate sets the layout, creates the service connection,
 * sets up the action bar and loads the text. The connection is bound in onStart and released in
 * onStop.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.whitelabel.R;

public class WHTTermsConditionsActivity extends AppCompatActivity {

    private WDTApplicationStateServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termsconditions);
        serviceConnection = new WDTApplicationStateServiceConnection();

        setupActionBar();
        loadTerms();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the bar supplied by the activity theme and is dereferenced
        // directly here.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void loadTerms() {
        TextView textView = (TextView) findViewById(R.id.textView);
        // The path is relative to the app's assets folder. It is the same file the terms dialog
        // reads, so both screens show identical text.
        WDTFileUtils.readAssetIntoTextView("text/terms.txt", textView);
        // Without a movement method, text longer than the TextView would be clipped instead of
        // scrolling within the view.
        textView.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unbind in onStop, so the service stays bound only while the activity is
        // visible.
        serviceConnection.bindToService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        serviceConnection.unbindFromService(this);
    }
}
