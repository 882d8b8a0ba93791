package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.valteno.android.common.social.WDTTwitterAuthenticator;
import com.valteno.android.common.social.WDTTwitterFeed;
import com.valteno.android.core.extras.WDTWeakObserver;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows a tweet timeline from a WDTTwitterFeed, with a login button and an install prompt that
 * follow the authorization state.
 */
public class WHTTwitterFragment extends WHTMediaSubFragment {
	public static final String TAG = "twitterFragment";
	private WDTTwitterFeed feed;
	private TwitterLoginButton loginButton;
	private WDTWeakObserver authObserver;
	private TweetTimelineListAdapter timelineAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inInflator,ViewGroup inContainer,Bundle inSavedInstanceState) {
		View rootView = inInflator.inflate(R.layout.fragment_twitter, inContainer, false);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle inSavedInstanceState) {
		super.onActivityCreated(inSavedInstanceState);
		
		// Without a feed the list gets no adapter and stays empty.
		if(feed != null){
			//set up the timeline adapter, if the feed exists
			ListView listView = (ListView)getView().findViewById(android.R.id.list);
			timelineAdapter = feed.getTimelineAdapter(getContext());
			listView.setAdapter(timelineAdapter);
		}
		
		//check to see if app is authorized, or not
		updateAuthState();
		observeAuthentication();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/** Update the authentication state */
	private void updateAuthState(){
		
		// Runs on the first call only: binds the login button and registers an observer that
		// re-runs this method once authorized. After that loginButton is non-null, so it is not
		// registered again.
		if(loginButton == null){
			loginButton = (TwitterLoginButton)getView().findViewById(R.id.twitterLoginButton);
			WDTTwitterAuthenticator.getInstance().setLoginButton(loginButton);
			final  WDTTwitterAuthenticator authenticator = WDTTwitterAuthenticator.getInstance();
			//no callback is needed for this login button,
			//set up the callback via wdtTwitterAuthenticator's observable
			authenticator.addObserver(new Observer() {
				@Override
				public void update(Observable inObservable, Object inData) {
					if(authenticator.isAuthorized()){
						updateAuthState();
					}
				}
			});
		}
		
		boolean isAuthorized = WDTTwitterAuthenticator.getInstance().isAuthorized();
		// Once authorized, the login button is hidden.
		loginButton.setVisibility(isAuthorized ? View.GONE : View.VISIBLE);
		//unload fragments on suspend only when authorized
		WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(isAuthorized);
		
		
		//check to see if twitter is installed.
		View rootView = getView();
		View installAppPrompt = rootView != null ? rootView.findViewById(R.id.installAppPrompt) : null;
		if(installAppPrompt != null){
			boolean isAppInstalled = WDTIntentUtils.isAppInstalled("com.twitter.android");
			//if not authorized then only show if the app isn't installed, but if it is authorized
			//then we want to keep this hidden (even if it isn't installed.
			installAppPrompt.setVisibility(isAppInstalled || isAuthorized ? View.GONE : View.VISIBLE);
		}
	}
	
	/** Observer the Twitter authenticator */
	private void observeAuthentication(){
		//observe authentication to see when the app is authorized
		final  WDTTwitterAuthenticator authenticator = WDTTwitterAuthenticator.getInstance();
		// Registered only once; when authorization arrives, the timeline is refreshed, provided an
		// adapter exists.
		if(authObserver == null){
			authObserver = new WDTWeakObserver(this);
			authObserver.observe(authenticator, new WDTWeakObserver.WDTObserverCallback() {
				
				@Override
				public void onValueChanged(Observable inObservable, Object inData) {
					//check to see if we're authorized now
					if(authenticator.isAuthorized() && timelineAdapter != null){
						//refresh the tweets
						timelineAdapter.refresh(null);
					}
				}
			});	
		}
	}
	
	@Override
	public void setFeed(Object inFeed, String inTitle, String inImage) {
		this.feed = (WDTTwitterFeed)inFeed;
		// The feed is used only for the timeline adapter; the base receives null.
		super.setBase(inTitle, inImage, null);
	}

	@Override
	protected void onFeedHeaderClick() {
		
	}

	@Override
	protected void onFeedItemClick(int inPosition) {
		
	}
	
	@Override
	/** The top-right header button opens the tweet composer */
	public View.OnClickListener getOnDetailsViewHeaderRightButtonClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View inV) {
				TweetComposer.Builder builder = new TweetComposer.Builder(getActivity());
				builder.show();
			}
		};
	}

	/**
	 * The generic refresh hooks do nothing here; tweets reach the list only through
	 * timelineAdapter.
	 */
	@Override
	protected void refreshCustomHorizontalScrollLayout(List<?> inData) {
	}

	@Override
	protected void refreshAdapterLayout(List<?> inData) {
	}

	@Override
	protected void refreshCustomBlockLayout(List<?> inData) {
	}
	
}
