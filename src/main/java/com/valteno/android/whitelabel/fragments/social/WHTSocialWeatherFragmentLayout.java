/*
 * A RelativeLayout subclass whose three constructors each call initLayout, an empty hook, so it
 * lays out its children the same way a plain RelativeLayout does.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WHTSocialWeatherFragmentLayout extends RelativeLayout {
    public WHTSocialWeatherFragmentLayout(Context inContext) {
        super(inContext);
        initLayout(inContext);
    }

    public WHTSocialWeatherFragmentLayout(Context inContext, AttributeSet inAttrs) {
        super(inContext, inAttrs);
        initLayout(inContext);
    }

    public WHTSocialWeatherFragmentLayout(Context inContext, AttributeSet inAttrs, int inDefStyle) {
        super(inContext, inAttrs, inDefStyle);
        initLayout(inContext);
    }
    
    /**
     * Empty, so construction adds nothing to RelativeLayout.
     */
    private void initLayout(Context inContext) {
    }
}
