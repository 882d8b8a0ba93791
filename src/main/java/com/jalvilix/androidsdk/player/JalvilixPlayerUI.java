/*
 * Builds the layered player view in code. A FrameLayout stacks the video, two full-size ad
 * containers and a bottom control bar, drawing them in the order they are added, so each later
 * child covers the earlier ones. Taps on the video are not handled here; they are broadcast as an
 * SDK video event for listeners elsewhere to act on.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

/**
 * The view a video session plays in: the video view, the ad containers (IMA and VPAID) above it
 * and the control bar at the bottom. A tap on the video publishes VIDEOVIEW_TABBED.
 */
public class JalvilixPlayerUI extends FrameLayout {

    public final PlayerView player;
    public final FrameLayout vpaidContainer;
    public final JalvilixControlBarUI controlBar;

    /**
     * Holds the surface view the video is drawn on.
     */
    public static class PlayerView extends FrameLayout {
        private final JalvilixSurfaceView videoView;

        public PlayerView(Context context) {
            super(context);
            videoView = new JalvilixSurfaceView(context);
            // The surface view fills this holder and stays centred in it.
            addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }

        public JalvilixSurfaceView getVideoView() {
            return videoView;
        }
    }

    /**
     * Constructor for code; layout inflation calls the two-argument one below.
     */
    public JalvilixPlayerUI(Context context) {
        this(context, null);
    }

    public JalvilixPlayerUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        player = new PlayerView(context);
        player.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap event carries no extra bundle.
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_TABBED, null);
            }
        });
        addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The container is not kept in a field, so code that shows ads in it has to find it by
        // this ID.
        FrameLayout dfpAdContainer = new FrameLayout(context);
        dfpAdContainer.setId(R.id.dfpAdContainer);
        addView(dfpAdContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        vpaidContainer = new FrameLayout(context);
        addView(vpaidContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        controlBar = new JalvilixControlBarUI(context);
        // Added last, so it draws over both ad containers. WRAP_CONTENT with BOTTOM gravity keeps
        // it to its own height at the foot of the view.
        addView(controlBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
