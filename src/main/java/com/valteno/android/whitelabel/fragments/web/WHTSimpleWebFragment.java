/*
 * Shows a web page in an embedded WebView with an optional toolbar for back, forward, stop, reload
 * and share. The title, URL and toolbar flag come from the fragment arguments or, without them,
 * from the host activity's intent extras. onActivityCreated reads those values, binds the views,
 * loads the URL and installs a WebViewClient and the button listeners. The client holds the
 * fragment weakly and decides whether links stay inside the WebView.
 */
package com.valteno.android.whitelabel.fragments.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTJalvilixManager;

import java.lang.ref.WeakReference;

/**
 * Fragment to display a WebView
 *
 */
public class WHTSimpleWebFragment extends Fragment {

    public static final String TAG = "WHTSimpleWebFragment";

	private WebView            webView;
    private ProgressBar        progressBar;
    private View               toolbarPanel;
    private View               backButton;
    private View               nextButton;
    private View               stopButton;
    private View               refreshButton;
    private View               shareButton;
    private String             url;
	private String             title;
    private boolean            toolbarHidden;
    /**
     * While true, shouldOverrideUrlLoading returns false, so every tapped link loads inside this
     * WebView rather than in another app.
     */
    private boolean            loadAllUrls             = true;    // Intercept links

	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {

		
    	// Inflate ContentView.
		final View contentView = inInflater.inflate(R.layout.fragment_web, inContainer, false);

		return contentView;
	}
	
