/*
 * Shows an RSS feed as a list of blog articles and opens a tapped article in a web fragment over
 * the full-screen layout. setFeed must run before onCreateView and onResume, which hand the feed
 * to swipe refresh and refresh it. refreshAdapterLayout discards the adapter and builds a new one
 * around the feed's current items. BlogAdapter draws each row with a title, an optional
 * description and an optional thumbnail. Outside details view the list is cut to three rows, and a
 * tap hides the parent media fragment instead of this one.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssItem;
import com.valteno.android.location.feeds.datamodel.rss.WDTRssMediaSize;
import com.valteno.android.location.feeds.media.WDTRssFeed;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;
import com.valteno.android.whitelabel.fragments.web.WHTSimpleWebFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WHTBlogFragment extends WHTMediaSubFragment {

	
    // Feed
    WDTRssFeed blogFeed;

    // View elements
    private ListView blogListView;
    /**
     * Created by setupAdapter and cleared by refreshAdapterLayout before each rebuild.
     */
    private BlogAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inInflater, final ViewGroup inContainer, Bundle inSavedInstanceState)
    {
    	// Zero marks that no layout was chosen; only ADAPTER picks one, depending on whether this
    	// is the details view or the summary.
    	int layoutResId = 0;
    	switch (super.getLayoutToUse())
    	{
    		case ADAPTER:
    			if (super.isDetailsView())
    			{
    				layoutResId = R.layout.fragment_media_blog_details_list;
    			}
    			else
    			{
    				layoutResId = R.layout.fragment_media_blog;
    			}
    		break;
    	
    		case CUSTOM_BLOCK:
    		break;
    	}
    	
        // CUSTOM_BLOCK, and any layout type without a case, reach here with zero and fail.
        if (layoutResId == 0)
        {
        	throw new RuntimeException("Layout not defined for WHTMediaSubFragment");
        }

        View fragmentView = inInflater.inflate(layoutResId, inContainer, false);
        // Both branches find the same list; only the details view gets swipe-to-refresh bound to
        // the feed.
        if (super.isDetailsView())
        {
            blogListView = (ListView) fragmentView.findViewById(android.R.id.list);
            super.setSwipeRefreshLayout(R.id.swipeRefreshLayout, fragmentView, blogFeed);            
        }
        else
        {
            blogListView = (ListView) fragmentView.findViewById(android.R.id.list);
        }
        blogListView.setOnItemClickListener(mOnFeedListViewItemClickListener);


        super.initBaseViews(fragmentView);

        return fragmentView;
    }

    // layout management
    @Override
    public void onResume()
    {
        // blogFeed must already be set by setFeed, or the refresh below throws a
        // NullPointerException.
        super.onResume();
        // Refresh the WDTRssFeed if needed
        blogFeed.refresh(true);
    }
    
    @Override
    public void setFeed(Object inFeed, String inTitle, String inImageUri)
    {
        blogFeed = (WDTRssFeed)inFeed;
        super.setBase(inTitle, inImageUri, blogFeed);
    }

    @Override
    protected void onFeedHeaderClick() {}

    @Override
    protected void onFeedItemClick(int inItemIndex)
    {
        // Looks the article up by position in the feed's own item list, not through the adapter.
        WDTRssItem item = (WDTRssItem) blogFeed.getFeedItems().get(inItemIndex);

        Bundle bundle = new Bundle();
        bundle.putString("url", item.mLink);
        bundle.putString("title", mTitle);
        bundle.putBoolean("toolbarHidden", false);

        WHTSimpleWebFragment webFragment = new WHTSimpleWebFragment();
        webFragment.setArguments(bundle);

        // In details view this fragment is hidden; otherwise the parent media fragment is. The
        // transaction goes on the back stack, so Back removes the web fragment and shows the
        // hidden one again.
        Fragment fragmentToHide = this;
        if (!super.isDetailsView())
        {
            fragmentToHide = mParentMediaFragment;
        }

        // Add the web viewer fragment and hide the currently displayed
        getActivity().getSupportFragmentManager().beginTransaction()
        .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left, R.anim.transition_to_right, R.anim.transition_from_left)
        .add(R.id.fullScreenLayout, webFragment)
        .hide(fragmentToHide)
        .addToBackStack(null)
        .commit();
    }

    @Override
    public View.OnClickListener getOnDetailsViewHeaderRightButtonClickListener() {
        return null;
    }

    // add items into the ListView
    private void setupAdapter()
    {
        // The adapter wraps the feed's current list. getFeedItems must return an ArrayList or the
        // cast throws; a failed refresh leaves no list yet.
        ArrayList<WDTRssItem> listData = (ArrayList<WDTRssItem>)blogFeed.getFeedItems();
        // Only builds an adapter when none exists; if the feed has no list yet, the list view
        // keeps whatever adapter it had.
        if (this.adapter == null && listData != null)
        {
            adapter = new BlogAdapter(this, R.layout.listitem_blog, listData);
            this.blogListView.setAdapter(adapter);
        }
    }

    @Override
    protected void refreshAdapterLayout(List<?> inData)
    {
        // Without an activity the adapter cannot get its context or inflater, so a detached
        // fragment skips the rebuild.
        if (getActivity() != null)
        {
           // Each load delivers a new list, so the adapter is rebuilt around it.
           this.adapter = null;
           setupAdapter();
        }
    }

    /**
     * Rows for the blog list. The fragment is held only weakly, so each use checks it for null.
     */
    private static class BlogAdapter extends ArrayAdapter<WDTRssItem>
    {
        private LayoutInflater inflater;
        private int layoutResId = 0;
        private WeakReference<WHTBlogFragment> fragmentRef;
        
        private static class BlogViewHolder
        {
            TextView titleView;
            TextView descriptionView;
            ImageView thumbnailView;
        }

        public BlogAdapter(WHTBlogFragment inFragment, int inLayoutResourceId, List<WDTRssItem> inItemList)
        {
            super(inFragment.getActivity(), inLayoutResourceId, inItemList);

            this.fragmentRef = new WeakReference<WHTBlogFragment>(inFragment);
            this.inflater = (LayoutInflater)inFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutResId = inLayoutResourceId;
        }

        @Override
        public int getCount() {
            int count = 0;
            WHTBlogFragment fragment = this.fragmentRef.get();

            if (fragment != null) { // for safely returning 0 if the fragment was destroyed (just to be sure)
                count = super.getCount();

                // Summary view caps rows at three: 10 items show 3 and 2 items show 2, while
                // details view shows all 10. A collected fragment gives 0.
                if (!fragment.isDetailsView()) {
                    count = Math.min(count, 3); // limit the number of items to 3 in case we are not in the details view
                }
            }
            return count;
        }

        @Override
        public View getView(int inPosition, View inConvertView, ViewGroup inParent)
        {
            View convertView = inConvertView;
            BlogViewHolder holder;

            // Present and layout each item view 
            if (convertView == null)
            {
                // Create a view holder for optimizing the views retrieval
                holder = new BlogViewHolder();

                convertView = this.inflater.inflate(this.layoutResId, inParent, false);

                holder.titleView = (TextView)convertView.findViewById(R.id.blogTitle);
                holder.descriptionView = (TextView)convertView.findViewById(R.id.blogDesc);
                holder.thumbnailView = (ImageView)convertView.findViewById(R.id.blogImageView);

                convertView.setTag(holder);
            }
            else
            {
                // A recycled row may still show the previous article's image; clearing it first
                // keeps that image from appearing until the new one loads.
                holder = (BlogViewHolder)convertView.getTag();
                holder.thumbnailView.setImageBitmap(null);
            }
            String title = getItem(inPosition).mTitle;
            holder.titleView.setText(title);

            String description = getItem(inPosition).mDescription;
            // A missing description hides its view, leaving no empty gap; an empty string still
            // shows it.
            if (description != null)
            {
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(description);
            }
            else
            {
                holder.descriptionView.setVisibility(View.GONE);
            }

            WHTBlogFragment fragment = this.fragmentRef.get();

            if (fragment != null)
            {
                // Get the thumbnail URL associated with the current blog article.
                WDTRssMediaSize size = new WDTRssMediaSize(250.0f, 141.0f);
                // Requests the thumbnail URL for a 250 x 141 media size from the item.
                String uri = getItem(inPosition).getThumbnailUrlForSize(size);

                // A null or empty URL hides the thumbnail and skips loading.
                boolean setImage = (uri != null) && !uri.equals("");
                holder.thumbnailView.setVisibility(setImage ? View.VISIBLE :  View.GONE);

                // Set thumbnail image.
                if (setImage)
                {
                    // Picasso loads the image asynchronously and sets it on the view when ready.
                    Picasso.with(fragment.getActivity()).load(uri).into (holder.thumbnailView);
                }
            }
            return convertView;
        }
    }
}
