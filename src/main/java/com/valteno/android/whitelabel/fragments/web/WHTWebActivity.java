/*
 * Hosts the web layout in a full activity and forwards each lifecycle step, from onCreate to
 * onDestroy, to the shared activity helper after the base class handles it. Each resume also
 * records an "appear" analytics event.
 */
package com.valteno.android.whitelabel.fragments.web;

import android.content.Intent;
import android.os.Bundle;

import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.application.activity.WDTBaseFragmentActivity;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.helpers.WHTActivityHelper;

/**
 * Simple FragmentActivity wrapper for Web.
 *
 */
public class WHTWebActivity extends WDTBaseFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the layout.
        setContentView(R.layout.activity_web);
        
        WHTActivityHelper.onCreate(this);
    }
    
    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
		// Only passes results on to the base class, which can route them to the fragments in this
		// activity.
		super.onActivityResult(inRequestCode, inResultCode, inData);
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
        
        // Tracked on every resume, so returning from another screen counts as another appearance.
        WDTAnalyticsManager.getInstance().trackEvent("appear");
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
        
        WHTActivityHelper.onDestroy();
    }
}
