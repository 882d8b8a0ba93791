/*
 * Callback pair through which a frame source reports its image times and delivers each frame's
 * bitmap, index, total count and map bounds.
 */
package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Calendar;
import java.util.List;

interface FrameListener
{
	void onImageTimesAvailable(List<Calendar> imageTimes);

	void onFrameAvailable(int frameNum, int totalFrames, Bitmap bitmap, LatLngBounds bounds);
}
