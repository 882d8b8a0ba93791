/*
 * Renders each ad HTML template under Robolectric and checks the size and margin styles in the
 * phone, tablet and rectangle variants. It then checks that every variant, whether raw, regular,
 * tracking-ad or fullscreen, is a complete HTML document. Each template comes from a static
 * HtmlTemplate getter that takes the context and, for most variants, a boolean flag.
 */
package com.garrotor.advert.resources;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlTemplateTest {
    @Test
    public void fillsHeightAndMarginForPhoneTabletAndRectangle() {
        Context context = RuntimeEnvironment.getApplication();
        String phone = HtmlTemplate.getPhoneRegularHtml(context, true);
        // With true, the phone and rectangle templates carry auto left and right margins; with
        // false, the tablet one carries margin 0px instead.
        assertTrue(phone.contains("height: 50px") && phone.contains("margin-left: auto; margin-right: auto;") && phone.contains("ad-image"));
        String tablet = HtmlTemplate.getTabletTrackingAdHtml(context, false);
        assertTrue(tablet.contains("height: 90px") && tablet.contains("margin: 0px;") && tablet.contains("ad-tracking"));
        String rectangle = HtmlTemplate.getRectangleRawHtml(context, true);
        assertTrue(rectangle.contains("width: 300px; height: 90px") && rectangle.contains("margin-left: auto"));
        assertTrue(HtmlTemplate.getPhoneFullscreenRawHtml(context).contains("min-height: 50px"));
        for (String html : new String[] {phone, tablet, rectangle, HtmlTemplate.getPhoneRawHtml(context, false),
                HtmlTemplate.getPhoneTrackingAdHtml(context, false), HtmlTemplate.getTabletRawHtml(context, false),
                HtmlTemplate.getTabletRegularHtml(context, false), HtmlTemplate.getTabletFullscreenRawHtml(context),
                HtmlTemplate.getRectangleRegularHtml(context, false), HtmlTemplate.getRectangleTrackingAdHtml(context, false)}) {
            assertTrue(html.startsWith("<!DOCTYPE html>"));
            // No filled template may still contain ###.
            assertFalse(html.contains("###"));
        }
    }
}
