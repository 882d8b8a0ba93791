package com.valteno.android.whitelabel.fragments.location;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssItem;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssMediaContent;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssMediaSize;
import com.valteno.android.location.feeds.media.WDTRssFeed;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaVideoViewerFragment;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Display live video thumbnail for display in location screens. Starts video viewer if thumbnail
 * is touched.
 */
public class WHTLiveVideoFragment extends Fragment {
    /******************************************************************************
     * Constants
     ******************************************************************************/

    /** Fragments tag */
    public static final String TAG = "liveVideo";

    /******************************************************************************
     * Fields
     ******************************************************************************/

    private WDTRssFeed feed;
    private ImageView thumbnailView;
    private String videoUrl;
    private JsonObject analytics;

    /******************************************************************************
     * Functions
     ******************************************************************************/

    /**
     * Create fragment from RSS feed url.
     * @param inRssFeedUrl RSS feed url
     * @param inAnalytics analytics data sent when video is opened
     */
    public static WHTLiveVideoFragment newInstance(String inRssFeedUrl, JsonObject inAnalytics) {
        final WHTLiveVideoFragment result = new WHTLiveVideoFragment();

        final Bundle args = new Bundle();
        if(inRssFeedUrl != null) {
            args.putString("url", inRssFeedUrl);
        }
        if(inAnalytics != null) {
            args.putString("analytics", inAnalytics.toString());
        }

        result.setArguments(args);

        return result;
    }

    /******************************************************************************
     * Lifecycle Management
     ******************************************************************************/

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);

        // Get RSS url to display
        final Bundle args = getArguments();
        // Arguments are only set in newInstance. Creating the fragment any other way leaves
        // getArguments() null, and this line throws.
        final String rssFeedUrl = args.getString("url");

        // Create RSS feed object
        feed = new WDTRssFeed(rssFeedUrl);
        // If no analytics were passed, openVideo skips the tracking event as long as this yields
        // null.
        analytics = WDTGsonUtils.jsonObjectFromString(args.getString("analytics"));
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        // Inflate & cache notable views
        View result = inInflater.inflate(R.layout.fragment_live_video, inContainer, false);
        thumbnailView = (ImageView) result.findViewById(R.id.videoThumbnail);

        return result;
    }

    @Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);

        // This runs after onCreateView, so thumbnailView is already assigned when the observer and
        // the click listener use it.
        observeFeed();
        setThumbnailClickListener();
    }

    /**
     * Observe RSS feed for video updates.
     */
    private void observeFeed() {
        feed.addObserver(new Observer() {
            @Override
            public void update(Observable inObservable, Object inData) {
                // First RSS item contains the video
                final ArrayList<WDTRssItem> feedItems = (ArrayList<WDTRssItem>) inData;
                // The feed must deliver an ArrayList of WDTRssItem with at least one item. An
                // empty list throws IndexOutOfBoundsException here.
                final WDTRssItem feedItem = feedItems.get(0);

                // Set desired video size to screen resolution, find closest option
                final int screenPixelWidth = WDTDeviceUtils.getScreenPixelWidth();
                final int screenPixelHeight =  WDTDeviceUtils.getScreenPixelHeight();
                // The video variant is picked to fit the full screen size in pixels, not the
                // thumbnail size.
                final WDTRssMediaSize screenVideoSize = new WDTRssMediaSize(screenPixelWidth, screenPixelHeight);
                final WDTRssMediaContent liveVideo = feedItem.getVideoContent(screenVideoSize);

                // videoUrl stays null until the first feed update arrives. Until then, taps on the
                // thumbnail do nothing.
                videoUrl = liveVideo != null ? liveVideo.mUrl : null;

                loadThumbnail(feedItem);
            }
        });
    }

    /**
     * Start video viewer/player if thumbnail is touched.
     */
    private void setThumbnailClickListener() {
        // If the layout has no videoThumbnail view, no click listener is attached and the video
        // cannot be opened from here.
        if(thumbnailView != null) {
            thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    openVideo();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh feed
        if(feed != null) {
            // The feed refreshes on every resume. Each update runs the observer again, which
            // replaces videoUrl and reloads the thumbnail.
            feed.refresh(true);
        }
    }

    /******************************************************************************
     * Presentation
     ******************************************************************************/

    /**
     * Load video thumbnail.
     * @param inFeedItem RSS feed item containing thumbnail
     */
    private void loadThumbnail(WDTRssItem inFeedItem) {
        // Nothing to show into once the fragment is detached
        if(getActivity() == null) {
            return;
        }

        // Get thumbnail url matching thumbnail size
        final WDTRssMediaSize thumbnailSize = new WDTRssMediaSize(250.0F, 141.0F);
        final String thumbnailUrl = inFeedItem.getThumbnailUrlForSize(thumbnailSize);

        // Load thumbnail
        Picasso.with(getActivity())
                .load(thumbnailUrl)
                .resize(250, 141)
                .centerCrop()
                .into(thumbnailView);
    }

    /**
     * Start live screen video viewer.
     */
    private void openVideo() {
        if(videoUrl != null) {
            // Passed live video url
            final WHTMediaVideoViewerFragment liveVideoViewFragment = new WHTMediaVideoViewerFragment();
            liveVideoViewFragment.setVideoUrl(videoUrl);

            if(analytics != null) {
                // Fire tracking event
                WDTAnalyticsManager.getInstance().trackEvent("video", analytics, null);
            }

            // Add as full screen fragment
            this.getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                            R.anim.transition_to_right, R.anim.transition_from_left)
                    .add(R.id.fullScreenLayout, liveVideoViewFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

}