	@Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            this.title = bundle.getString("title");
            this.url = bundle.getString("url");
            this.toolbarHidden = bundle.getBoolean("toolbarHidden");
        }
        else {
            // Without arguments the host activity's intent must carry extras, because the bundle
            // is used without a null check.
            bundle = getActivity().getIntent().getExtras();
            this.title = bundle.getString("title");
            this.url = bundle.getString("url");
            this.toolbarHidden = bundle.getBoolean("toolbarHidden");
        }

        View view = getView();
        
        // Setup UI.
        setWebView((WebView) view.findViewById(R.id.webView));
        // Any of these views may be absent from the layout; setupWebView attaches listeners only
        // to the ones found.
        setButtons(view.findViewById(R.id.webToolbarPanel),
        		   view.findViewById(R.id.toolbarBackButton),
        		   view.findViewById(R.id.toolbarNextButton),
        		   view.findViewById(R.id.toolbarStopButton),
        		   view.findViewById(R.id.toolbarRefreshButton),
        		   view.findViewById(R.id.toolbarShareButton));

        // Possibly hide toolbar.
        if (toolbarHidden) {
            hideToolbar();
        }

        // Set header.
		TextView headerTextView = (TextView) view.findViewById(R.id.headerTextView);
        if (headerTextView != null && title != null) {
            headerTextView.setText(title);
        }

        // Setup WebView.
		if(url != null) {
	        // The URL goes through loadUrlInWebView, so a subclass override also applies to the
	        // first page.
	        loadUrlInWebView(url);
		}
        
        setupWebView();
    }
    
	private void setWebView(WebView inWebView) {
		this.webView = inWebView;
	}
	
	private void setButtons(View inToolbarPanel, View inBackButton, View inNextButton, 
							View inStopButton, View inRefreshButton, View inShareButton) {
		this.toolbarPanel = inToolbarPanel;
		this.backButton = inBackButton;
		this.nextButton = inNextButton;
		this.stopButton = inStopButton;
		this.refreshButton = inRefreshButton;
		this.shareButton = inShareButton;
	}
	
	private void hideToolbar() {
		toolbarPanel.setVisibility(View.GONE);
	}
	
	private void setupWebView() {
		// Setup WebView.
        WebViewClient client = new FragmentWebViewClient(this);
        webView.setWebViewClient(client);
        
    	// JavaScript is on, and wide viewport with overview mode makes pages start zoomed out to
    	// fit the screen, with pinch zoom and built-in controls.
    	WebSettings webSettings = webView.getSettings();

    	webSettings.setJavaScriptEnabled(true);
    	
    	webSettings.setSupportZoom(true);
    	webSettings.setBuiltInZoomControls(true);
    	webSettings.setUseWideViewPort(true);
    	webSettings.setLoadWithOverviewMode(true);
    	
    	if (backButton != null) {
	    	backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View inView) {
		        	// With no WebView history left, back acts like the device back key, so the
		        	// host activity or back stack decides what happens.
		        	if (webView.canGoBack()) {
		        		showProgress();
		        		webView.goBack();
		        	} else {
		        		// Fake the back button.
		        		getActivity().onBackPressed();
		        	}
				}
			});
    	}
    	
    	if (nextButton != null) {
    		nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View inView) {
		        	if (webView.canGoForward()) {
		        		showProgress();
		        		webView.goForward();
		        	}
				}
			});
    	}
    	
    	if (stopButton != null) {
    		stopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View inView) {
					webView.stopLoading();
				}
			});
    	}
    	
    	if (refreshButton != null) {
    		refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View inView) {
					showProgress();
		        	webView.reload();
				}
			});
    	}
    	
    	if (shareButton != null) {
    		shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View inView) {
					// The dialog shows the current page URL; both buttons read it again when
					// tapped and ignore a null or empty one.
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setMessage(webView.getUrl());

					alert.setPositiveButton("Copy Link", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
					    String urlString = webView.getUrl();

					    if (urlString != null && !urlString.isEmpty()) {
					    	// Uses the legacy android.text clipboard, which stores plain text
					    	// only.
					    	ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					    	clipboard.setText(urlString);
					    }
					  }
					});

					alert.setNegativeButton("Open in browser", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
					    String urlString = webView.getUrl();

					    if (urlString != null && !urlString.isEmpty()) {
					    	// ACTION_VIEW with an http(s) URI lets the system hand the page to a
					    	// browser app outside this screen.
					    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
					    	startActivity(browserIntent);
					    }
					  }
					});

					alert.show();
				}
			});
    	}
	}

    /**
     * Loads URL in WebView, instead of external browser.
     * Override to use a different URL.
     */
    protected void loadUrlInWebView(String inUrlString) {
        // The URL is rewritten through the server settings before loading, so the page that loads
        // may differ from the one passed in.
        webView.loadUrl(WDTServerSetting.rewrite(inUrlString));
    }

	private void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	private void showProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Allows WebViewClient to be instanced in a static class.
	 */
	private static class FragmentWebViewClient extends WebViewClient {
		/**
		 * A weak reference keeps the WebView from holding the fragment alive after it is
		 * destroyed; every callback checks that it is still there.
		 */
		private WeakReference<WHTSimpleWebFragment> fragmentRef;

		public FragmentWebViewClient(WHTSimpleWebFragment inFragment) {
			fragmentRef = new WeakReference<WHTSimpleWebFragment>(inFragment);
		}

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView inView, String inUrl) {
	    	// Controls if links open in local WebView or default browser.
	    	WHTSimpleWebFragment fragment = fragmentRef.get();
	    	if (fragment != null) {
		    	fragment.showProgress();

		    	Uri uri = Uri.parse(inUrl);
		    	// Links with the nielsen scheme pass their whole URL to the shared manager as the
		    	// opt-out URL; the return value is then decided like any other link.
		    	if(uri != null && uri.getScheme().equals("nielsen")) { //custom scheme used to pass nielsen config
		    		WHTJalvilixManager.getInstance().setNielsenOptOutUrl(inUrl); //pass url to singleton that holds current opt out url

		    	}

		    	return !fragment.loadAllUrls;
	    	} else {
	    		// Once the fragment is gone, the WebView loads the link itself.
	    		return false;
	    	}
	    }

        @Override
        public void onPageFinished(WebView view, String url) {

            WHTSimpleWebFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Progress is hidden only while the fragment still exists.
                fragment.hideProgress();
                super.onPageFinished(view, url);
            }
        }

	};
}
