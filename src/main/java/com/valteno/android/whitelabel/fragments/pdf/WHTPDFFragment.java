/*
 * Displays a PDF by rendering its pages to PNG files on a background thread and loading an HTML
 * page of img tags into a web view. The file comes from the config url during onCreateView, from
 * setUrlString or from setFile. showFile acts only once both a file and the root view exist, so
 * onActivityCreated tries again with pdfFile. renderPdf shows a popup, renders, posts the web view
 * setup to the main thread and hides the popup in finally; onDestroy deletes the PDF and every
 * page file in renderedPageFiles.
 */
package com.valteno.android.whitelabel.fragments.pdf;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.networking.WDTHttpHelper;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows a PDF by rendering each page to a PNG file and displaying the pages as images in a web
 * view. The PDF and page files are deleted on destroy.
 */
public class WHTPDFFragment extends WHTBaseFragment
{
    /**
     * Returned by getMediaConfigTag to mark this fragment as the PDF kind.
     */
    public static final String TAG = "PDF";
    private WebView webView;
    private File pdfFile;
    /**
     * Created in onCreateView, which always precedes rendering because showFile needs getView(); a
     * CopyOnWriteArrayList lets the render thread append while onDestroy iterates on the main
     * thread.
     */
    private List<File> renderedPageFiles;
    private String configTitle;
    /**
     * Copied from the config title; when null, the header bar is only reset and left untitled.
     */
    private String headerTitle = null;

    @Override
    public View onCreateView( LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState )
    {
        // Runs before the view exists, so a download that finishes early only stores pdfFile, and
        // onActivityCreated shows it.
        initFromConfig();

        if (renderedPageFiles == null) {
            renderedPageFiles = new CopyOnWriteArrayList<>();
        }

        View result = inInflater.inflate(R.layout.fragment_pdf, inContainer, false);

        return result;
    }

    @Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);

        setupHeaderBar();

        // Covers a file set or downloaded before the view existed; a null pdfFile does nothing.
        showFile(pdfFile);
    }

    /**
     * Files are deleted when the fragment is destroyed. The web view's images point at these files.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        WDTFileUtils.deleteFile(pdfFile);
        WDTFileUtils.deleteFiles(renderedPageFiles);
    }

    public void setUrlString(String inUrlString) {

        // The callback stores the file before showing it, so onActivityCreated can render it if
        // the view is not ready yet and onDestroy can delete it.
        WDTHttpHelper.downloadUrlToFile(WDTLocationManager.getInstance().httpClient(), inUrlString, "pdf", new WDTHttpHelper.FileCallback() {
            @Override
            public void onFileAvailable(File inFile) {
                pdfFile = inFile;
                showFile(inFile);
            }
        });
    }

    /**
     * A file passed here is also deleted in onDestroy.
     */
    public void setFile(File inFile) {
        pdfFile = inFile;
        showFile(pdfFile);
    }

    /**
     * Does nothing until both a file and the view exist. This is why the file is shown from both
     * the setters and onActivityCreated. The pages render on a background thread.
     */
    private void showFile(final File inFile) {
        if (inFile != null) {
            final View myView = getView();
            if (myView != null) {
                WDTDispatchUtils.performBackgroundRunnable(new Runnable() {
                    @Override
                    public void run() {
                        renderPdf(myView, inFile);
                    }
                });
            }
        }
    }

    // renders every page to a PNG file and shows the pages as images in the web view; the popup
    // and the web view are handled on the main thread
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void renderPdf(final View inRootView, File pdfFile) {
        // Fetched once on the background thread; each popup call is posted to the main thread.
        final WHTMainActivity mainActivity = (WHTMainActivity) getActivity();
        WDTDispatchUtils.performMainThreadRunnable(new Runnable() {
            @Override
            public void run() {
                mainActivity.showInfoPopupViewWithText("Rendering PDF...");
            }
        });
        try {
            // Opened only to read the page count; each page later gets its own renderer.
            PdfRenderer renderer2 = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
            int pageCount = renderer2.getPageCount();
            renderer2.close();

            Matrix transform = new Matrix();
            // Scale 2 matches the doubled bitmap size, so a 612 by 792 point page renders to 1224
            // by 1584 pixels.
            transform.setScale(2.0f, 2.0f);

            String myHtml = "<!doctype html><html lang=\"en\">" +
                    "<html><body style=\"background: #ccc\">";
            for (int i = 0; i < pageCount; i++) {
                // a new renderer for each page
                PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
                PdfRenderer.Page page = renderer.openPage(i);
                int width = 2 * page.getWidth();
                int height = 2 * page.getHeight();
                // ARGB_4444 uses 2 bytes per pixel, so a 1224 by 1584 page takes about 3.9 MB
                // instead of about 7.8 MB with ARGB_8888.
                Bitmap renderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                page.render(renderBitmap, new Rect(0, 0, width, height), transform, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                renderer.close();

                // Each page gets its own PNG file; the img tag below points at its absolute path
                // through a file URL.
                File imageFile = WDTFileUtils.generateUniqueFile(Environment.DIRECTORY_DOWNLOADS, "png");
                OutputStream output = new FileOutputStream(imageFile.getAbsolutePath());
                // PNG is lossless, so the quality value of 100 has no effect.
                renderBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                // Each file is recorded so onDestroy can delete it.
                renderedPageFiles.add(imageFile);
                output.close();
                // Frees each page's pixels before the next page is rendered.
                renderBitmap.recycle();
                myHtml = myHtml + "<div><img src=\"file://"
                        + imageFile.getAbsolutePath()
                        + "\" width='" + width + "' height='" + height
                        + "' style=\"background: white; border: 2px solid black; margin: 10px; box-shadow: 10px 10px 5px #aaaaaa\"/></div>";
            }
            myHtml += "</body></html>";
            // Copied into a final variable so the main-thread Runnable can capture it.
            final String pagesHtml = myHtml;
            WDTDispatchUtils.performMainThreadRunnable(new Runnable() {
                @Override
                public void run() {
                    // WebView must be used on the main thread, so the lookup and loading happen in
                    // this posted Runnable.
                    webView = (WebView) inRootView.findViewById(R.id.webView);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);

                    webView.loadDataWithBaseURL(null, pagesHtml, "text/html", "utf-8", null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            WDTDispatchUtils.performMainThreadRunnable(new Runnable() {
                @Override
                public void run() {
                    mainActivity.hideInfoPopupView();
                }
            });
        }
    }

    @Override
    public void onHiddenChanged(boolean inHidden )
    {
        // Restores the header only when shown again while attached, since setupHeaderBar casts
        // getActivity().
        if (isAdded() && !inHidden) {
            setupHeaderBar();
        }
    }
    protected void setupHeaderBar()
    {
        // Resets the shared header bar, then sets the config title when there is one.
        WHTHeaderBar headerBar =  ((WHTMainActivity)getActivity()).getHeaderBar();
        if (headerBar != null) {
            headerBar.reset();
            if (headerTitle != null) {
                headerBar.setTitle(headerTitle);
            }
        }
    }
    public void initFromConfig()
    {
        // Without a config nothing is downloaded, so setFile or setUrlString must supply the
        // document.
        if ( mConfig != null ) {
            configTitle = mConfig.stringForKey("title");
            // The document is the config's url, fetched as the Web item's page is.
            if (mConfig.stringForKey("url") != null) {
                setUrlString(mConfig.stringForKey("url"));
            }
            
            headerTitle = configTitle;
        }
    }
    @Override
    public String getMediaConfigTag() {
        return TAG;
    }
}
