/*
 * Plays one video URL in a VideoView with the platform MediaController, showing a progress bar
 * until the player is prepared. setVideoUrl must be called before the activity is created, because
 * onActivityCreated reads the URL once to set up playback. On phones a full-screen button switches
 * the requested orientation between portrait and landscape. When playback ends, the fragment
 * returns to portrait if needed and pops the back stack. Errors show a message box, and tapping it
 * hands the URL to an external video app.
 */
package com.valteno.android.whitelabel.fragments.mediaViewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

public class WHTMediaVideoViewerFragment extends Fragment {

    private VideoView videoView;
    private ProgressBar progressBar;
    private View fullScreenButton;
    private TextView messageBox;
    private String mVideoUrl;
    private JsonObject mediaConfig;
    /**
     * Tracks the orientation this fragment last requested, not the device's actual orientation.
     */
    private boolean portraitMode = true;
    /**
     * Set when playback ends and cleared when the player is prepared; while set, toggleOrientation
     * cannot switch to landscape.
     */
    private boolean playbackCompleted = false;

    public WHTMediaVideoViewerFragment() {}

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        View rootView = inInflater.inflate(R.layout.fragment_media_video_viewer, inContainer, false);
        videoView = (VideoView) rootView.findViewById(R.id.videoView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        fullScreenButton = rootView.findViewById(R.id.fullScreenButton);
        messageBox = (TextView) rootView.findViewById(R.id.messageBox);

        // Consuming every touch stops it from reaching views beneath this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // consume all touches on this view
            }
        });

        fullScreenButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOrientation();
            }
        });

        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);

        return rootView;
    }

    public void setVideoUrl( String inString ) {
        mVideoUrl = inString;
    }

    public void setMediaConfig(JsonObject inMediaConfig ) {
        mediaConfig = inMediaConfig;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WDTDebugUtils.log("mVideoUrl: " + mVideoUrl);

        // With no URL no listeners are attached and nothing plays.
        if (mVideoUrl != null) {
            try
            {
                MediaController mediaController = new MediaController(getActivity());
                mediaController.setAnchorView(videoView);

                Uri uri = Uri.parse(mVideoUrl);
                videoView.setMediaController(mediaController);
                videoView.setVideoURI(uri);
            }
            catch (Exception e)
            {
                // A failure while setting the URI shows the error box, but the listeners below are
                // still attached.
                showError("Error in url");
                WDTDebugUtils.log("Error: " + e.getMessage());
                e.printStackTrace();
            }

            videoView.requestFocus();

            // Playback starts only here, once the player has finished preparing; the full-screen
            // button appears only then, and only on phones.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Close the progress bar and play the video
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                    if( WDTDeviceUtils.isPhone() ) {
                        fullScreenButton.setVisibility(View.VISIBLE);
                    }
                    playbackCompleted = false;
                    videoView.start();
                }
            });

            videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The flag is set before toggleOrientation, so the toggle can only return to
                    // portrait and never switch to landscape.
                    playbackCompleted = true;
                    fullScreenButton.setVisibility(View.GONE);
                    toggleOrientation();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    showError("Error in feed");

                    WDTDebugUtils.log("MediaPlayer error: " + what + ", " + extra);
                    // Returning true marks the error as handled, so VideoView neither shows its
                    // own dialog nor calls the completion listener.
                    return true;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the fragment forces portrait on phones so the activity does not stay in
        // landscape.
        if( WDTDeviceUtils.isPhone() ) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            portraitMode = true;
        }
    }
    private void showError(String inMessage) {
        progressBar.setVisibility(View.GONE);
        fullScreenButton.setVisibility(View.GONE);
        messageBox.setVisibility(View.VISIBLE);

        // The message box becomes a fallback that opens the video in an external app.
        messageBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryPlayingVideoInOSMediaPlayer();
            }
        });
    }

    private void toggleOrientation() {
        if( WDTDeviceUtils.isPhone() ) {
            // Portrait before the end switches to landscape; landscape always switches back to
            // portrait.
            if (portraitMode) {
                if (!playbackCompleted) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    portraitMode = false;
                }
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                portraitMode = true;
            }
        }
    }

    public void tryPlayingVideoInOSMediaPlayer() {
        // The parameters join with "?" when the URL has no query and with "&" when it already has
        // one.
        String videoUriString = mVideoUrl + ((mVideoUrl.contains("?")) ? "&" : "?") + "start=0&hack=tmp.m3u8";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // With no installed app that handles video/mp4 for this URI, nothing opens and the failure
        // is only logged.
        intent.setDataAndType(Uri.parse(videoUriString), "video/mp4");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            WDTDebugUtils.log("No activity for video: " + e.getMessage());
        }
    }
}
