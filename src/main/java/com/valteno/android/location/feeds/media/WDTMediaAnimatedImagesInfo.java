/*
 * Plain public holder for an animated image's frame list, pixel size, cycle count, and frame and
 * pause durations.
 */
package com.valteno.android.location.feeds.media;

import java.util.ArrayList;

/**
 * Contains animated images info.
 */
public class WDTMediaAnimatedImagesInfo {
    public ArrayList<String> mFrameList;
    public int mWidth;
    public int mHeight;
    public int mCycles;
    public float mPauseDuration;
    public float mFrameDuration;
}
