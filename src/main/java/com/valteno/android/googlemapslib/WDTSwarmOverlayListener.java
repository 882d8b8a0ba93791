package com.valteno.android.googlemapslib;

import java.util.Calendar;

/**
 * Receives the progress of a {@link WDTSwarmOverlay}: frames loaded for an animation, the time of
 * the frame on display, and a failed frame-times request. Calls arrive on the main thread.
 */
public interface WDTSwarmOverlayListener
{
	/**
	 * @param inFrameNum The number of frames processed so far, 0 when loading begins
	 * @param inTotalFrames The number of frames expected
	 */
	void onOverlayFrameProcessed(int inFrameNum, int inTotalFrames);

	void onOverlayDateChanged(Calendar inFrameDate);

	void onOverlayCreationFailed(String inErrorMessage);
}
