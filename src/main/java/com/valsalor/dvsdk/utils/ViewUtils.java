package com.valsalor.dvsdk.utils;

import android.view.View;

/**
 * Geometry of a view on the screen.
 */
public interface ViewUtils {
    /**
     * @return the area in pixels of the view that shows on the screen, 0 when it doesn't show
     */
    int getVisibleArea(View view);
}
