/*
 * Starts video playback for RSS items, either in a full-screen viewer fragment or inside an
 * existing VideoView. The item-based overloads ask the item for the video variant that suits a
 * target size (screen pixels, or the view's current dimensions) and pass its URL to the URL-based
 * overloads. Those log a "video" analytics event when a config is given and then start playback.
 * getVideoContent performs the same size-based lookup without playing anything.
 */
package com.valteno.android.whitelabel.helpers;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssItem;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssMediaContent;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssMediaSize;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaVideoViewerFragment;

public class WHTVideoHelper {

    public static void playVideoFullscreen(final WDTRssItem inRssItem, final Fragment inFragmentToHide, final JsonObject inAnalyticsConfig) {
        final int screenWidth = WDTDeviceUtils.getScreenPixelWidth();
        final int screenHeight = WDTDeviceUtils.getScreenPixelHeight();

        // The screen size is the target because the viewer fills the full-screen layout; when the
        // item has no matching video content, nothing happens.
        final WDTRssMediaContent videoContent = inRssItem.getVideoContent(new WDTRssMediaSize(screenWidth, screenHeight));

        if (videoContent != null) {
            playVideoFullscreen(videoContent.mUrl, inFragmentToHide, inAnalyticsConfig);
        }
    }

    public static void playVideoFullscreen(final String inVideoUrl, final Fragment inFragmentToHide, final JsonObject inAnalyticsConfig) {
        // An invalid URL skips both tracking and the fragment transaction, so no event is logged
        // for a viewer that never opens.
        if (WDTStringUtils.isValid(inVideoUrl)) {
            final WHTMediaVideoViewerFragment mediaVideoViewerFragment = new WHTMediaVideoViewerFragment();
            mediaVideoViewerFragment.setVideoUrl(inVideoUrl);

            if (inAnalyticsConfig != null) {
                WDTAnalyticsManager.getInstance().trackEvent("video", inAnalyticsConfig, null);
            }

            // The viewer is added over R.id.fullScreenLayout and the caller is hidden. The
            // transaction is put on the back stack under the caller's tag, so Back pops the viewer
            // and shows the caller again. The four animations are enter, exit, pop-enter and
            // pop-exit. The caller must be attached to an activity here.
            inFragmentToHide.getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left, R.anim.transition_to_right, R.anim.transition_from_left)
                    .add(R.id.fullScreenLayout, mediaVideoViewerFragment)
                    .hide(inFragmentToHide)
                    .addToBackStack(inFragmentToHide.getTag())
                    .commit();
        }
    }

    public static void playVideoEmbedded(final VideoView inVideoView, final WDTRssItem inItem, final JsonObject inAnalyticsConfig) {
        // Both values are zero until the view has been laid out, so the size match is only
        // meaningful after layout.
        final int videoWidth = inVideoView.getWidth();
        final int videoHeight = inVideoView.getHeight();

        final WDTRssMediaContent videoContent = inItem.getVideoContent(new WDTRssMediaSize(videoWidth, videoHeight));
        if (videoContent != null) {
            playVideoEmbedded(inVideoView, videoContent.mUrl, inAnalyticsConfig);
        }
    }

    public static void playVideoEmbedded(final VideoView inVideoView, final String inVideoUrl, final JsonObject inAnalyticsConfig) {
        // Tracking runs before the URI is set, so the event is logged regardless of whether
        // playback later succeeds.
        if (inAnalyticsConfig != null) {
            WDTAnalyticsManager.getInstance().trackEvent("video", inAnalyticsConfig, null);
        }
        inVideoView.setVideoURI(Uri.parse(inVideoUrl));

        // A fresh controller is attached on every call, giving the view its play, pause and seek
        // controls.
        MediaController mc = new MediaController(inVideoView.getContext());
        inVideoView.setMediaController(mc);

        inVideoView.requestFocus();
        inVideoView.start();
    }

    /**
     * @return a video-based WDTRssMediaContent that was found, null otherwise
     */
    public static WDTRssMediaContent getVideoContent(final WDTRssItem inRssItem, final View inContentView) {
        // The result is null when either argument is null; otherwise it is whatever the item
        // returns for the view's current size.
        final WDTRssMediaContent mediaContentVideo;
        if (inRssItem != null && inContentView != null) {
            final int videoWidth = inContentView.getWidth();
            final int videoHeight = inContentView.getHeight();

            mediaContentVideo = inRssItem.getVideoContent(new WDTRssMediaSize(videoWidth, videoHeight));
        } else {
            mediaContentVideo = null;
        }
        return mediaContentVideo;
    }

}
