// Stand-in for the Jalvilix VPAID ad view (an interactive ad renderer, not rebuilt): shows a plain
// "Ad" placeholder in the container for the ad's duration, then ends the ad.
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.VastAd;

public class VpaidAdHandler extends BasePlayer {

    private final ViewGroup container;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public VpaidAdHandler(ViewGroup container) {
        this.container = container;
    }

    public void play(final VastAd vast) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView placeholder = new TextView(container.getContext());
                placeholder.setText("Ad");
                placeholder.setGravity(Gravity.CENTER);
                container.addView(placeholder);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
                Bundle bundle = new Bundle();
                bundle.putBoolean("curIsAd", true);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, bundle);
            }
        }, vast.getDuration() * 1000L);
    }

    @Override
    protected void reset() {
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                container.removeAllViews();
            }
        });
    }
}
