/*
 * Shows a cell-journalist media feed either as a tappable image grid or as a horizontal strip of
 * thumbnails, depending on the layout type the base class reports in onCreateView. setFeed must
 * run before the view is created and resumed, because onCreateView and onResume use the feed
 * directly. onResume binds the grid adapter if the feed already has items, then asks the feed to
 * refresh. refreshAdapterLayout and refreshCustomHorizontalScrollLayout rebuild whichever view is
 * in use. Tapping an item opens a video or image viewer, tapping the header opens a full media
 * detail view, and the header's right button offers photo, video or gallery capture for this feed.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.location.feeds.datamodel.atom.WDTCellJournalistItem;
import com.valteno.android.location.feeds.media.WDTCellJournalistFeed;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaVideoViewerFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaViewerFragment;
import com.valteno.android.whitelabel.fragments.uploadimage.WHTMediaCaptureFragment;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WHTCellJournalistFragment extends WHTMediaSubFragment {

    // Log tag
    private static String TAG = "CellJournalist";

    // Progress bar and horizontal scroll content
    private View progressBar;
    private LinearLayout contentLayout;

    // View class fields
    private WDTCellJournalistFeed feed;
    /**
     * Side in pixels of each square strip thumbnail, read from a dimension resource in
     * onCreateView. It stays 0 until then.
     */
    private int listItemWidth = 0;

    // Adapter + adapter views
    private CellJournalistAdapter adapter;
    private GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        View view = null;
        listItemWidth = getResources().getDimensionPixelSize(R.dimen.media_cj_listitem_width);

        switch (super.getLayoutToUse()) {

            case ADAPTER:
                view = inInflater.inflate(R.layout.fragment_media_cj_details_list, inContainer, false);

                // GridView
                gridView = (GridView) view.findViewById(R.id.cjGridView);

                // Set list items click listeners
                setSwipeRefreshLayout(R.id.swipeRefreshLayout, view, this.feed);
                gridView.setOnItemClickListener(mOnFeedGridViewItemClickListener);

                // If preview mode, only show 2 columns
                if (!isDetailsView()) {
                    // Outside the details view the grid is a compact preview with two columns. The
                    // adapter also caps it at four items, so it shows at most two rows.
                    gridView.setNumColumns(2);
                }

                // Loading indicator
                progressBar = view.findViewById(R.id.cjProgressBar);
                break;

            case CUSTOM_HORIZONTALSCROLL:
                view = inInflater.inflate(R.layout.fragment_media_cj_horizontalscroll, inContainer, false);

                // Init views
                contentLayout = (LinearLayout) view.findViewById(R.id.contentLayout);
                progressBar = view.findViewById(R.id.cjProgressBar);
                break;

            default:
                break;
        }

        // Check view for null
        if (view == null) {
            throw new RuntimeException("Layout not defined for WHTCellJournalistFragment");
        }

        // Init base views
        super.initBaseViews(view);

        return view;
    }

    /********************************************************************************************
     * View Lifecycle
     *******************************************************************************************/

    @Override
    public void onResume() {
        // Binding comes first so an adapter exists for any items already loaded, and refresh(true)
        // then requests fresh data. feed is used here without a null check, so setFeed must
        // already have run.
        super.onResume();

        // check for unbound adapter
        bindAdapter();

        // Refresh feed
        feed.refresh(true);
    }

    /********************************************************************************************
     * Class
     *******************************************************************************************/

    private void bindAdapter() {
        // Bind adapter if not yet created
        if (super.getLayoutToUse() == SUB_FRAGMENT_LAYOUT.ADAPTER &&
                adapter == null) {
            // A null list means the feed has no data yet. refreshAdapterLayout calls this again
            // when data arrives, and the adapter is recreated with the feed's current list.
            ArrayList<WDTCellJournalistItem> items = (ArrayList<WDTCellJournalistItem>) feed.getFeedItems();
            if (items != null) {
                // ArrayAdapter keeps the list it is given, so the grid shows whatever the feed's
                // own list holds. getFeedItems must return an ArrayList, or the cast above throws.
                adapter = new CellJournalistAdapter(this, R.layout.listitem_cj, items);
                gridView.setAdapter(adapter);
            }
        }
    }

    /********************************************************************************************
     * WHTMediaSubFragment
     *******************************************************************************************/

    @Override
    public void setFeed(Object inFeed, String inTitle, String inImage) {
        // Any feed that is not a WDTCellJournalistFeed makes this cast throw. setBase hands the
        // same feed to the base class.
        this.feed = (WDTCellJournalistFeed)inFeed;
        super.setBase(inTitle, inImage, this.feed);
    }

    @Override
    protected void onFeedHeaderClick() {
        // Builds a new media fragment in detail mode with the parent's media config and preselects
        // this feed's index, mFeedIndex. It is added over fullScreenLayout without hiding
        // anything, and its back-stack entry lets the back action remove it.
        WHTMediaFragment mediaFragment = new WHTMediaFragment();
        mediaFragment.setMediaConfig(mParentMediaFragment.getMediaConfig());
        mediaFragment.setAsDetailView();
        mediaFragment.getMediaProvider().setSelectedIndex(mFeedIndex);

        // The four animations are enter, exit, pop-enter and pop-exit, so the new screen slides in
        // from the right and the back action slides it out the other way.
        getActivity().getSupportFragmentManager().beginTransaction()
                // Add animations
                .setCustomAnimations(
                        R.anim.transition_from_right,
                        R.anim.transition_to_left,
                        R.anim.transition_to_right,
                        R.anim.transition_from_left)

                .add(R.id.fullScreenLayout, mediaFragment)
                .addToBackStack("test")
                .commit();
    }

    @Override
    protected void onFeedItemClick(int inIndex) {
        // Get item video url
        String videoUrl = ((WDTCellJournalistItem) feed.getFeedItems().get(inIndex)).getMediaLinkByType("video");

        // Create fragment
        Fragment mediaViewerFragment;
        if (videoUrl != null) {
            WHTMediaVideoViewerFragment mediaVideoViewer = WHTFragmentHelper.constructMediaViewerVideoFragment();
            mediaVideoViewer.setVideoUrl(videoUrl);
            mediaVideoViewer.setMediaConfig(super.mMediaConfig);
            mediaViewerFragment = mediaVideoViewer;
        } else {
            WHTMediaViewerFragment imageViewerFragment = WHTFragmentHelper.constructMediaViewerFragment();
            // The image viewer gets the whole feed plus the starting index, not a single image.
            imageViewerFragment.setFeedInfo(feed);
            imageViewerFragment.setCurrentIndex(inIndex);
            imageViewerFragment.setMediaConfig(super.mMediaConfig);
            mediaViewerFragment = imageViewerFragment;
        }

        // Show fragment
        WHTBaseFragment previousFragment = super.mParentMediaFragment;

        // The parent media fragment is hidden, not removed, so popping the back stack shows it
        // again as it was.
        getActivity().getSupportFragmentManager().beginTransaction()
                                                .setCustomAnimations(
                                                R.anim.transition_from_right,
                                                R.anim.transition_to_left,
                                                R.anim.transition_to_right,
                                                R.anim.transition_from_left)

                                                .add(R.id.fullScreenLayout, mediaViewerFragment)
                                                .hide(previousFragment)
                                                .addToBackStack("test")
                                                .commit();

        // The event is tracked only when a media config exists and holds an "analytics" object,
        // which is sent along with the event name.
        if (mMediaConfig != null) {
            JsonObject obj = WDTGsonUtils.objectForKey(mMediaConfig, "analytics");
            if (obj != null) {
                WDTAnalyticsManager.getInstance().trackEvent("cjItemSelected", obj, null);
            }
        }
    }

    @Override
    public View.OnClickListener getOnDetailsViewHeaderRightButtonClickListener() {
        // Each call returns a new listener that opens a three-button dialog. All three buttons
        // share shareDialogListener, which tells them apart by button id.
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Share media:")

                        .setNeutralButton("Gallery", shareDialogListener)
                        .setNegativeButton("Photo", shareDialogListener)
                        .setPositiveButton("Video", shareDialogListener)

                        .show();
            }
        };
    }

    /**
     * Maps dialog buttons to capture modes: positive (Video) to video, negative (Photo) to camera,
     * neutral (Gallery) to gallery. Any other id leaves the capture fragment in its default mode.
     * The capture fragment receives this feed, is added over fullScreenLayout with the parent
     * media fragment hidden, and goes on the back stack before the dialog closes.
     */
    private DialogInterface.OnClickListener shareDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface inDialog, final int inWhichButton) {
            WHTMediaCaptureFragment captureFragment = new WHTMediaCaptureFragment();
            captureFragment.setFeed(WHTCellJournalistFragment.this.feed);
            switch (inWhichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    captureFragment.setVideoMode();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    captureFragment.setCameraMode();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    captureFragment.setGalleryMode();
                    break;
                default:
                    break;
            }

            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fullScreenLayout, captureFragment)
                    .hide(mParentMediaFragment)
                    .addToBackStack(null)
                    .commit();

            inDialog.dismiss();
        }
    };

    /********************************************************************************************
     * Media Adapter Fragment
     *******************************************************************************************/

    private static class CellJournalistAdapter extends ArrayAdapter<WDTCellJournalistItem> {

        /**
         * A weak reference, so the adapter held by the grid does not keep the fragment reachable.
         * getCount and getView both handle a cleared reference.
         */
        private WeakReference<WHTCellJournalistFragment> fragmentRef;
        int layoutResource = 0;
        LayoutInflater inflater;

        /**
         * The fragment must be attached, because its activity supplies the adapter context and the
         * cached inflater.
         */
        public CellJournalistAdapter(WHTCellJournalistFragment inFragment, int inLayoutResource, List<WDTCellJournalistItem> inObjects) {
            super(inFragment.getActivity(), inLayoutResource, inObjects);

            // Weak reference to the fragment
            this.fragmentRef = new WeakReference<WHTCellJournalistFragment>(inFragment);

            // Cached system service
            inflater = (LayoutInflater) inFragment.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            layoutResource = inLayoutResource;
        }

        @Override
        public int getCount() {
            // Returns 0 once the fragment is gone. In preview the count is capped at 4, so 7 items
            // give 4 and 3 give 3. The details view shows every item.
            WHTCellJournalistFragment fragment = fragmentRef.get();
            int count = 0;

            if (fragment != null) {
                count = super.getCount();
                if (!fragment.isDetailsView()) {
                    count = (count > 4) ? 4 : count;
                }
            }

            return count;
        }

        @Override
        public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
            WHTCellJournalistFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            CellJournalistViewHolder holder;

            // A new cell is inflated and its child views cached in a holder stored as the view's
            // tag. A recycled cell reuses its holder and clears the old bitmap, so the previous
            // item's image is not shown while the new one loads.
            if (inConvertView == null) {
                holder = new CellJournalistViewHolder();
                inConvertView = inflater.inflate(layoutResource, inParent, false);

                holder.imageView = (ImageView) inConvertView.findViewById(R.id.cjImageView);
                holder.playButton = (ImageView) inConvertView.findViewById(R.id.playButton);

                // If preview, resize base on grid items
                if (!fragment.isDetailsView()) {
                    // In preview, each image's height is half the parent media fragment's height
                    // minus 20, and its width is half the parent's width minus 20. For example, a
                    // parent 800 tall and 600 wide gives a 380 by 280 image. If the parent is not
                    // laid out yet, both come out as -20, and the resize check below skips them.
                    // This runs only when a cell is first inflated.
                    int frameWidth = ((View) fragment.mParentMediaFragment.getView()).getHeight() / 2 - 20,
                        frameHeight = ((View) fragment.mParentMediaFragment.getView()).getWidth() / 2 - 20;

                    holder.imageView.getLayoutParams().height = frameWidth;
                    holder.imageView.getLayoutParams().width  = frameHeight;
                }
                inConvertView.setTag(holder);
            } else {
                holder = (CellJournalistViewHolder) inConvertView.getTag();
                holder.imageView.setImageBitmap(null);
            }

            holder.position = inPosition;
            ImageView imageView = holder.imageView;
            imageView.setTag(inPosition);

            // Get image
            String url;
            // Video items show their "thumbnail" link with the play overlay visible. Other items
            // show "primaryimage" and hide the overlay, which must be reset on every bind because
            // cells are recycled.
            if (getItem(inPosition).getMediaLinkByType("video") != null) {
                url = getItem(inPosition).getMediaLinkByType("thumbnail");
                holder.playButton.setVisibility(View.VISIBLE);
            } else {
                url = getItem(inPosition).getMediaLinkByType("primaryimage");
                holder.playButton.setVisibility(View.GONE);
            }

            // Load image
            RequestCreator creator = Picasso.with(fragment.getActivity()).load(url);

            // Resize as needed
            int width = holder.imageView.getLayoutParams().width;
            int height = holder.imageView.getLayoutParams().height;
            // Layout params hold MATCH_PARENT (-1) or WRAP_CONTENT (-2) unless set to real pixels.
            // So only positive sizes, such as the preview sizes set above, lead to a resize.
            if (width > 0 && height > 0) {
                creator.resize(width, height);
            }
            creator.into(imageView);

            return inConvertView;
        }

        private static class CellJournalistViewHolder {
            ImageView imageView;
            ImageView playButton;
            int position = -1;
        }

    }

    /********************************************************************************************
     * Custom Horizontal Scroll
     *******************************************************************************************/

    @Override
    protected void refreshAdapterLayout(List<?> inData) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Runs only while attached, because the adapter needs the activity. Clearing adapter
            // makes bindAdapter build a new one over the feed's own list, not inData. The spinner
            // is hidden even if that list is still null.
            adapter = null;
            bindAdapter();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void refreshCustomHorizontalScrollLayout(List<?> inData) {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            contentLayout.removeAllViews();

            // Show up to 10 images
            LinearLayout currentLayout;
            // The strip is rebuilt from scratch and shows the first ten items at most: 25 items
            // give 10, 4 give 4. An empty list leaves the strip empty and only hides the spinner.
            int count = (inData.size() < 10) ? inData.size() : 10;
            for (int i = 0; i < count; i++) {
                WDTDebugUtils.log("cj i: " + i);


                // Create list item layout
                currentLayout = new LinearLayout(activity);
                currentLayout.setOrientation(LinearLayout.VERTICAL);

                // Each item column is as wide as its content and as tall as the strip, with a
                // 10-pixel gap on its right.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.rightMargin = 10;
                currentLayout.setLayoutParams(layoutParams);

                // Add thumbnail
                addThumbnail(currentLayout, (WDTCellJournalistItem) inData.get(i), i, listItemWidth);

                // Add item to parent
                contentLayout.addView(currentLayout);
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a square thumbnail, itemWidth on each side with a 10-pixel bottom margin, to the item
     * column. The item's "thumbnail" link is loaded resized to that square. The view is tagged
     * with the item's index in the data list and gets the base class's item click listener.
     */
    private void addThumbnail(LinearLayout parent, WDTCellJournalistItem item, int position, int itemWidth) {
        // thumbnail
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setTag(position);
        imageView.setAdjustViewBounds(true);

        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemWidth);
        imageLayoutParams.bottomMargin = 10;
        imageView.setLayoutParams(imageLayoutParams);

        // load thumbnail image
        String imageUrl = item.getMediaLinkByType("thumbnail");
        Picasso.with(getActivity()).load(imageUrl).resize(itemWidth, itemWidth).into(imageView);

        // Set click listener
        imageView.setOnClickListener(mOnFeedItemClickListener);

        parent.addView(imageView);
    }

}
