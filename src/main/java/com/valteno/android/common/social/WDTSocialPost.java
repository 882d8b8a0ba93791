/*
 * Base for social posts; holds the raw source object that each post wraps.
 */
package com.valteno.android.common.social;

public abstract class WDTSocialPost {
    protected Object mPost;

    public WDTSocialPost(Object inPost) {
        mPost = inPost;
    }
}
