/*
 * Robolectric test for the PDF screen, run with the PDF renderer shadows so pages get sizes
 * without a native engine. A stub server serves the screen data and is stopped after the test. The
 * test marks storage as mounted and initialises the device utilities before it opens the screen,
 * then waits until HTML is loaded into the web view. It checks that the HTML holds exactly one
 * page image, a local file that exists, sized 400 by 200. It also checks that the shadow's last
 * render ran on a thread other than the main one.
 */
package com.valteno.android.whitelabel.fragments.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.fragments.WHTScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class WHTPDFFragmentTest {
    // As a field initialiser, it runs for each test's new instance, so every test starts its own
    // server.
    private StubServer server = WHTHost.serve(WHTScreens.DATA);

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    @Test
    public void downloadsTheConfiguredDocumentAndShowsItsPages() throws Exception {
        // The device has its storage mounted, where the app keeps downloads, as the app finds at its start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        WDTDeviceUtils.initialize(app, (WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        WHTPDFFragment pdf = WHTScreens.open(WHTPDFFragment.class);
        WebView pages = pdf.getView().findViewById(R.id.webView);
        // waitFor returns whether the condition came true, so wrapping it in assertTrue fails on
        // timeout instead of going on.
        assertTrue(WHTHost.waitFor(() -> shadowOf(pages).getLastLoadDataWithBaseURL() != null));

        String html = shadowOf(pages).getLastLoadDataWithBaseURL().data;
        Matcher image = Pattern.compile("<img src=\"file://([^\"]+)\" width='(\\d+)' height='(\\d+)'").matcher(html);
        assertTrue(image.find());
        assertTrue(new File(image.group(1)).exists());
        // Width and height are joined as WxH so one assertion checks both.
        assertEquals("400x200", image.group(2) + "x" + image.group(3));
        // A failing second find shows that the document produced only one page image.
        assertTrue(!image.find());
        // The pages render off the main thread, which stays free to show the popup
        assertNotSame(Looper.getMainLooper().getThread(), ShadowPdfRenderer.ShadowPage.renderThread);
    }
}
