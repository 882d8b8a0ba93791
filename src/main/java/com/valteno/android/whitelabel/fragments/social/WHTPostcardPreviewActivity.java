/*
 * Shows a preview of a postcard built from the social weather photo URI saved in prefs, the
 * postcard JSON passed in the intent, and optional station logo and branding images, then lets the
 * user share it. onCreate parses the extras, hooks a layout callback on the image view and wires
 * the submit button. The layout callback and both Picasso callbacks all call renderPostcard, so
 * the preview is redrawn as each input arrives, in any order. The photo URI is read from prefs
 * until found, then kept in a field while the pref is removed. The application state service is
 * bound in onStart and unbound in onStop.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.createPostcard.postcards.WHTPostcard;
import com.valteno.android.whitelabel.fragments.createPostcard.postcards.WHTPostcardData;
import com.valteno.android.whitelabel.helpers.WHTAnalyticsHelper;

public class WHTPostcardPreviewActivity extends AppCompatActivity {

    private ImageView postcardView;
    private WDTApplicationStateServiceConnection serviceConnection;

    private WHTPostcardData postcardData;
    /**
     * Holds the "analytics" object from the media config extra. It stays null when that extra is
     * missing or unparsable, and it is passed unchanged to the share tracking call.
     */
    private JsonObject analyticsData;

    private Bitmap stationLogoBitmap;
    private Bitmap brandingBitmap;
    private String postcardPhotoUri;
    /**
     * The targets are kept in fields because Picasso holds a Target only weakly, so a local one
     * could be collected before its callback runs. Each target is created once and reused if its
     * load method runs again.
     */
    private Target stationLogoTarget;
    private Target brandingTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_postcard_preview);
        serviceConnection = new WDTApplicationStateServiceConnection();
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This runs before initPostcardView. If Picasso answers from its memory cache during this
        // call, postcardView is still null and renderPostcard draws nothing. The bitmap stays in
        // its field and is used by the layout render.
        loadPostcardFromIntent();

        initPostcardView();

        setupSubmitButton();
    }

    /**
     * If the "postcard" extra is missing or does not parse, postcardData stays null and
     * renderPostcard never draws. The logo and branding URLs are read from the postcard JSON, but
     * only when a parsable "mediaConfig" extra is also present.
     */
    private void loadPostcardFromIntent()
    {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            JsonObject json = WDTGsonUtils.jsonObjectFromString(bundle.getString("postcard"));

            if (json != null)
            {
                postcardData = new WHTPostcardData(json);
            }

            String mediaDataJsonString = bundle.getString("mediaConfig");
            if (mediaDataJsonString != null)
            {
                JsonObject mediaConfig = WDTGsonUtils.jsonObjectFromString(mediaDataJsonString);

                if (mediaConfig != null)
                {
                    analyticsData = WDTGsonUtils.objectForKey(mediaConfig, "analytics");

                    String logoUrl = WDTGsonUtils.stringForKey(json, "stationLogoURL");
                    if (logoUrl != null) {
                        loadStationLogo(logoUrl);
                    }

                    String brandingUrl = WDTGsonUtils.stringForKey(json, "brandingImageURL");
                    if (brandingUrl != null) {
                        loadBrandingImage(brandingUrl);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        serviceConnection.bindToService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        serviceConnection.unbindFromService(this);
    }

    private void loadStationLogo(final String url) {
        // An empty URL skips the request, so the postcard renders without a logo. A failed load
        // also leaves stationLogoBitmap null, because onBitmapFailed does nothing.
        if (!WDTStringUtils.isEmpty(url)) {

            if (stationLogoTarget == null) {
                stationLogoTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap inBitmap, Picasso.LoadedFrom inFrom) {
                        stationLogoBitmap = inBitmap;
                        // This can run after the first render. The photo URI is kept in a field,
                        // so this call redraws the postcard with the logo.
                        renderPostcard(postcardView);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
            }

            Picasso.with(this).load(url).into(stationLogoTarget);
        }
    }

    private void loadBrandingImage(final String url) {
        // This follows the same pattern as the logo. An empty URL or a failed load leaves
        // brandingBitmap null, and the postcard is drawn without branding.
        if (!WDTStringUtils.isEmpty(url)) {

            if (brandingTarget == null) {
                brandingTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap inBitmap, Picasso.LoadedFrom inFrom) {
                        brandingBitmap = inBitmap;
                        renderPostcard(postcardView);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
            }

            Picasso.with(this).load(url).into(brandingTarget);
        }
    }

    private void initPostcardView()
    {
        //render the postcard once the view layout has completed
        postcardView = (ImageView) this.findViewById(R.id.postcard);

        // When this callback runs, the view has its laid-out size, so renderPostcard uses the
        // view's own width and height rather than the 300 fallback.
        WDTInterfaceUtils.setLayoutCompletedCallback(postcardView, new WDTInterfaceUtils.WDTInterfaceLayoutCallback() {
            @Override
            public void onLayoutCompleted() {
                renderPostcard(postcardView);
            }
        });
    }

    private void renderPostcard(ImageView inView)
    {
        // Prefs are consulted only while the field is null. After the first successful render the
        // pref is gone, and the field is the only copy of the URI.
        if (postcardPhotoUri == null) {
            postcardPhotoUri = WDTPrefs.stringForKey("socialWeatherphotoUri");
        }
        String photoUri = postcardPhotoUri;
        if (photoUri != null && postcardData != null && inView != null) {
            // A zero width or height means the view has not been laid out yet. In that case a size
            // of 300, passed through devicePixelsToPixels, is used for that side.
            int width = (inView.getWidth() != 0) ? inView.getWidth() : (int)WDTDeviceUtils.devicePixelsToPixels(300f);
            int height = (inView.getHeight() != 0) ? inView.getHeight() : (int) WDTDeviceUtils.devicePixelsToPixels(300f);

            // A fresh WHTPostcard is built on every render, so each redraw composes the whole
            // image with whichever logo and branding bitmaps have loaded so far; any still missing
            // are passed as null.
            WHTPostcard postcard = WHTPostcard.postcardFromData(this, postcardData);
            Bitmap bitmap = postcard.createPostcard(photoUri, width, height, stationLogoBitmap, brandingBitmap);
            // If createPostcard returns null, the view keeps whatever image it showed before.
            if (bitmap != null)
            {
                inView.setImageBitmap(bitmap);
            }

            // The URI is removed from prefs, but kept in a field so that later layout or
            // bitmap callbacks can redraw the postcard.
            WDTPrefs.removeKey("socialWeatherphotoUri");
            WDTPrefs.synchronize();
        }
    }

    private void setupSubmitButton()
    {
        TextView submit = (TextView) this.findViewById(R.id.buttonSubmit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                // Shares what the view currently shows, taken from its drawing cache and scaled to
                // 640 by 640 pixels whatever the view's aspect ratio.
                Bitmap share = WDTBitmapUtils.getDrawingCache(postcardView);
                share = Bitmap.createScaledBitmap(share, 640, 640, true);

                String appName = WDTPlatformUtils.getAppName();
                String shareTitleDefault = String.format(WDTResourceUtils.getStringById(R.string.postcardShareTitle), appName);
                // The caption is used as the share title when WDTStringUtils.isValid accepts it.
                // Otherwise the title is postcardShareTitle formatted with the app name.
                String shareTitle = WDTStringUtils.isValid(postcardData.getCaption()) ? postcardData.getCaption() : shareTitleDefault;
                String downloadLink = WDTPlatformUtils.googlePlayUrl();
                // The body format receives the app name first, then the Play Store link.
                String shareBody = String.format(WDTResourceUtils.getStringById(R.string.postcardShareBody), appName, downloadLink);
                WDTBitmapUtils.shareBitmap(WHTPostcardPreviewActivity.this, share, shareTitle, shareBody);

                //track postcard shared
                trackPostcardShared();
            }
        });
    }

    private void trackPostcardShared()
    {
        // Reports a POSTCARD event with the postcard data and the analytics object read from the
        // intent. It runs after shareBitmap returns.
        WHTAnalyticsHelper.trackSocialWeatherEvent(WHTAnalyticsHelper.EnumReportType.POSTCARD, postcardData, analyticsData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem) {
        boolean result;

        switch (inItem.getItemId())
        {
            // The Up arrow, enabled in onCreate, closes the preview and returns to the previous
            // screen.
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(inItem);
                break;
        }

        return result;
    }
}
