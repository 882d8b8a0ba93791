/*
 * Receives the outcome of a frame-times request: the parsed times, or an error message.
 */
package com.valteno.android.googlemapslib;

interface FrameTimesListener
{
	void onFrameTimesTaskDidComplete(FrameTimes frameTimes);

	void onFrameTimesTaskDidFail(String error);
}
