/*
 * Config-driven web screen built on the shared base web fragment. setMediaConfig resolves the
 * title, URL and toolbar flag from the media config, with the intent extras and arguments also
 * passed to its lookups. onCreateView reloads them from mConfig when it is set. onActivityCreated
 * binds the WebView and toolbar, loads the URL and lets the base class finish setup. The title is
 * shown in the main activity's header bar each time the fragment is created or shown again.
 */
package com.valteno.android.whitelabel.fragments.web;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.base.WHTBaseWebFragment;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

/**
 * Fragment to display a WebView
 *
 */
public class WHTWebFragment extends WHTBaseWebFragment {
	
	public static final String TAG = "Web";
	
	private String summaryImageUrl;
	private boolean toolbarHidden;
	private String url;
	private String title;

	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
		// When mConfig is set, this rereads the values from the config alone, without the extras
		// or arguments that setMediaConfig consults.
		initFromConfig();
		
		final View contentView = inInflater.inflate(R.layout.fragment_web_summary, inContainer, false);
		
		return contentView;
	}

	@Override
	public String getMediaConfigTag() {
		return TAG;
	}
	
	@Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);
        
        View view = getView();
        
    	setupHeaderBar();

        // Setup UI.
        setWebView((WebView) view.findViewById(R.id.webView));
        setButtons(view.findViewById(R.id.webToolbarPanel),
        		   view.findViewById(R.id.toolbarBackButton),
        		   view.findViewById(R.id.toolbarNextButton),
        		   view.findViewById(R.id.toolbarStopButton),
        		   view.findViewById(R.id.toolbarRefreshButton),
        		   view.findViewById(R.id.toolbarShareButton));

        // Possibly hide toolbar.
        if (toolbarHidden) {
            // Hiding the toolbar is delegated to the base class's removeWebPanel.
            super.removeWebPanel();
        }

        // Set header.
		TextView headerTextView = null;
        if (headerTextView != null && title != null) {
            headerTextView.setText(title);
        }

        // Setup WebView.
		if(url != null) {
	        loadUrlInWebView(url);
		}
        
        initViewAndControllers();
    }
	
	@Override
	public void onHiddenChanged(boolean inIsHidden) {
		// Hidden fragments stay added, so the header is restored when this one is shown again; the
		// isAdded check skips fragments without an activity.
		if (isAdded() && !inIsHidden) {
			setupHeaderBar();
		}
	}
	
	protected void setupHeaderBar() {
		// The cast means this fragment must be hosted by WHTMainActivity.
		WHTMainActivity mainActivity = (WHTMainActivity) getActivity();
		WHTHeaderBar headerBar = mainActivity.getHeaderBar();

		if (headerBar != null) {
			headerBar.reset();

            if(pageTitle != null) {
                headerBar.setTitle(pageTitle);
            }
		}
	}

    /**
     * Copy of title shown in the header bar; it stays null until config is applied, and then the
     * header is only reset.
     */
    private String pageTitle =  null;
	
	public void initFromConfig() {
		
		if (mConfig != null) {
			summaryImageUrl = mConfig.stringForKey("summaryImageUrl");
			title = mConfig.stringForKey("title");
			url  = mConfig.stringForKey("url");
			toolbarHidden = mConfig.booleanForKeyWithDefault("toolbarHidden", false);
            pageTitle = title;
		}
	}
	
	@Override
	public void setMediaConfig(WDTMap inConfig) {
		super.setMediaConfig(inConfig);

		WDTDebugUtils.log("------- setMediaConfig");

		summaryImageUrl = inConfig.stringForKey("summaryImageUrl");
		
		Activity activity = getActivity();
		
		Bundle itemBundle = null;
		if (activity != null) {
			itemBundle = activity.getIntent().getExtras();
		}
		Bundle args = getArguments();
		
		title = inConfig.stringForKey("title", itemBundle, args);
		url  = inConfig.stringForKey("url", itemBundle, args);
		// Defaults to false when no source supplies toolbarHidden, so the toolbar stays visible.
		toolbarHidden = inConfig.booleanForKeyWithDefault("toolbarHidden", false, itemBundle, args);

        pageTitle = title;
	}
}
