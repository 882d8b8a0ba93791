package com.valsalor.dvsdk.managers;

import android.view.View;

/**
 * Measures how much of a view shows.
 */
public interface ViewabilityManager {
    /**
     * @return the share of the view's area that shows on the screen, 0 to 100, or -1 when the view
     * can't be measured (not attached to a window, or of no size)
     */
    int getViewablePercentage(View view);
}
