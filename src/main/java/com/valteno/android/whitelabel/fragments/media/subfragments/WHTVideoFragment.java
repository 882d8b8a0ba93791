/*
 * Shows the items of an RSS video feed inside a media screen in one of three layouts picked by
 * getLayoutToUse: a ListView backed by the nested adapter, one large thumbnail block, or a
 * horizontal row of up to five thumbnails. onCreateView inflates the resource for that mode, and
 * onResume builds the adapter if it is missing and then asks the feed to refresh. The base class's
 * refresh callbacks redraw whichever layout is active. setFeed must be called before the fragment
 * resumes, because onResume and the item click handler read the feed directly.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssItem;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssMediaSize;
import com.valteno.android.location.feeds.media.WDTRssFeed;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;
import com.valteno.android.whitelabel.helpers.WHTVideoHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WHTVideoFragment extends WHTMediaSubFragment {

    /**
     * Built lazily by setupAdapter from the feed's item list and dropped on each adapter-mode
     * refresh; it is null until the feed has items.
     */
    private WHTVideoFragment.VideoListAdapter adapter;
    /**
     * Set only in the ADAPTER layout and stays null in the two custom layouts.
     */
    private ListView listView;
    /**
     * Set only in the CUSTOM_BLOCK and CUSTOM_HORIZONTALSCROLL layouts; each refresh of those
     * layouts clears it and fills it again.
     */
    private LinearLayout contentLayout;
    /**
     * Assigned in setFeed and shared by onResume, setupAdapter, the swipe refresh wiring and the
     * item click handler.
     */
    private WDTRssFeed feed;

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        View rootView = null;

        switch (getLayoutToUse()) {
            case ADAPTER:
                rootView = inInflater.inflate(R.layout.fragment_media_video_details_list, inContainer, false);
                listView = (ListView) rootView.findViewById(android.R.id.list);
                // An adapter kept from an earlier creation of the view is attached again, so a
                // recreated list shows its rows without waiting for a refresh.
                if( adapter != null ) {
                    listView.setAdapter(adapter);
                }
                setSwipeRefreshLayout(R.id.swipeRefreshLayout, rootView ,feed);

                listView.setOnItemClickListener(mOnFeedListViewItemClickListener);

                // Outside the details view the adapter reports at most one row, so no dividers are
                // needed.
                if( !isDetailsView() ) {
                    listView.setDividerHeight(0);
                }

                break;
            case CUSTOM_BLOCK:
                rootView = inInflater.inflate(R.layout.fragment_media_video_block, inContainer, false);

                //  Store the LinearLayout for later
                contentLayout = (LinearLayout) rootView.findViewById(R.id.contentLayout);
                break;
            case CUSTOM_HORIZONTALSCROLL:
                rootView = inInflater.inflate(R.layout.fragment_media_video_horizontalscroll, inContainer, false);

                //  Store the LinearLayout for later
                contentLayout = (LinearLayout) rootView.findViewById(R.id.contentLayout);
                break;
        }

        // Runs after every branch, so the base views are set up whichever layout was inflated.
        initBaseViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is built before the refresh, so items the feed already holds appear at once.
        setupAdapter();
        feed.refresh(true);
    }

    private void setupAdapter()
    {
        if( getLayoutToUse() == SUB_FRAGMENT_LAYOUT.ADAPTER )
        {
            // The adapter is created only when missing. If the feed items are still null here, a later
            // refreshAdapterLayout call tries again.
            if( adapter == null ) {
                // The raw cast assumes getFeedItems returns an ArrayList. ArrayAdapter keeps this
                // list object, so the rows read the feed's own item list.
                ArrayList< WDTRssItem > feedList = (ArrayList) feed.getFeedItems();

                if( feedList != null )  {
                    adapter =  new WHTVideoFragment.VideoListAdapter(WHTVideoFragment.this, R.layout.listitem_video, feedList);
                    listView.setAdapter(adapter);
                }
            }
        }
    }

    @Override
    public void setFeed(Object inFeed, String inTitle, String inImage) {
        feed = (WDTRssFeed) inFeed;
        setBase(inTitle, inImage, feed);
    }

    @Override
    protected void onFeedHeaderClick() {
        // Opens a new media fragment in detail mode with the same config, preselected on this
        // feed's index, over fullScreenLayout. Adding it to the back stack lets Back return here.
        WHTMediaFragment fragment = new WHTMediaFragment();
        fragment.setMediaConfig(mParentMediaFragment.getMediaConfig());
        fragment.setAsDetailView();
        fragment.getMediaProvider().setSelectedIndex(mFeedIndex);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left,
                        R.anim.transition_to_right, R.anim.transition_from_left)
                .add(R.id.fullScreenLayout, fragment)
                .addToBackStack("test")
                .commit();
    }

    @Override
    protected void onFeedItemClick(int inPosition) {
        // Analytics settings come from the "analytics" key of the media config, or are null when
        // no config is set. inPosition indexes the feed's current items, which are the list the
        // adapter was built on.
        JsonObject analytics = ( mMediaConfig != null ) ? WDTGsonUtils.objectForKey(mMediaConfig, "analytics") : null;
        WHTVideoHelper.playVideoFullscreen( ( (WDTRssItem) feed.getFeedItems().get(inPosition)), this, analytics );
    }

    @Override
    public View.OnClickListener getOnDetailsViewHeaderRightButtonClickListener() {
        return null;
    }

    protected void refreshCustomBlockLayout(List<?> inList) {
        FragmentActivity activity = getActivity();

        // Runs only while attached, because inflation and Picasso both need the activity.
        if( activity != null ) {
            contentLayout.removeAllViews();

            // Only the first item is shown, as one tall thumbnail; a null or empty list shows a
            // "No data" label instead.
            if (inList != null && inList.size() > 0) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                contentLayout.removeAllViews();
                View videoItem = inflater.inflate(R.layout.listitem_video_block, contentLayout, false);
                ImageView videoImageView = (ImageView) videoItem.findViewById(R.id.videoImageView);

                // The image takes the parent media fragment's height minus 150 pixels; for
                // example, a 1000-pixel parent gives an 850-pixel image.
                videoImageView.getLayoutParams().height = mParentMediaFragment.getView().getHeight() - 150;

                // The 500x500 size selects which thumbnail URL the item returns, and Picasso
                // resizes the download to the same 500x500.
                WDTRssMediaSize imageSize = new WDTRssMediaSize(500.0F, 500.0F);
                String videoImageUrl = ((WDTRssItem) inList.get(0)).getThumbnailUrlForSize(imageSize);

                Picasso.with(activity)
                        .load(videoImageUrl)
                        .resize(500, 500)
                        .into(videoImageView);

                contentLayout.addView(videoItem);
            } else {
                TextView emptyAdapterMessage = new TextView(getActivity());
                emptyAdapterMessage.setText("No data");
                contentLayout.addView(emptyAdapterMessage);
            }
        }
    }

    @Override
    protected void refreshAdapterLayout(List<?> inList) {
        if( getActivity() != null ) {
            if (inList != null) {
                // A list with a single row has nothing to divide.
                if (inList.size() == 1 && listView != null) {
                    listView.setDividerHeight(0);
                }

                // The adapter is rebuilt from the feed's current items so the list shows the new
                // data.
                adapter = null;
                // setupAdapter builds only when adapter is null, so clearing it first is what
                // forces a new adapter. inList itself is only checked for null and size.
                setupAdapter();
            }
        }
    }

    @Override
    protected void refreshCustomHorizontalScrollLayout(List<?> inList) {
        FragmentActivity activity = getActivity();

        if( activity != null ) {
            //  Image dimensions
            final int width = getResources().getDimensionPixelSize(R.dimen.media_video_listitem_width);
            final int height = getResources().getDimensionPixelSize(R.dimen.media_video_listitem_height);

            //  Empty layout else list will keep growing
            contentLayout.removeAllViews();

            // Caps the row at five thumbnails: a list of 8 yields indexes 0 to 4, and a list of 3
            // yields 0 to 2.
            int count = (inList.size() < 5) ? inList.size() : 5;
            for (int c = 0; c < count; c++) {
                LinearLayout videoItem = new LinearLayout(activity);
                videoItem.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                // The wrapper and the image both take their size from the dimension resources,
                // each with a 10-pixel right margin.
                LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(width, height);
                mLayoutParams.rightMargin = 10;
                videoItem.setLayoutParams(mLayoutParams);

                ImageView videoImageView = new ImageView(activity);
                videoImageView.setAdjustViewBounds(true);
                LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(width, height);
                imageViewLayoutParams.rightMargin = 10;
                videoImageView.setLayoutParams(imageViewLayoutParams);

                // Thumbnails here use the 300x300 variant and are resized to 300x300.
                WDTRssMediaSize imageSize = new WDTRssMediaSize(300.0F, 300.0F);
                String videoImageUrl = ((WDTRssItem) inList.get(c)).getThumbnailUrlForSize(imageSize);

                Picasso.with(activity)
                        .load(videoImageUrl)
                        .resize(300, 300)
                        .into(videoImageView);

                // Each wrapper carries its list index as its tag, and all wrappers share one click
                // listener.
                videoItem.setTag(c);
                videoItem.setOnClickListener(mOnFeedItemClickListener);
                videoItem.addView(videoImageView);
                contentLayout.addView(videoItem);
            }
        }
    }

    /**
     * Binds feed items to rows showing a title and a thumbnail. It holds the fragment only through
     * a WeakReference; once the fragment is collected, it reports zero rows and skips image
     * loading.
     */
    private static class VideoListAdapter extends ArrayAdapter<WDTRssItem> {

        private static class ViewHolder {
            /**
             * Stays -1 until getView binds the holder to a row.
             */
            int position;
            ImageView thumbnail;
            TextView titleView;
            ViewHolder() {
                position = -1;
            }
        }

        private WeakReference< WHTVideoFragment > fragmentRef;
        LayoutInflater inflater;
        int layoutResId;

        public VideoListAdapter(WHTVideoFragment inFragment, int resource, List<WDTRssItem> objects) {
            super(inFragment.getActivity(), resource, objects);
            layoutResId = 0;

            fragmentRef = new WeakReference<>(inFragment);
            inflater = (LayoutInflater) inFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutResId = resource;
        }

        @Override
        public int getCount() {
            // Outside the details view at most one row is reported: 7 items give 1, and 0 items
            // give 0. The details view shows the full count.
            int count = 0;
            WHTVideoFragment fragment = fragmentRef.get();

            if( fragment != null )  {
                count = super.getCount();

                if( !fragment.isDetailsView() ) {
                    count = (count > 1) ? 1 : count;
                }
            }

            return count;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final ViewHolder holder;
            // A new row gets a ViewHolder stored in its tag. A reused row gets its holder back and
            // has its old bitmap cleared first, so the previous item's image does not show while
            // the new one loads.
            if(convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(layoutResId, parent, false);

                holder.thumbnail = (ImageView) view.findViewById(R.id.videoImageView);
                holder.titleView = (TextView) view.findViewById(R.id.titleView);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
                holder.thumbnail.setImageBitmap(null);
            }
            holder.position = position;

            final ImageView thumbnail = holder.thumbnail;
            holder.titleView.setText( getItem(position).mTitle );

            thumbnail.setTag(position);

            // The 200x200 size only selects the thumbnail URL and no resize is applied.
            // requestLayout on success lets the row adapt to the loaded image's size.
            WDTRssMediaSize imageSize = new WDTRssMediaSize(200.0F, 200.0F);
            String imageUrl = getItem(position).getThumbnailUrlForSize(imageSize);

            WHTVideoFragment fragment = fragmentRef.get();

            if( fragment != null ) {
                Picasso.with(fragment.getActivity())
                        .load(imageUrl)
                        .into(thumbnail, new Callback() {
                            @Override
                            public void onSuccess() {
                                thumbnail.requestLayout();
                            }
                            @Override
                            public void onError() {
                            }
                        });
            }
            return view;
        }
    }
}
