/*
 * Base fragment that shows a page in a WebView, with optional navigation controls. Subclasses pass
 * in the web view, progress bar, panel and buttons through the setters, then call
 * initViewAndControllers. That method needs the web view to be set, and wires click handlers only
 * for the buttons that are present. The progress bar is shown whenever navigation starts, from a
 * button or a followed link, and hidden when the WebViewClient reports the page finished. The
 * client reaches the fragment only through a weak reference.
 */
package com.valteno.android.whitelabel.fragments.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.valteno.android.networking.WDTServerSetting;

import java.lang.ref.WeakReference;

/**
 * Base fragment that displays content using a web view.
 */
public abstract class WHTBaseWebFragment extends WHTBaseFragment {

    /**
     * Read by the web view client; while it is true, the WebView follows links itself.
     */
    private boolean allowUrlLoading = true;

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * These views are package-private and optional, except that panel must be set before
     * removeWebPanel is called.
     */
    View panel;

    View backButton;
    View nextButton;
    View stopButton;
    View refreshButton;
    View shareButton;

    // Settings //

    protected void setProgressBar(ProgressBar inProgressBar) {
        progressBar = inProgressBar;
    }

    protected void setWebView(WebView inView) {
        webView = inView;
    }

    protected void setPanel(View inView) {
        panel = inView;
    }

    protected void setBackButton(View inView) {
        backButton = inView;
    }

    protected void setNextButton(View inView) {
        nextButton = inView;
    }

    protected void setStopButton(View inView) {
        stopButton = inView;
    }

    protected void setRefreshButton(View inView) {
        refreshButton = inView;
    }

    protected void setShareButton(View inView) {
        shareButton = inView;
    }

    protected void setButtons(View inPanelView, View inBackView, View inNextView, View inStopView, View inRefreshView, View inShareView) {
        panel = inPanelView;
        backButton = inBackView;
        nextButton = inNextView;
        stopButton = inStopView;
        refreshButton = inRefreshView;
        shareButton = inShareView;
    }

    // Configuration Loading //

    /**
     * Removes the web-navigation panel
     */
    protected void removeWebPanel() {
        // Requires the panel to have been set through setPanel or setButtons.
        panel.setVisibility(View.GONE);
    }

    /**
     * Configures the web view settings and the navigation buttons
     */
    protected void initViewAndControllers() {
        // Setup web view to direct-open urls
        webView.setWebViewClient(new WeakWebViewClient(this));

        // JavaScript is on and pinch zoom uses the built-in controls. Wide viewport with overview
        // mode lets pages lay out at their own width and open zoomed out to fit the screen.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no history to go back to, the press is passed to the activity's back
                    // handling instead.
                    if (webView.canGoBack()) {
                        showProgress();
                        webView.goBack();
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            });
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At the end of forward history the press does nothing, and the progress bar
                    // is not shown.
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
                public void onClick(View v) {
                    webView.stopLoading();
                }
            });
        }

        if (refreshButton != null) {
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Progress is shown before reloading, and onPageFinished in the client hides
                    // it again.
                    showProgress();
                    webView.reload();
                }
            });
        }

        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Present a dialog with the following options: Copy Link, Open in Browser
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The dialog shows the URL at the time of the press, while each button reads
                    // it again when chosen.
                    builder.setMessage(webView.getUrl());
                    builder.setPositiveButton("Copy Link", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String selectedText = webView.getUrl();
                            // Null or empty URLs are ignored, so nothing is copied before a page
                            // has loaded.
                            if (selectedText != null && !selectedText.isEmpty()) {
                                // Uses the older android.text.ClipboardManager, whose setText puts
                                // plain text on the clipboard.
                                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                cm.setText(selectedText);
                            }
                        }
                    });

                    builder.setNegativeButton("Open in browser", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String url = webView.getUrl();
                            if (url != null && !url.isEmpty()) {
                                // ACTION_VIEW with the page URL hands the link to whichever app
                                // handles it.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                            }
                        }
                    });

                    builder.show();
                }
            });
        }
    }

    protected void loadUrlInWebView(String inUrlString) {
        // The URL passes through WDTServerSetting.rewrite first, and the result is what the web
        // view loads; setWebView must have run.
        webView.loadUrl(WDTServerSetting.rewrite(inUrlString));
    }

    private void hideProgress() {

        // The progress bar is optional; INVISIBLE keeps its layout space, unlike GONE.
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgress() {

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // Static web view client
    // Proper use requires a weak reference, otherwise this can cause a leak
    private static class WeakWebViewClient extends WebViewClient {

        private WeakReference<WHTBaseWebFragment> fragmentRef;

        public WeakWebViewClient(WHTBaseWebFragment fragment) {
            fragmentRef = new WeakReference<WHTBaseWebFragment>(fragment);
        }

        /**
         * Shows the progress bar and lets the web view load the URL unless URL loading is disallowed.
         *
         * @param view
         * @param url
         * @return TRUE if the web view should not load the URL
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each callback first checks that the fragment still exists; once it has been
            // collected, URLs load normally and page completion is ignored.
            WHTBaseWebFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showProgress();

                // Returning false lets the WebView load the link itself and returning true blocks
                // it, so while allowUrlLoading is true the page navigates as usual.
                return !fragment.allowUrlLoading;

            } else {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WHTBaseWebFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Hiding here balances the showProgress calls made by the buttons and by
                // shouldOverrideUrlLoading.
                fragment.hideProgress();
                super.onPageFinished(view, url);
            }
        }
    }
}
