/*
 * Builds the player's control bar in code as a horizontal row: a play/pause button, a LIVE label
 * and a cast button. Clicking play/pause does not touch playback directly; it publishes
 * REQUEST_TOGGLE_PP as an internal event for whichever listener acts on it. The bar shows state
 * only when setPlaying and setMode are called from outside.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

/**
 * The player's control bar: a play/pause button, a LIVE label for live streams and the cast
 * button.
 */
public class JalvilixControlBarUI extends LinearLayout {

    public enum Mode {
        VOD, LIVE
    }

    private final Button playPauseButton;
    private final TextView liveLabel;
    private final Button castButton;

    public JalvilixControlBarUI(Context context) {
        super(context);
        setOrientation(HORIZONTAL);

        playPauseButton = new Button(context);
        playPauseButton.setText(R.string.jalvilix_play);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null extra becomes an empty Bundle in publishInternalEvent, so listeners can
                // read it without a null check.
                JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.REQUEST_TOGGLE_PP, null);
            }
        });
        addView(playPauseButton);

        liveLabel = new TextView(context);
        liveLabel.setText(R.string.jalvilix_live);
        // Hidden with GONE rather than INVISIBLE, so in VOD mode the label takes no room in the
        // row.
        liveLabel.setVisibility(GONE);
        addView(liveLabel);

        castButton = new Button(context);
        castButton.setText(R.string.jalvilix_cast);
        addView(castButton);
    }

    /**
     * The bar sets no click handler on this button, so whatever handles casting has to attach it
     * to the view returned here.
     */
    public View getCastButton() {
        return castButton;
    }

    public void setMode(Mode mode) {
        liveLabel.setVisibility(mode == Mode.LIVE ? VISIBLE : GONE);
    }

    public void setPlaying(boolean playing) {
        playPauseButton.setText(playing ? R.string.jalvilix_pause : R.string.jalvilix_play);
    }
}
