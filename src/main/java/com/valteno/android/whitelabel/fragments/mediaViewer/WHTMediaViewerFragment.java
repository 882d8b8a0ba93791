/*
 * Shows one media item at a time, full screen, from a list of content providers, with a caption
 * and a play button for video or animated items. Callers set a feed or a plain list, and a start
 * index, before the view is created, because onCreateView loads the current item right away. A
 * gesture listener on the image reports taps and flings; a fling moves the index with wraparound
 * and reloads through updateCurrentItem, which sets the image, caption and play-button state.
 * Tapping the play button pushes a video fragment playing the URL kept in the button's tag.
 */
package com.valteno.android.whitelabel.fragments.mediaViewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.valteno.android.location.feeds.media.WDTMediaFeed;
import com.valteno.android.location.feeds.media.WDTMediaViewerContent;
import com.valteno.android.location.feeds.media.WDTMediaViewerContentProvider;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.whitelabel.R;

import java.util.List;

public class WHTMediaViewerFragment extends Fragment
{
    // CONSTANTS: ============================================================================================================================
    private static int slideDurationMs =  300;
    /**
     * Length in milliseconds of the play button's fade-in, applied in showPlayButton.
     */
    private static int fadeDurationMs = 500;
    public static String sPrimaryImageCacheFolder = "mediaViewer";

    // INPUT DATA: ============================================================================================================================
    private WDTMediaFeed mediaFeed;
    /**
     * Read only when mediaFeed is null, because getProviderAt and getItemCount check mediaFeed
     * first.
     */
    private List<WDTMediaViewerContentProvider> feedItems;
    protected JsonObject mMediaConfig;

    /**
     * Once a feed is set, it wins over any list passed to the other overload.
     */
    public void setFeedInfo(WDTMediaFeed inFeed) {
        mediaFeed = inFeed;
    }
    public void setFeedInfo(List<WDTMediaViewerContentProvider> inFeedItems) {
        feedItems = inFeedItems;
    }
    /**
     * Does not reload the view; the index is read in onCreateView or by the next fling. It must
     * lie within the item count, since getProviderAt indexes the list directly.
     */
    public void setCurrentIndex( int inIndex ) {
        mCurrentIndex = inIndex;
    }
    public void setMediaConfig(JsonObject inMediaConfig){
        mMediaConfig = inMediaConfig;
    }

    // INTERNAL OBJECTS: ==========================================================================================================================
    protected ImageView mImageView;
    private View imageOuterView;

    private TextView titleView;
    private ProgressBar progressBar;
    /**
     * Receives gestures from the zoom and pan listener made in onCreateView; a right-to-left fling
     * moves forward and a left-to-right fling moves back.
     */
    private WHTImageZoomAndPanGestureListener.WDTImageTouchListener touchListener = new WHTImageZoomAndPanGestureListener.WDTImageTouchListener()
        {
            @Override
            public void onSingleTap()
            {
                // toggle the title unless the image is zoomed; then show the play button if there is playable content
                if (isImageZoomed)
                {
                    if (hasPlayableContent)
                        showPlayButton();
                }
                else
                {
                	toggleTitleVisibility();
                }
            }

            @Override
            public void onFlingRightToLeft() {
                showNextItem();
            }

            @Override
            public void onFlingLeftToRight() {
                showPreviousItem();
            }
        };

