/*
 * Shows the help page in a WDTBaseWebActivity, loading the URL stored under helpUrl in
 * WDTConfigManager. onCreate registers the web view and toolbar buttons with the base class before
 * initViewAndControllers runs and the page loads. Every lifecycle callback calls super first, then
 * the matching WHTActivityHelper hook.
 */
package com.valteno.android.whitelabel.fragments.support;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.valteno.android.application.activity.WDTBaseWebActivity;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.helpers.WHTActivityHelper;

public class WHTSupportHelpActivity extends WDTBaseWebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_help);

        WHTActivityHelper.onCreate(this);

        setWebView((WebView)findViewById(R.id.webView));
        setButtons(findViewById(R.id.webToolbarPanel),
                findViewById(R.id.toolbarBackButton),
                findViewById(R.id.toolbarNextButton),
                findViewById(R.id.toolbarStopButton),
                findViewById(R.id.toolbarRefreshButton),
                findViewById(R.id.toolbarShareButton));
        super.removeWebPanel();

        ((TextView)findViewById(R.id.headerTextView)).setText("Help");

        // Comes after setWebView and setButtons, so the views are already registered with the base
        // class when it runs.
        initViewAndControllers();

        WDTConfigManager configManager = WDTConfigManager.getInstance();
        String url = configManager.stringForKey("helpUrl");

        loadUrlInWebView(url);
    }

    @Override
    public void onStart() {
        super.onStart();
        WHTActivityHelper.onStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        WHTActivityHelper.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        WHTActivityHelper.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        WHTActivityHelper.onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike the other hooks, WHTActivityHelper.onDestroy takes no activity argument.
        WHTActivityHelper.onDestroy();
    }
}
