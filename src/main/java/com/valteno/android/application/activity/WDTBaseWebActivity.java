/*
 * Activity base that shows a WebView with an optional control panel. Subclasses first hand over
 * the views through the setters or setButtons, then call initViewAndControllers. That method
 * installs a WebViewClient, enables JavaScript, zoom and wide viewport, and attaches click
 * handlers to each button that is not null. loadUrlInWebView and the button handlers need webView
 * set beforehand. The progress bar is shown when a navigation, back, forward or reload starts, and
 * hidden when the client reports a finished page. The share button offers copying the current URL
 * or opening it in an external app.
 */
package com.valteno.android.application.activity;

import android.annotation.SuppressLint;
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

import java.lang.ref.WeakReference;

/**
 * Base activity hosting a WebView with optional navigation,
 * reload, stop and share controls and a loading progress bar.
 */
@SuppressLint("Registered")
public class WDTBaseWebActivity extends WDTBaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    View panel;
    View backButton;
    View nextButton;
    View stopButton;
    View refreshButton;
    View shareButton;

    /**
     * While true, the client returns false from shouldOverrideUrlLoading, so link navigation stays
     * inside this WebView; nothing in this class changes it.
     */
    private boolean keepNavigationInWebView = true;

    protected void setProgressBar(ProgressBar inProgressBar) {
        this.progressBar = inProgressBar;
    }

    protected void setWebView(WebView inView) {
        this.webView = inView;
    }

    protected void setPanel(View inView) {
        this.panel = inView;
    }

    protected void setBackButton(View inView) {
        this.backButton = inView;
    }

    protected void setNextButton(View inView) {
        this.nextButton = inView;
    }

    protected void setStopButton(View inView) {
        this.stopButton = inView;
    }

    protected void setRefreshButton(View inView) {
        this.refreshButton = inView;
    }

    protected void setShareButton(View inView) {
        this.shareButton = inView;
    }

    /**
     * Any argument may be null: initViewAndControllers skips the listener for a null button, and
     * removeWebPanel skips a null panel.
     */
    protected void setButtons(View inPanelView,
                              View inBackView,
                              View inNextView,
                              View inStopView,
                              View inRefreshView,
                              View inShareView) {
        this.panel = inPanelView;
        this.backButton = inBackView;
        this.nextButton = inNextView;
        this.stopButton = inStopView;
        this.refreshButton = inRefreshView;
        this.shareButton = inShareView;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden panel takes no layout space.
     */
    protected void removeWebPanel() {
        if (this.panel != null) {
            this.panel.setVisibility(View.GONE);
        }
    }

    /**
     * Static nested class that holds the activity only weakly, so the WebView's client does not
     * keep a destroyed activity reachable; its callbacks do nothing once the activity is
     * collected.
     */
    private static class ActivityWebViewClient extends WebViewClient {
        private WeakReference<WDTBaseWebActivity> activityRef;

        public ActivityWebViewClient(WDTBaseWebActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            boolean result = false;
            final WDTBaseWebActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.showProgress();
                // Returning false lets the WebView load the URL itself; returning true cancels the
                // load in this WebView.
                result = !activity.keepNavigationInWebView;
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView inView, String inUrl) {
            final WDTBaseWebActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.hideProgress();
            }

            super.onPageFinished(inView, inUrl);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initViewAndControllers() {

        webView.setWebViewClient(new ActivityWebViewClient(this));

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    // Back walks the WebView history first and leaves the activity only when there
                    // is no earlier page.
                    if (webView.canGoBack()) {
                        showProgress();
                        webView.goBack();
                    } else {
                        onBackPressed();
                    }
                }
            });
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    // With no forward history, the tap does nothing.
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
                    // This handler does not hide the progress bar; only onPageFinished hides it.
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
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WDTBaseWebActivity.this);
                    // The dialog body shows the URL as it was when the dialog opened; each button
                    // reads getUrl again when pressed and does nothing for a null or empty URL.
                    builder.setMessage(webView.getUrl());
                    builder.setPositiveButton("Copy Link", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String url = webView.getUrl();
                            if (url != null && !url.isEmpty()) {
                                // This is the older android.text.ClipboardManager, whose setText
                                // takes plain text.
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(url);
                            }
                        }
                    });
                    builder.setNegativeButton("Open in browser", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String url = webView.getUrl();
                            if (url != null && !url.isEmpty()) {
                                // ACTION_VIEW with the parsed URI lets the system pick the app
                                // that opens the link.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    protected void loadUrlInWebView(final String inUrlString) {
        webView.loadUrl(inUrlString);
    }

    /**
     * INVISIBLE keeps the bar's layout space, so the page layout does not shift as the bar shows
     * and hides.
     */
    private void hideProgress() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgress() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

}
