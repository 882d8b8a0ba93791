package com.jalvilix.androidsdk.player;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Interface for seek bar UI elements
 */
public interface SeekBarUI extends View.OnTouchListener
{
    /**
     * Receives seek events from a SeekBarUI. Progress values are percentages from 0 to 100, not
     * 0-1 fractions.
     */
    interface SeekBarUIListener
    {
        /**
         * Called by SeekBarUI when the user is starting to track the SeekBarUI.
         */
        public void onStartTrackTouchEvent( );

        /**
         * Called by SeekBarUI when onProgressChanged is triggered on the SeekBarUI.
         *
         * @param progress The progress percentage as a float
         */
        public void onProgressChangeEvent( float progress );

        /**
         * Called by SeekBarUI when the user stops tracking the SeekBarUI.
         *
         * @param newProgressValue The progress percentage as a float
         */
        public void onStopTrackTouchEvent( float newProgressValue );
    }

    /**
     * Lower bound of the progress percentage; MAX_PROGRESS is the upper bound.
     */
    float MIN_PROGRESS = 0.0F;
    float MAX_PROGRESS = 100.0F;
    /**
     * Scale of the percentage range, e.g. a fraction of 0.25 matches a progress of 25.
     */
    float PROGRESS_SCALE = 100.0F;

    /**
     * Handles a progress change of the SeekBarUI
     *
     * @param progress The progress percentage as a float
     */
    public void onProgressChangeEvent( float progress );

    /**
     * Handles the start of tracking on the SeekBarUI
     */
    public void onStartTrackTouchEvent( );

    /**
     * Handles the end of tracking on the SeekBarUI
     *
     * @param newProgressValue The progress percentage as a float
     */
    public void onStopTrackTouchEvent( float newProgressValue );

    /**
     * Sets the drawable object to be used as the progress bar
     *
     * @param drawable
     */
    public void setProgressDrawable( Drawable drawable );

    /**
     * Sets the drawable object to be used as the secondary progress bar
     *
     * @param drawable
     */
    public void setSecondaryProgressDrawable( Drawable drawable );

    /**
     * Sets the drawable for the SeekBarUI thumb
     *
     * @param drawable
     */
    public void setThumbDrawable( Drawable drawable );

    /**
     * Sets the progress of the SeekBarUI thumb
     *
     * @param progressPercentage The progress percentage as a value from 0-100
     */
    public void setProgress( float progressPercentage );

    /**
     * Sets the listener for the SeekBarUI to callback events
     *
     * @param listener
     */
    public void setJalvilixSeekBarUIListener( SeekBarUIListener listener );

    /**
     * Set the ad-markers, an array of double
     *
     * @param markers
     */
    public void setAdMarkers( double[] markers );
}
