/*
 * Shows the terms of use either as a web page from the eulaURL configuration value or, when that
 * value fails WDTStringUtils.isValid, as the bundled text/terms.txt asset in a scrolling TextView.
 * The layout is chosen by the same check, so each branch looks up only a view from the layout it
 * inflated. The service connection is bound in onStart and unbound in onStop, and onStart turns
 * off fragment unloading on suspend.
 */
package com.valteno.android.whitelabel.fragments.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

public class WHTSupportTermsOfUseActivity extends AppCompatActivity {

    private WDTApplicationStateServiceConnection serviceConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for EULA URL
        WDTConfigManager configManager = WDTConfigManager.getInstance();
        String eulaURL = configManager.stringForKey("eulaURL");
        // Computed once and used both to pick the layout and to pick the branch below, so the two
        // cannot disagree.
        boolean hasEulaURL = WDTStringUtils.isValid(eulaURL);

        setContentView(hasEulaURL ? R.layout.activity_support_webpage : R.layout.activity_support_terms);

        // Configure application state service connection
        serviceConnection = new WDTApplicationStateServiceConnection();

        // View
        if (hasEulaURL) {
            WebView webView = (WebView) findViewById(R.id.webView);
            webView.loadUrl(eulaURL);
        }
        else {
            TextView termsOfUseText = (TextView) findViewById(R.id.termsOfUseText);
            // ScrollingMovementMethod lets the TextView scroll long text by itself rather than
            // through a scroll container.
            termsOfUseText.setMovementMethod(new ScrollingMovementMethod());
            WDTFileUtils.readAssetIntoTextView("text/terms.txt", termsOfUseText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Terms of Use");
        // Returning false keeps the options menu hidden; only the action bar is configured.
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Configure application state service connection
        serviceConnection.bindToService(this);

        // Media Configuration
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Application State
        serviceConnection.unbindFromService(this);
    }
}