    /**
     * Position in the active item source; next and previous wrap it, so with 5 items next from 4
     * gives 0 and previous from 0 gives 4.
     */
    protected int mCurrentIndex = 0;
    private boolean isImageZoomed = false;
    /**
     * Set for each item by updateCurrentItem; a tap on a zoomed image shows the play button only
     * when this is true.
     */
    private boolean hasPlayableContent = false;
    protected ImageButton mVideoPlayButton;
    /**
     * The button's tag holds the current item's video URL, set in updateCurrentItem;
     * updateCurrentItem clears it to null first, so a null tag means no URL was stored for this
     * item.
     */
    View.OnClickListener playButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View inView) {
            if(inView == mVideoPlayButton){
                if(inView.getTag() != null) {
                    String imageUrl = inView.getTag().toString();
                    // Fragment transaction logic
                    WHTMediaVideoViewerFragment videoFragment = new WHTMediaVideoViewerFragment();
                    videoFragment.setVideoUrl(imageUrl);
                    // Adds the video fragment inside fullScreenLayout and hides this one rather
                    // than replacing it; with the back stack entry, pressing back pops the
                    // transaction and shows this viewer again at the same item.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left, R.anim.transition_to_right, R.anim.transition_from_left)
                            .add(R.id.fullScreenLayout, videoFragment)
                            .hide(WHTMediaViewerFragment.this)
                            .addToBackStack(null);
                    fragmentTransaction.commit();
                }else{
                    WDTDebugUtils.log("Error in the feed, could not get url for the record.");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView( LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState )
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View result = inInflater.inflate( getLayoutResId(), inContainer, false);
        imageOuterView = result.findViewById(R.id.imageOuterView);
        mImageView = (ImageView)result.findViewById(R.id.imageView);
        // The instance is not kept; taps and flings come back through touchListener.
        new WHTImageZoomAndPanGestureListener(mImageView, touchListener);
        titleView = (TextView)result.findViewById(R.id.title);
        mVideoPlayButton = (ImageButton)result.findViewById(R.id.playButton);
        progressBar = (ProgressBar)result.findViewById(R.id.progressBar);
        mVideoPlayButton.setOnClickListener(playButtonClickListener);
        // Must run after all the view lookups, since updateCurrentItem touches the button, image,
        // progress bar and title.
        updateCurrentItem();
        
        return result;
    }
    /**
     * Subclasses may return another layout, but it must contain every id looked up in
     * onCreateView.
     */
    protected int getLayoutResId()
    {
        return R.layout.fragment_media_viewer;
    }
    @Override
    public void onActivityCreated( Bundle inBundle )
    {
        super.onActivityCreated(inBundle);
    }

    private WDTMediaViewerContent getContentAt(int inIndex){
        return getProviderAt(inIndex).getMediaViewerContent();
    }
    /**
     * Returns null when neither source is set, which makes getContentAt throw. Feed items are
     * cast, so each must implement WDTMediaViewerContentProvider.
     */
    private WDTMediaViewerContentProvider getProviderAt(int inIndex){
        WDTMediaViewerContentProvider result = null;

        if (mediaFeed != null) {
            result = (WDTMediaViewerContentProvider) mediaFeed.getFeedItems().get(inIndex);
        }else if (feedItems != null) {
            result = feedItems.get(inIndex);
        }

        return result;
    }
    /**
     * Counts the same source getProviderAt reads, feed first, and gives 0 when neither is set.
     */
    private int getItemCount(){
        int result = 0;

        if(mediaFeed != null){
            result = mediaFeed.getFeedItems().size();
        }else if(feedItems != null){
            result = feedItems.size();
        }

        return result;
    }
    private void toggleTitleVisibility()
    {
    	// INVISIBLE rather than GONE keeps the caption's space in the layout, so toggling does not
    	// shift the image.
    	final boolean toShow = !(titleView.getVisibility() == View.VISIBLE);
        final int visibility = toShow ? View.VISIBLE : View.INVISIBLE;
    	titleView.setVisibility(visibility);
    }
    /**
     * Both checks look at the item at mCurrentIndex, so after a fling they describe the new item.
     */
    protected boolean isVideoContent(){
        return (getContentAt(mCurrentIndex).getType() == WDTMediaViewerContent.EnumType.VIDEO);
    }
    protected boolean isAnimatedImageContent(){
        return (getContentAt(mCurrentIndex).getType() == WDTMediaViewerContent.EnumType.ANIMATED_IMAGE);
    }

    private void updateCurrentItem()
    {
        // Resets the play button and hides the image first, so nothing from the previous item
        // stays visible while the new image loads.
        hasPlayableContent = false;
        mVideoPlayButton.setTag(null);
        mVideoPlayButton.setVisibility(View.INVISIBLE);
        mImageView.setVisibility( View.INVISIBLE );
        WDTMediaViewerContent item = getContentAt(mCurrentIndex);
        String imageUrl = null;

        // Video items show their thumbnail; every other type shows its image URL.
        if(isVideoContent()){
           imageUrl = item.getVideoThumbnail();
        }else{
            imageUrl = item.getImageUrl();
        }
WDTDebugUtils.log("cj image url: "+imageUrl);
        // load the new item

        if (imageUrl != null)
        {
            // The image view becomes visible only in onSuccess; on error the spinner hides and the
            // image stays hidden.
            progressBar.setVisibility(View.VISIBLE);
            // start loading the image of the current item
            Picasso.with(getActivity()).load(imageUrl).into(mImageView, new Callback() {
                @Override
                public void onSuccess() {
                    mImageView.setAdjustViewBounds(true);
                    mImageView.setVisibility( View.VISIBLE );
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.INVISIBLE);
                    WDTDebugUtils.log("Could not load the image for the current media item.");
                }
            });
        }
        else
        {
            // Cancels any load still pending for the image view, so an earlier item's image cannot
            // land over this one.
            Picasso.with(getActivity()).cancelRequest(mImageView);
            progressBar.setVisibility(View.INVISIBLE);
        }

        // set the title text

        String titleText = item.getTitle();
        if (titleText == null) {
            titleText = "";
        }
        // Formats the item date as abbreviated month, day and year, then 12-hour time with AM or
        // PM.
        String dateTime = DateFormat.format("MMM d, yyyy, h:mm a", item.date.date()).toString();
        String authorString = item.author + " at " + dateTime;
        // With a feed, the total comes from getFeedItemsCount rather than the list size used for
        // wrapping, so the two can differ. At index 2 the line reads "3 of" the total.
        int totalCount = mediaFeed != null ? mediaFeed.getFeedItemsCount() : getItemCount();
        String positionString = "" + (mCurrentIndex + 1) + " of " + totalCount;
        // Three caption lines: title (empty when missing), author with time, then position.
        String combinedText = titleText + System.getProperty("line.separator") + authorString
                + System.getProperty("line.separator") + positionString;
        titleView.setText(combinedText);


        // make the play button visible for video or animated content

        hasPlayableContent = false;

        // Animated images use the same play button and video fragment as videos, with getVideoUrl
        // as the source.
        if (isVideoContent() || isAnimatedImageContent()) {
            mVideoPlayButton.setTag(item.getVideoUrl());
            hasPlayableContent = true;
        }

        if (hasPlayableContent) {
            showPlayButton();
        }
    }

    /**
     * Wraps past the end: with 3 items, index 2 becomes 0.
     */
    private void showNextItem()
    {
        mCurrentIndex += 1;
    	if (mCurrentIndex >= getItemCount()) {
            mCurrentIndex = 0;
    	}
        // animate swipe to next item

        Animation myAnim = AnimationUtils.loadAnimation(imageOuterView.getContext(), R.anim.transition_from_right);
        myAnim.setDuration(slideDurationMs);
        imageOuterView.startAnimation(myAnim);

        updateCurrentItem();
    }
    /**
     * Wraps before the start: with 3 items, index 0 becomes 2.
     */
    private void showPreviousItem()
    {
    	mCurrentIndex -= 1;
    	if (mCurrentIndex < 0){
            mCurrentIndex = getItemCount() - 1;
        }
        // animate swipe to previous item

        Animation myAnim = AnimationUtils.loadAnimation(imageOuterView.getContext(), R.anim.transition_from_left);
        myAnim.setDuration(slideDurationMs);
        imageOuterView.startAnimation(myAnim);

        updateCurrentItem();
    }

    /**
     * Called for each playable item as it loads and on taps over a zoomed playable image; the fade
     * runs while the button becomes visible.
     */
    private void showPlayButton()
    {
        Animation myAnim = AnimationUtils.loadAnimation(mImageView.getContext(), R.anim.fadein_image);
        myAnim.setDuration(fadeDurationMs);
        mVideoPlayButton.startAnimation(myAnim);
        mVideoPlayButton.setVisibility(View.VISIBLE);
    }
}
