package com.valsalor.dvsdk.utils;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

public class ViewUtilsImpl implements ViewUtils {

    /**
     * The view's rectangle clipped by its parents and by the screen. A view that is detached, hidden
     * (itself or a parent), fully transparent or in a hidden window shows nothing.
     */
    @Override
    public int getVisibleArea(View view) {
        if (!view.isAttachedToWindow() || !view.isShown() || view.getAlpha() == 0f
                || view.getWindowVisibility() != View.VISIBLE) {
            return 0;
        }
        Rect visible = new Rect();
        if (!view.getGlobalVisibleRect(visible)) {
            return 0;
        }
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        if (!visible.intersect(0, 0, metrics.widthPixels, metrics.heightPixels)) {
            return 0;
        }
        return visible.width() * visible.height();
    }
}
