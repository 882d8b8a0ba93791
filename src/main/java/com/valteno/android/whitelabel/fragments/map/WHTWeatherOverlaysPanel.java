/*
 * A slide-in panel that wraps the overlay list. toggle flips the open flag and animates the panel
 * vertically by its layout height; after a closing animation it hides the panel. A click on a list
 * item closes the panel and reports that row's product id to the registered listener. setProductId
 * must be called after inflation to fill the list, check the current product and attach click
 * handling. Legend drawables are looked up by a naming pattern on the overlay group.
 */
package com.valteno.android.whitelabel.fragments.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;

public class WHTWeatherOverlaysPanel extends LinearLayout implements AdapterView.OnItemClickListener {
    public interface WDTOnOverlayChangedListener {
        public void onOverlayChanged(String inOverlayType);
    }

    /**
     * In milliseconds. The default of 200 is kept unless the styleable attribute supplies another
     * value.
     */
    private int animationDuration = 200;
    private WHTWeatherOverlaysListView overlaysList;
    private boolean open = false;
    private WDTOnOverlayChangedListener overlayListener = null;

    public WHTWeatherOverlaysPanel(Context inContext, AttributeSet inAttrs) {
        super(inContext, inAttrs);

        // Load animation duration attr
        TypedArray a = inContext.obtainStyledAttributes(inAttrs, R.styleable.WHTWeatherOverlaysPanel, 0, 0);
        // Index 0 is the first attribute in the styleable. If that attribute is absent, the
        // default above is used.
        animationDuration = a.getInt(0, animationDuration);
        a.recycle();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // setProductId uses this field, so it can only run after inflation has finished.
        overlaysList = (WHTWeatherOverlaysListView) findViewById(R.id.weatherOverlaysList);
    }

    public void setProductId(Context inContext, String inProductId) {
        overlaysList.refresh(inContext);
        overlaysList.setCheckedItem(inProductId);
        // The click listener is attached only here. List clicks do nothing until setProductId has
        // been called once.
        overlaysList.setOnItemClickListener(this);
    }

    public void setOnOverlayChangedListener(WDTOnOverlayChangedListener inListener) {
        overlayListener = inListener;
    }

    public boolean isOpen() {
        return open;
    }

    public void toggle() {
        // The flag flips before the animation starts, so during an animation isOpen reports the
        // state being moved to.
        open = !open;

        Animation animation;
        if (open) {
            setVisibility(VISIBLE);
            // Opening starts the panel one layout height below its place and slides it up to zero.
            // For a height of 300 px, it moves from 300 to 0.
            animation = new TranslateAnimation(0, 0, getLayoutParams().height, 0);
        } else {
            animation = new TranslateAnimation(0, 0, 0, getLayoutParams().height);
            // Only the closing animation gets hideListener. The panel stays visible while it
            // slides out and turns GONE when the animation ends.
            animation.setAnimationListener(hideListener);
        }
        animation.setDuration(animationDuration);
        animation.setInterpolator(new AccelerateInterpolator(1));
        startAnimation(animation);
    }

    /**
     * Hides the panel once the closing animation ends
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // nothing
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
            // nothing
        }
    };

    //** Legend methods *********************************************************

    public int legendColorsDrawable(String inOverlayGroup) {
        // Builds the drawable name from the group; for group "radar" the name is
        // "legend_radar_colors". A result of 0 is treated as "no drawable" by hasLegend.
        return WDTResourceUtils.getDrawableId(String.format("legend_%s_colors", inOverlayGroup));
    }

    public int legendTextDrawable(String inOverlayGroup) {
        return WDTResourceUtils.getDrawableId(String.format("legend_%s_text", inOverlayGroup));
    }

    public boolean hasLegend(String inOverlayGroup) {
        boolean hasColor = (legendColorsDrawable(inOverlayGroup) != 0);
        boolean hasText = (legendTextDrawable(inOverlayGroup) != 0);

        // A legend exists only when both the colour drawable and the text drawable are present.
        return (hasColor && hasText);
    }

    @Override
    public void onItemClick(AdapterView<?> inAdapterView, View inView, int inPosition, long inId) {
        // Collapse overlay menu
        toggle();

        // Notify menu controller
        if (overlayListener != null) {
            // Looks up the same list view that overlaysList holds. The clicked position maps to
            // its product id through productIds.
            WHTWeatherOverlaysListView listView = (WHTWeatherOverlaysListView) findViewById(R.id.weatherOverlaysList);
            String productId = listView.productIdForIndex(inPosition);
            overlayListener.onOverlayChanged(productId);
        }
    }
}
