/*
 * Builds the HTML for ad views by loading a raw template resource through Utils.loadTemplate and
 * filling in its placeholders. Every variant replaces ###HEIGHT###: phone variants use "50", and
 * tablet and rectangle variants use "90". Every non-fullscreen variant also replaces
 * ###BODY-MARGIN### with CSS that centres the body horizontally in list mode, or sets a zero
 * margin otherwise. The class keeps no state, so each call reloads and rebuilds its template.
 */
package com.garrotor.advert.resources;

import android.content.Context;

import com.garrotor.advert.R;
import com.garrotor.advert.internal.Utils;

public class HtmlTemplate {
    /**
     * Heights are kept as strings because they are pasted straight into the template text.
     * Rectangle variants also use tabletHeight.
     */
    private static final String phoneHeight = "50";
    private static final String tabletHeight = "90";

    /**
     * String.replace swaps every occurrence of a placeholder. A template without a placeholder is
     * returned unchanged for that step. For example, listMode true puts "margin-left: auto;
     * margin-right: auto;" where ###BODY-MARGIN### stood.
     */
    public static String getPhoneRawHtml(final Context context, boolean listMode) {
        return Utils.loadTemplate(context, R.raw.template_raw)
            .replace("###HEIGHT###", phoneHeight)
            .replace("###BODY-MARGIN###", (listMode ? "margin-left: auto; margin-right: auto;" : "margin: 0px;"));
    }
    
    public static String getPhoneRegularHtml(final Context context, boolean listMode) {
        return Utils.loadTemplate(context, R.raw.template_regular)
            .replace("###HEIGHT###", phoneHeight)
            .replace("###BODY-MARGIN###", (listMode ? "margin-left: auto; margin-right: auto;" : "margin: 0px;"));
    }

    public static String getPhoneTrackingAdHtml(final Context context, boolean listMode) {
        return Utils.loadTemplate(context, R.raw.template_tracking_ad)
            .replace("###HEIGHT###", phoneHeight)
            .replace("###BODY-MARGIN###", (listMode ? "margin-left: auto; margin-right: auto;" : "margin: 0px;"));
    }
    
    /**
     * Only the height is substituted here. Any ###BODY-MARGIN### in this template would stay as
     * literal text.
     */
    public static String getPhoneFullscreenRawHtml(final Context context) {
        return Utils.loadTemplate(context, R.raw.template_fullscreen_raw).replace("###HEIGHT###", phoneHeight);
    }

    public static String getTabletRawHtml(final Context context, boolean listMode) {
        return Utils.loadTemplate(context, R.raw.template_raw)
            .replace("###HEIGHT###", tabletHeight)
            .replace("###BODY-MARGIN###", (listMode ? "margin-left: auto; margin-right: auto;" : "margin: 0px;"));
    }
    
    public static String getTabletRegularHtml(final Context context, boolean listMode) {
        return Utils.loadTemplate(context, R.raw.template_regular)
                .replace("###HEIGHT###", tabletHeight)
                .replace("###BODY-MARGIN###", (listMode ? "margin-left: auto; margin-right: auto;" : "margin: 0px;"));
    }

    public static String getTabletTrackingAdHtml(final Context context, boolean listMode) {
        return Utils.loadTemplate(context, R.raw.template_tracking_ad)
            .replace("###HEIGHT###", tabletHeight)
            .replace("###BODY-MARGIN###", (listMode ? "margin-left: auto; margin-right: auto;" : "margin: 0px;"));
    }

    public static String getTabletFullscreenRawHtml(final Context context) {
        return Utils.loadTemplate(context, R.raw.template_fullscreen_raw).replace("###HEIGHT###", tabletHeight);
    }
    
    /**
     * Uses its own rectangle template but takes the height from the tablet value.
     */
    public static String getRectangleRawHtml(final Context context, boolean listMode) {
        return Utils.loadTemplate(context, R.raw.template_rectangle_raw)
            .replace("###HEIGHT###", tabletHeight)
            .replace("###BODY-MARGIN###", (listMode ? "margin-left: auto; margin-right: auto;" : "margin: 0px;"));
    }

    public static String getRectangleRegularHtml(final Context context, boolean listMode) {
        return Utils.loadTemplate(context, R.raw.template_rectangle_regular)
                .replace("###HEIGHT###", tabletHeight)
                .replace("###BODY-MARGIN###", (listMode ? "margin-left: auto; margin-right: auto;" : "margin: 0px;"));
    }
    
    public static String getRectangleTrackingAdHtml(final Context context, boolean listMode) {
        return Utils.loadTemplate(context, R.raw.template_rectangle_tracking_ad)
            .replace("###HEIGHT###", tabletHeight)
            .replace("###BODY-MARGIN###", (listMode ? "margin-left: auto; margin-right: auto;" : "margin: 0px;"));
    }
}
