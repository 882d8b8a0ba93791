/*
 * Portrait, title-less splash screen that shows an image through WDTInterfaceUtils.showSplash with
 * a duration of 2000 and, when the splash completes, finishes itself and starts WHTMainActivity.
 */
package com.valteno.android.whitelabel.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;

public class WHTSplashActivity extends Activity {

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);

        // Do *NOT* call `setContentView()` before requesting a window feature
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // Locks the splash to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        WDTInterfaceUtils.showSplash(this, (ImageView) findViewById(R.id.splashView), 2000, new WDTInterfaceUtils.WDTInterfaceSplashCallback() {
            @Override
            public void onSplashCompleted() {
                // Finishing removes the splash from the back stack, so Back from the main screen
                // does not return here.
                WHTSplashActivity.this.finish();
                final Intent mainActIntent = new Intent(WHTSplashActivity.this, WHTMainActivity.class);
                startActivity(mainActIntent);
            }
        });
    }
}
