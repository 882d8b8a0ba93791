/*
 * Shows a live-streaming feed, whose items are video URL strings, in one of three layouts picked
 * by the base class: a list backed by LiveVideoAdapter, a single block with one preview image, or
 * a horizontal row of up to five preview thumbnails. Tapping an entry opens a video viewer
 * fragment over fullScreenLayout and hides the parent media fragment, and it tracks a "video"
 * analytics event when the media config has an "analytics" object. setFeed has to run before
 * onCreateView and onResume, because both read the feed. The adapter holds the fragment only
 * weakly, and outside the details view it shows at most one row.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.content.Context;
import android.graphics.Color;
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
import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.location.feeds.media.WDTLiveStreamingFeed;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;
import com.valteno.android.whitelabel.fragments.mediaViewer.WHTMediaVideoViewerFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WHTLiveStreamingFragment extends WHTMediaSubFragment {
	/**
	 * Set by setFeed; loadAdapter and onFeedItemClick read its URL list.
	 */
	private WDTLiveStreamingFeed feed;
	private ListView listView;
	private LiveVideoAdapter adapter;
	private LinearLayout contentLayout;
	
	/******************************************************************/
	/*  OVERRIDDEN METHODS
	/******************************************************************/
	
	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedState) {
		// Stays null for any layout other than the three cases below, and that null is still
		// passed to initBaseViews.
		View rootView = null;
		
		switch(super.getLayoutToUse()) {
			case ADAPTER:
				rootView = inInflater.inflate(R.layout.fragment_media_video_details_list, inContainer, false);
		
				listView = (ListView) rootView.findViewById(android.R.id.list);
				setSwipeRefreshLayout(R.id.swipeRefreshLayout,rootView,feed);
				listView.setOnItemClickListener(mOnFeedListViewItemClickListener);
				
				// In the compact view the adapter shows at most one row, so the divider is
				// dropped.
				if (!super.isDetailsView()) listView.setDividerHeight(0);
				break;
			case CUSTOM_BLOCK:
				rootView = inInflater.inflate(R.layout.fragment_media_video_block, inContainer, false);
				contentLayout = (LinearLayout)rootView.findViewById(R.id.contentLayout);
				break;
			case CUSTOM_HORIZONTALSCROLL:
				rootView = inInflater.inflate(R.layout.fragment_media_video_horizontalscroll, inContainer, false);
				contentLayout = (LinearLayout)rootView.findViewById(R.id.contentLayout);
				break;
			default:
				break;
		}
		
		super.initBaseViews(rootView);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//refresh the adapter
		loadAdapter();
	}
	
	private void loadAdapter(){
		// The adapter is built only once: later calls from onResume or refreshAdapterLayout do
		// nothing once it is set. A feed whose item list was still null gets its adapter on a
		// later call.
		if (super.getLayoutToUse() == SUB_FRAGMENT_LAYOUT.ADAPTER && adapter == null) {
			ArrayList<String> items = feed.getFeedItems();
			if (items != null) {
				adapter = new LiveVideoAdapter(this, R.layout.listitem_video,items);
				listView.setAdapter(adapter);
			}
		}
	}
	
	@Override
	public void setFeed(Object inFeed,String inFeedTitle,String inBackButtonImageName) {
		feed = (WDTLiveStreamingFeed)inFeed;
		super.setBase(inFeedTitle, inBackButtonImageName, feed);
	}
	
	@Override
	protected void onFeedHeaderClick() {
		//switch to full screen details view with a new media fragment
		WHTMediaFragment fm = new WHTMediaFragment();
		fm.setMediaConfig(mParentMediaFragment.getMediaConfig());
		fm.setAsDetailView();
		fm.getMediaProvider().setSelectedIndex(mFeedIndex);
		// Opens a new media fragment in details view with the same config, preselecting this
		// feed's index. Popping the back stack removes it again.
		getActivity().getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.transition_from_right,R.anim.transition_to_left,R.anim.transition_to_right,R.anim.transition_from_left)
			.add(R.id.fullScreenLayout, fm)
			.addToBackStack("test")
			.commit();
	}
	
	@Override
	protected void onFeedItemClick(int inPosition) {
		//switch to the video fragment
		//switch to full screen view
		String url = feed.getFeedItems().get(inPosition);
		// A null or empty URL only writes a debug log, and no viewer is shown.
		if (url != null && !url.equals("")) {
			WHTMediaVideoViewerFragment fmVideo = new WHTMediaVideoViewerFragment();
			fmVideo.setVideoUrl(url);
			
			if (mMediaConfig != null) {
				JsonObject analytics = WDTGsonUtils.objectForKey(mMediaConfig, "analytics");
				if (analytics != null) {
					WDTAnalyticsManager.getInstance().trackEvent("video",analytics,null);	
				}
			}
			
			// The viewer is added on top and the parent is hidden in one transaction, so going
			// back restores both.
			getActivity().getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.transition_from_right,R.anim.transition_to_left,R.anim.transition_to_right,R.anim.transition_from_left)
						.add(R.id.fullScreenLayout, fmVideo)
						.hide(mParentMediaFragment)
						.addToBackStack("test")
						.commit();
		}
		else {
			WDTDebugUtils.log("No video url");
		}
	}
	@Override
	public View.OnClickListener getOnDetailsViewHeaderRightButtonClickListener() {
		return null;
	}
	
	/** Fill the content layout with the current feed data */
	@Override
	protected void refreshCustomBlockLayout(List<?> inData) {
		if (getActivity() != null) {
			contentLayout.removeAllViews();
				
			// Any non-empty data produces exactly one preview block, whatever the item count; null
			// or empty data shows a plain "No data" text instead.
			if (inData != null && inData.size() > 0) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				contentLayout.removeAllViews();
				
				View item = inflater.inflate(R.layout.listitem_video_block, contentLayout,false);
				ImageView imgView = (ImageView)item.findViewById(R.id.videoImageView);
				//scale the image to fit the block height
				imgView.getLayoutParams().height = mParentMediaFragment.getView().getHeight() - 150;
				setPreviewImage(imgView);	
				contentLayout.addView(item);
			}
			else {
				//No items
				TextView msgView = new TextView(getActivity());
				msgView.setText("No data");
				contentLayout.addView(msgView);
			}
		}
	}
	
	/** Set the preview image
	 * @param inImageView the image view to add the preview image to */
	private void setPreviewImage(ImageView inImageView) {
		// getDrawableId gives null when no "live_video_preview" drawable exists, and a plain grey
		// background is used in that case.
		Integer resId = WDTResourceUtils.getDrawableId("live_video_preview");
		if (resId != null) {
			inImageView.setImageResource(resId);
		}
		else {
			inImageView.setBackgroundColor(Color.rgb(128, 128, 128));
		}
	}
	
	/** Refresh the adapter view
	 * @param inData array of data to populate the adapter */
	protected void refreshAdapterLayout(List<?> inData) {
		if (getActivity() != null) {
			// A single item needs no divider.
			if (inData.size() == 1 && listView != null) listView.setDividerHeight(0);
			loadAdapter();
		}
	}
	
	/** Refresh the custom horizontal scroll layout
	 * @param inData array of data to populate the layout */
	@SuppressWarnings("deprecation")
	protected void refreshCustomHorizontalScrollLayout(List<?> inData) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Caps the row at five thumbnails: 8 items give 5 views, and 3 items give 3.
			int max = 5;
			int imageWidth = getResources().getDimensionPixelSize(R.dimen.media_video_listitem_width);
			int imageHeight = getResources().getDimensionPixelSize(R.dimen.media_video_listitem_height);
			
			contentLayout.removeAllViews();
			//create the views for the content layout
			for(int i=0; i<(inData.size() < max ? inData.size() : max); i++) {
				//create the container
				LinearLayout container = new LinearLayout(activity);
				container.setGravity(Gravity.CENTER);
				
				//HACK: Add margin to view
				LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(imageWidth,imageHeight);
				cParams.rightMargin = 10;
				container.setLayoutParams(cParams);
				
				//create the view
				ImageView imgView = new ImageView(activity);
				imgView.setAdjustViewBounds(true);
				
				//HACK: Add margin to view
				LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams(imageWidth,imageHeight);
				vParams.rightMargin = 10;
				imgView.setLayoutParams(vParams);
				
				setPreviewImage(imgView);
		
				//add the view
				container.setTag(i);
				container.setOnClickListener(mOnFeedItemClickListener);
				container.addView(imgView);
				
				contentLayout.addView(container);
			}
		}
	}
	
	/******************************************************************/
	/*  ADAPTER
	/******************************************************************/

	private static class LiveVideoAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;
		/**
		 * Layout inflated for each new row; it is set once in the constructor.
		 */
		int layoutResId = 0;
		/**
		 * Held weakly so the adapter does not keep the fragment alive; getCount returns 0 and
		 * getView skips the preview once the fragment is gone.
		 */
		private WeakReference<WHTLiveStreamingFragment> fragmentRef;
		
		private static class LiveVideoViewHolder {
			ImageView thumbnail;
			TextView titleView;
			/**
			 * -1 until getView binds the holder to a row.
			 */
			int position = -1;
		}
		
		/** 
		 * @param inFragment the associated fragment
		 * @param inLayoutResId the layout resource id
		 * @param inList the list of video urls (Strings)*/
		public LiveVideoAdapter(WHTLiveStreamingFragment inFragment,int inLayoutResId,List<String> inList){
			super(inFragment.getActivity(), inLayoutResId,inList);
			fragmentRef = new WeakReference<WHTLiveStreamingFragment>(inFragment);
			inflater = (LayoutInflater)inFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutResId = inLayoutResId;
		}
		
		@Override
		/** Get the number of elements in the list, take into account whether we are showing
		 * a list view or a compact list view */
		public int getCount() {
			// Example: with 4 URLs, the compact view returns 1 and the details view returns 4; a
			// collected fragment returns 0.
			int count = 0;
			WHTLiveStreamingFragment fragment = fragmentRef.get();
			if( fragment == null){
				count = 0;
			}
			else{
				count = super.getCount();
				if (!fragment.isDetailsView()) count = (count > 1) ? 1 : count;
			}
			
			return count;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final LiveVideoViewHolder holder;
			if(convertView == null){
				holder = new LiveVideoViewHolder();
				convertView = inflater.inflate(layoutResId, parent, false);
				
				holder.thumbnail = (ImageView)convertView.findViewById(R.id.videoImageView);
				holder.titleView = (TextView)convertView.findViewById(R.id.titleView);	
				convertView.setTag(holder);
			}
			
			else{
				holder = (LiveVideoViewHolder)convertView.getTag();
				//clear the bitmap from the recycled view
				holder.thumbnail.setImageBitmap(null);
			}
			
			holder.position = position;
			
			ImageView thumbnailView = holder.thumbnail;
			// Every row shows the same fixed title; the URL itself is never displayed.
			holder.titleView.setText("Live Video");
			// Tagging the thumbnail with its row position ties the view to the list index.
			thumbnailView.setTag(position);
			
			WHTLiveStreamingFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.setPreviewImage(thumbnailView);
			}
			return convertView;

		}//end getView
	}//end adapter
}
