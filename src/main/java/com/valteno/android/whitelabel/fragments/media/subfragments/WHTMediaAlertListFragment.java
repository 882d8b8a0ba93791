/*
 * Lists media alerts from the feed, either as a ListView through MediaAlertAdapter or as a block
 * of subject lines; any other layout makes onCreateView throw. On resume it builds the adapter
 * once, shows either the "no alerts" prompt or the list, observes the feed and asks it to refresh;
 * on pause it stops observing, so feed updates redraw the list only while the fragment is resumed.
 * In the details view each alert's full text is fetched from the push manager by identifier,
 * cached in alertTexts, and written into the row TextView tagged with that identifier. A received
 * push alert re-fetches the feed.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.WDTMediaAlertListFeed;
import com.valteno.android.location.feeds.datamodel.mediaalert.WDTMediaAlertItem;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class WHTMediaAlertListFragment extends WHTMediaSubFragment {
	public static final String TAG = "mediaAlertList";
	private WDTMediaAlertListFeed feed;
	private ListView listView;
	private MediaAlertAdapter adapter;
	private LinearLayout blockContentLayout;
	private View noAlertsView;
	/**
	 * Alert text keyed by alert identifier; the push callbacks in loadAlertTexts fill it, and
	 * getView reads it when rows are bound or rebound.
	 */
	final HashMap<Integer,String> alertTexts = new HashMap<Integer,String>();
	
	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
		View rootView = null;
		
		switch(super.getLayoutToUse()) {
			case ADAPTER:
				rootView = inInflater.inflate(R.layout.fragment_media_alert_details_list, inContainer, false);
				listView = (ListView) rootView.findViewById(android.R.id.list);
				setSwipeRefreshLayout(R.id.swipeRefreshLayout,rootView,feed);
				listView.setOnItemClickListener(mOnFeedListViewItemClickListener);
				if (!super.isDetailsView()) listView.setDividerHeight(0);
				break;
			case CUSTOM_BLOCK:
				rootView = inInflater.inflate(R.layout.fragment_media_alert_block, inContainer, false);
				blockContentLayout = (LinearLayout)rootView.findViewById(R.id.mediaAlertsBlockContentLayout);
				break;
			default:
				break;
		}
		
		// Only the ADAPTER and CUSTOM_BLOCK layouts are supported here.
		if(rootView == null){
			throw new RuntimeException("Layout not defined for WHTMediaAlertListFragment");
		}
		
		//initialize the base views
		super.initBaseViews(rootView);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle inSavedInstanceState) {
		super.onActivityCreated(inSavedInstanceState);
		
		// Looked up here because updateVisibility, called from onResume and the feed observer,
		// needs it after the view exists.
		noAlertsView = getView().findViewById(R.id.noAlertsPrompt);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setupAdapter();
		updateVisibility();
		// Registered before the refresh request so the notification from that refresh reaches
		// feedObserver.
		this.feed.addObserver(feedObserver);
		if (feed != null) this.feed.refresh(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the addObserver in onResume, so the observer is never registered twice.
		this.feed.deleteObserver(feedObserver);
	}

	private Observer feedObserver = new Observer() {
		
		@Override
		public void update(Observable inObservable, Object data) {
			updateVisibility();
			// Rows are redrawn only when a list adapter exists and WHTFragmentHelper reports the
			// fragment as active.
			if(adapter != null && WHTFragmentHelper.isActive(WHTMediaAlertListFragment.this)){
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void refreshCustomBlockLayout(List<?> inData) {
		if (getActivity() != null) {
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			//add each of the media alert items to the block content layout
			blockContentLayout.removeAllViews();
			// The data is cast to alert items; the block shows only each subject, and the text
			// view stays hidden.
			for(WDTMediaAlertItem item: (List<WDTMediaAlertItem>)inData){
				View view = inflater.inflate(R.layout.listitem_media_alert, blockContentLayout, false);
				TextView subjectView = (TextView)view.findViewById(R.id.mediaAlertSubject);
				TextView textView = (TextView)view.findViewById(R.id.mediaAlertText);
				
				subjectView.setText(item.subject());
				textView.setVisibility(View.GONE);
				blockContentLayout.addView(view);
			}
		}
		
	}
	

	@Override
	public void setFeed(Object inFeed, String inTitle, String inImage) {
		this.feed = (WDTMediaAlertListFeed)inFeed;
		super.setBase(inTitle, inImage, feed);
	}

	@Override
	protected void onFeedHeaderClick() {
	}

	@Override
	protected void onFeedItemClick(int inPosition) {
		//do nothing here
	}

	@Override
	public View.OnClickListener getOnDetailsViewHeaderRightButtonClickListener() {
		return null;
	}
	
	@Override
	protected void refreshAdapterLayout(List<?> inData) {
		if (getActivity() != null) {
			if (inData.size() == 1 && listView != null) listView.setDividerHeight(0);
			setupAdapter();
			loadAlertTexts();
			// Fetching runs before the redraw, so rows bind any text already cached and pick up
			// new text as the callbacks arrive.
			adapter.notifyDataSetChanged();
		}
	}
	
	private void loadAlertTexts(){
		//load alert texts specifically for this
		if(isDetailsView()){
			for(WDTMediaAlertItem item: feed.getFeedItems()){
				// Only identifiers not yet cached are requested, so a refresh does not re-fetch
				// texts that are already known.
				if(!alertTexts.containsKey(item.identifier())){
					WDTPushManager.getInstance().getCustomAlertTextForAlertId(String.valueOf(item.identifier()),new WDTPushManager.WDTPushCallback() {
					
						@Override
						public void onResponse(JsonObject inJson, IOException inResult) {
							if(inResult == null){
								// The identifier comes from the response JSON. Looking up the
								// TextView by that tag only updates a row currently bound to this
								// alert; otherwise the cached text is used the next time getView
								// binds it.
								int alertId = WDTGsonUtils.integerValueForKey(inJson, "id");
								String alertText = WDTGsonUtils.stringForKey(inJson, "message");
								alertTexts.put(alertId,alertText);
								TextView textView = (TextView)listView.findViewWithTag(alertId);
								if(textView != null && isDetailsView()){
									textView.setText(alertText);
									textView.requestLayout();
								}
							}
						}
					});
				}
			}
		}
	}
	
	private void updateVisibility(){
		// Zero alerts shows the prompt and hides the list; any other count does the reverse.
		int availAlerts = feed.getFeedItemsCount();
		noAlertsView.setVisibility(availAlerts == 0 ? View.VISIBLE : View.GONE);
		if (listView != null) listView.setVisibility(availAlerts == 0 ? View.GONE : View.VISIBLE);
	}
	
	private void setupAdapter(){
		if (super.getLayoutToUse() == SUB_FRAGMENT_LAYOUT.ADAPTER && adapter == null) {
			List<WDTMediaAlertItem> items = feed.getFeedItems();
			if (items != null) {
				adapter = new MediaAlertAdapter(this, R.layout.listitem_media_alert,items);
				listView.setAdapter(adapter);
			}
		}
	}
	
	private static class MediaAlertAdapter extends ArrayAdapter<WDTMediaAlertItem>{
		private LayoutInflater inflater;
		private int layoutResId = 0;
		private WeakReference<WHTMediaAlertListFragment> fragmentRef;
		
		public MediaAlertAdapter(WHTMediaAlertListFragment fragment,int inLayoutId,List<WDTMediaAlertItem> alerts){
			super(fragment.getActivity(),inLayoutId,alerts);
			fragmentRef = new WeakReference<WHTMediaAlertListFragment>(fragment);
			inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutResId = inLayoutId;
		}
		
		@Override
		public int getCount(){
			int count = 0;
			WHTMediaAlertListFragment fragment = fragmentRef.get();
			if(fragment == null){
				count = 0;
			}
			else{
				count = super.getCount();
				// The compact view caps the list at one alert, while the details view shows all of
				// them.
				if (!fragment.isDetailsView()) count = (count > 1) ? 1 : count;
			}
			
			return count;
		}
		
		@Override
		public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
			final MediaAlertViewHolder holder;
			if(inConvertView == null){
				inConvertView =  inflater.inflate(layoutResId, inParent, false);
				
				holder = new MediaAlertViewHolder();
				holder.subjectView = (TextView)inConvertView.findViewById(R.id.mediaAlertSubject);
				holder.textView = (TextView)inConvertView.findViewById(R.id.mediaAlertText);
				inConvertView.setTag(holder);
			}
			else{
				holder = (MediaAlertViewHolder)inConvertView.getTag();
			}
			
			WDTMediaAlertItem alertItem = getItem(inPosition);
			holder.subjectView.setText(alertItem.subject());
			holder.alertId = alertItem.identifier();
			// This tag is what the fetch callback searches for with findViewWithTag.
			holder.textView.setTag(alertItem.identifier());
			
			WHTMediaAlertListFragment fragment = fragmentRef.get();
			if(fragment != null){
				if(fragment.isDetailsView()){
					// Before its text is fetched, the lookup gives null and the TextView shows
					// empty.
					holder.textView.setText(fragment.alertTexts.get(alertItem.identifier()));
					holder.textView.setVisibility(View.VISIBLE);
				}
				else{
					holder.textView.setVisibility(View.GONE);
				}
			}
			
			return inConvertView;
		}
		
		private static class MediaAlertViewHolder{
			int alertId;
			TextView subjectView;
			TextView textView;
		}
	}
	
	/**
	 * Any received push alert triggers a full feed refresh, whatever the alert or location is.
	 */
	public void pushAlertReceived(WDTPushAlert inAlert,WDTLocation inLocation){
		//re-fetch the feed
		if(feed != null) feed.refresh(true);
	}
}
