/*
 * Keeps a LinearLayout pinned to the toolbar's right edge and lets callers place views in it from
 * left to right, with a fixed-width spacer between neighbours. The container is created in every
 * constructor but is attached to the toolbar only in onFinishInflate. addRightItem and reset work
 * on the container directly. The margin and the spacer are both wider on tablets.
 */
package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valteno.android.utils.WDTDeviceUtils;

/**
 * Toolbar that holds right-aligned items in a row. When an item is added after
 * another one, a spacer view is inserted between them.
 */
public class WHTHeaderBar extends Toolbar {

    /**
     * Row that receives every item and spacer added through addRightItem.
     */
    private LinearLayout contentLayout;

    public WHTHeaderBar(final Context inContext, final AttributeSet inAttrs, final int inDefStyle) {
        super(inContext, inAttrs, inDefStyle);
        initContainer(inContext);
    }


    public WHTHeaderBar(final Context inContext, final AttributeSet inAttrs) {
        super(inContext, inAttrs);
        initContainer(inContext);
    }


    public WHTHeaderBar(final Context inContext) {
        super(inContext);
        initContainer(inContext);
    }


    private void initContainer(final Context context) {
        contentLayout = new LinearLayout(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Wrap-width and full-height, so the row grows with its items and spans the toolbar's
        // height.
        final Toolbar.LayoutParams containerLayoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        containerLayoutParams.rightMargin = getRightMargin();
        containerLayoutParams.gravity = Gravity.RIGHT;


        addView(contentLayout, containerLayoutParams);
    }

    /**
     * Lets an owner hand out its header bar to callers.
     */
    public interface WHTHeaderBarInterface {

        public WHTHeaderBar getHeaderBar();
    }


    /**
     * Removes items and spacers together, so the next addRightItem starts without a leading
     * spacer.
     */
    public void reset() {
        contentLayout.removeAllViews();
    }

    public void addRightItem(final View inView) {
        // A spacer goes in only when the row already holds something, so n items get n - 1
        // spacers.
        if (contentLayout.getChildCount() > 0) {
            final int spacerWidth = getSpacerWidth();
            final LinearLayout.LayoutParams spacerLP = new LinearLayout.LayoutParams(spacerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            final View spacer = new View(inView.getContext());
            contentLayout.addView(spacer, spacerLP);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                     ViewGroup.LayoutParams.MATCH_PARENT);
        // An item that already has LinearLayout params keeps them, with only gravity overridden;
        // any other params are replaced with wrap-width, full-height ones.
        final ViewGroup.LayoutParams originalLP = inView.getLayoutParams();
        if (originalLP != null && originalLP instanceof LinearLayout.LayoutParams) {
            lp = (LinearLayout.LayoutParams) originalLP;
        }
        lp.gravity = Gravity.CENTER_VERTICAL;


        contentLayout.addView(inView, lp);
    }

    /**
     * 5 units on phones and 10 on tablets, converted by WDTDeviceUtils.devicePixelsToPixels and
     * truncated to int.
     */
    private int getRightMargin() {
        final boolean isTablet = WDTDeviceUtils.isTablet();
        final float rightMarginDeviceSpace = isTablet ? 10 : 5;
        return (int) WDTDeviceUtils.devicePixelsToPixels(rightMarginDeviceSpace);
    }

    /**
     * Twice the right margin: 10 units on phones and 20 on tablets, converted the same way.
     */
    private int getSpacerWidth() {
        final boolean isTablet = WDTDeviceUtils.isTablet();
        final float spacerWidthDeviceSpace = isTablet ? 20 : 10;
        return (int) WDTDeviceUtils.devicePixelsToPixels(spacerWidthDeviceSpace);
    }
}
