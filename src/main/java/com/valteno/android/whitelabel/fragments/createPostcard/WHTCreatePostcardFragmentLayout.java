/*
 * Behaves as a plain RelativeLayout: each of its three constructors passes its arguments to the
 * matching super constructor and then calls init.
 */
package com.valteno.android.whitelabel.fragments.createPostcard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WHTCreatePostcardFragmentLayout extends RelativeLayout {

    public WHTCreatePostcardFragmentLayout(Context inContext) {
        super(inContext);
        init(inContext);
    }

    public WHTCreatePostcardFragmentLayout(Context inContext,
                                            AttributeSet inAttrs) {
        super(inContext, inAttrs);
        init(inContext);
    }

    public WHTCreatePostcardFragmentLayout(Context inContext,
                                            AttributeSet inAttrs, int inDefStyle) {
        super(inContext, inAttrs, inDefStyle);
        init(inContext);
    }

    /**
     * Every constructor calls this shared hook; it is empty, so construction adds nothing to
     * RelativeLayout.
     */
    private void init(Context inContext) {

    }
}
