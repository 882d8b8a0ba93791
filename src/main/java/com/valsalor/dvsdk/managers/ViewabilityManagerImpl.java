/*
 * Divides the on-screen area from ViewUtils by the view's full width times height, using long math
 * so large views do not overflow int.
 */
package com.valsalor.dvsdk.managers;

import android.view.View;

import com.valsalor.dvsdk.utils.ViewUtils;

public class ViewabilityManagerImpl implements ViewabilityManager {
    private final ViewUtils viewUtils;

    public ViewabilityManagerImpl(ViewUtils viewUtils) {
        this.viewUtils = viewUtils;
    }

    @Override
    public int getViewablePercentage(View view) {
        long area = (long) view.getWidth() * view.getHeight();
        if (!view.isAttachedToWindow() || area == 0) {
            return -1;
        }
        // Integer division rounds down: in a 400×300 view (120000) with 59999 visible pixels, this
        // gives 49.
        return (int) (100L * viewUtils.getVisibleArea(view) / area);
    }
}
