/*
 * Drives the overlays and controls of a JalvilixPlayerUI from playback callbacks and video events.
 * The constructor adds a spinner and an error text above the UI's children. Each later change is
 * wrapped in a Runnable and passed to onMain, which runs it at once on the main thread or posts it
 * there from any other thread. Showing the spinner hides the error, and showing the error hides
 * the spinner, so these calls leave at most one of the two up. Yes/no answers go back to the SDK
 * as an internal event, not as a callback.
 */
package com.jalvilix.androidsdk.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.data.DataEvents;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * Keeps the player UI in step with playback: the loading indicator, the error text, the control
 * bar's mode and play/pause state, and the yes/no dialog. Every view change runs on the main
 * thread.
 */
public class PlayerUIManager extends BasePlayer implements JalvilixGlobals.JalvilixVideoEventListener, DataEvents.InternalEventListener {

    private static final String TAG = PlayerUIManager.class.getSimpleName();

    private final Context context;
    private final JalvilixPlayerUI ui;
    private final ProgressBar loading;
    private final TextView errorText;
    /**
     * Bound to the main looper, so posts from worker threads run on the UI thread in the order
     * they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PlayerUIManager(Context context, JalvilixPlayerUI ui) {
        this.context = context;
        this.ui = ui;
        loading = new ProgressBar(context);
        loading.setVisibility(View.GONE);
        // Added after the UI's own children, so the spinner, and then the error text, draw above
        // the video, the ad containers and the control bar.
        ui.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        errorText = new TextView(context);
        errorText.setText(R.string.jalvilix_playback_error);
        errorText.setVisibility(View.GONE);
        ui.addView(errorText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void onMain(Runnable runnable) {
        // On the main thread the change happens before the method returns. From any other thread
        // it happens later, so the caller cannot rely on the view state right after the call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void showLoading(final boolean show) {
        onMain(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(show ? View.VISIBLE : View.GONE);
                if (show) {
                    // A new load clears a stale error; hiding the spinner leaves the error as it
                    // is.
                    errorText.setVisibility(View.GONE);
                }
            }
        });
    }

    public void printDebug(String text) {
        AnvtLog.d(TAG, text);
    }

    /**
     * A new item, a seek and the start of preparing all just show the spinner.
     */
    public void prepareForNewItem() {
        showLoading(true);
    }

    public void prepareForSeek() {
        showLoading(true);
    }

    public void onPrepareStart() {
        showLoading(true);
    }

    public void setMode(final JalvilixControlBarUI.Mode mode) {
        onMain(new Runnable() {
            @Override
            public void run() {
                ui.controlBar.setMode(mode);
            }
        });
    }

    public void onPlaybackError() {
        onMain(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.GONE);
                errorText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Ends any loading display and passes the inverse to the control bar: paused true becomes
     * playing false.
     */
    public void setPausedState(boolean paused) {
        showLoading(false);
        updatePlayPauseIcon(!paused);
    }

    public void updatePlayPauseIcon(final boolean playing) {
        onMain(new Runnable() {
            @Override
            public void run() {
                ui.controlBar.setPlaying(playing);
            }
        });
    }

    /**
     * Shows or hides the control bar.
     */
    public void onVideoViewTapped() {
        onMain(new Runnable() {
            @Override
            public void run() {
                // VISIBLE becomes GONE, which frees the bar's space. Any other state, INVISIBLE
                // included, becomes VISIBLE.
                ui.controlBar.setVisibility(ui.controlBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Asks the question; the answer is published as EVENT_DIALOG_DISMISSED carrying the given
     * extra, "id" YesNo and "isPositive".
     */
    public void showYesNoDialog(final String message, final Bundle extra) {
        onMain(new Runnable() {
            @Override
            public void run() {
                final DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The caller's extra is copied, so the added keys do not change the
                        // caller's bundle.
                        Bundle bundle = new Bundle(extra);
                        bundle.putString("id", "YesNo");
                        // Only the Yes button gives true; No and cancel give false.
                        bundle.putBoolean("isPositive", which == DialogInterface.BUTTON_POSITIVE);
                        JalvilixSDK.publishInternalEvent(DataEvents.InternalEvent.EVENT_DIALOG_DISMISSED, bundle);
                    }
                };
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, answer)
                        .setNegativeButton(android.R.string.no, answer)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling, for example with Back, is reported as No, so a
                                // cancelled dialog still publishes an answer.
                                answer.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        // Playback start or the end of buffering hides the spinner, and buffering start shows it
        // again. Other events leave the UI alone.
        if (event == JalvilixGlobals.VideoEvent.VIDEO_STARTED || event == JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED) {
            showLoading(false);
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED) {
            showLoading(true);
        }
        // Returning false leaves the event for other listeners as well.
        return false;
    }

    @Override
    public boolean onInternalEvent(DataEvents.InternalEvent event, Bundle extra) {
        return false;
    }

    @Override
    protected void reset() {
        // Hides only the spinner; an error text already shown stays visible.
        showLoading(false);
    }
}
