/*
 * Builds a shareable postcard image from the current location's weather conditions, an optional
 * user photo, and optional station logo and branding images from the "postcard" config map.
 * onCreateView picks either the postcard layout or a prompt layout. onActivityCreated then
 * registers a PhotoReceiver, fills WHTPostcardData, binds the buttons and starts the Picasso
 * loads. Camera and library results arrive as local broadcasts, and the receiver saves the photo
 * Uri in WDTPrefs under KEY_POSTCARD_PHOTO_URI. hasPhoto and renderPostcard read that preference
 * back, so it is the shared state between them. Each new photo, caption, logo or branding bitmap
 * leads to another renderPostcard call.
 */
package com.valteno.android.whitelabel.fragments.createPostcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.datamodel.megafeed.WDTCurrentConditions;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.fragments.createPostcard.postcards.WHTPostcard;
import com.valteno.android.whitelabel.fragments.createPostcard.postcards.WHTPostcardData;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.gui.WHTPhotoSourceDialog;
import com.valteno.android.whitelabel.helpers.WHTAnalyticsHelper;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.helpers.WHTLocationHelper;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WHTCreatePostcardFragment extends WHTBaseFragment implements WHTPhotoSourceDialog.WHTPhotoSourceDialogListener {

    public static final String TAG = "Postcard";

    // Shared Preference Keys
    public static final String KEY_POSTCARD_PHOTO_URI = "postcardPhotoUri";

    /**
     * Last known photo Uri. It is set by acquirePhotoFromCamera before the camera returns,
     * replaced by broadcasts, and reloaded from prefs by every hasPhoto call.
     */
    private Uri photoUri;
    /**
     * Registered in onActivityCreated (inside the PhotoReceiver constructor) and unregistered in
     * onDestroyView.
     */
    private PhotoReceiver photoReceiver;

    private ImageView postcardBackground;
    private ListView captionList;
    /**
     * Config captions with the "no caption" entry at index 0, or null when there is no "postcard"
     * config.
     */
    private List<String> captions;
    private TextView captionView;
    /**
     * Stays null when there is no current location or forecast feed; the click handlers and render
     * calls use it without a null check.
     */
    private WHTPostcardData postcardData;

    /**
     * Looked up again on each setControlsVisible call.
     */
    private View buttonsLayout;
    private WDTLocation location;

    /**
     * True only between a library pick made with no earlier photoUri and the next renderPostcard
     * that finds a saved Uri; while true it hides the edit button.
     */
    private boolean photoFromLibrary;

    /**
     * Null until Picasso delivers the image, in which case createPostcard receives null.
     */
    private Bitmap stationLogoBitmap;
    private Bitmap brandingBitmap;

    /**
     * Picasso keeps only a weak reference to a Target, so these fields keep the callbacks
     * reachable until the loads finish.
     */
    private Target stationLogoTarget;
    private Target brandingTarget;

    /**
     * The "postcard" map from mConfig, set by loadCaptions; onActivityCreated reads the image URLs
     * from it.
     */
    private WDTMap config;

    /**
     * loadCaptions runs here so that captions is ready before setupCaptionList runs in
     * onActivityCreated. Example: a location without current conditions gets the prompt layout
     * with the no-conditions message.
     */
    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        loadCaptions(inInflater.getContext());

        WDTLocation currentLocation = WDTLocationManager.getInstance().getCurrentLocation();
        boolean hasLocation = (currentLocation != null);
        boolean hasConditions = (hasLocation && currentLocation.getForecastFeed() != null && currentLocation.getForecastFeed().getCurrentConditions() != null);

        // enable postcard fragment if there is current location and conditions
        int createLayout = (hasLocation && hasConditions) ? R.layout.fragment_createpostcard: R.layout.fragment_socialweather_prompt;

        View view = inInflater.inflate(createLayout, inContainer, false);

        // if initial display is not createpostcard, then setup for error message
        if ( createLayout == R.layout.fragment_socialweather_prompt) {

            TextView promptView = (TextView)view.findViewById(R.id.prompt);
            if (promptView != null) {

                Context context = inInflater.getContext();
                // hasConditions already implies hasLocation, so exactly one message is set, and a
                // missing location takes priority.
                if (!hasLocation) {
                    promptView.setText(context.getString(R.string.errPostcardNoCurrentLocation));
                } else if (!hasConditions) {
                    promptView.setText(context.getString(R.string.errPostcardNoCurrentConditions));
                }
            }
        }
        return view;
    }

    /**
     * Puts the "no caption" entry at index 0 of a copy of the config's captions (the config outlives
     * this view), so the first row clears the caption; without captions it is the only entry. Both
     * fields stay null when there is no "postcard" map in mConfig.
     */
    private void loadCaptions(Context context) {
        if (mConfig != null) {
            config = mConfig.mapForKey("postcard");
            if (config != null) {
                List<String> configCaptions = config.stringArrayForKey("captions");
                captions = configCaptions != null ? new ArrayList<>(configCaptions) : new ArrayList<String>();
                captions.add(0, context.getString(R.string.postcardNoCaption));
            }
        }
    }

    @Override
    public String getMediaConfigTag() {
        return "Postcard";
    }

    /**
     * The order matters: postcardData must exist before buttons and renders use it, and the image
     * loads start last so their callbacks find postcardBackground already set.
     */
    @Override
    public void onActivityCreated(Bundle inSavedInstanceState) {
        super.onActivityCreated(inSavedInstanceState);

        photoReceiver = new PhotoReceiver(this);
        setupHeaderBar();

        loadPostcardData();

        setControlsVisible(true);
        bindShareButton();

        setupImageViews();
        setupCaptionList();

        // Empty URLs are filtered later by loadStationLogo and loadBrandingImage; this check only
        // skips null.
        String logoUrl = config != null ? config.stringForKey("stationLogoURL") : null;
        if (logoUrl != null) {
            loadStationLogo(logoUrl);
        }
        String brandingUrl = config != null ? config.stringForKey("brandingImageURL") : null;
        if (brandingUrl != null) {
            loadBrandingImage(brandingUrl);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onActivityCreated; without it the receiver stays
        // registered after the view is gone.
        WDTIntentUtils.unregisterLocalReceiver(photoReceiver);
        super.onDestroyView();
    }

    private void setupHeaderBar() {
        // Assumes the hosting activity is a WHTMainActivity; any other activity fails this cast.
        WHTMainActivity mainActivity = (WHTMainActivity)getActivity();
        WHTHeaderBar headerBar = mainActivity.getHeaderBar();

        headerBar.reset();
        headerBar.setTitle("Create a Postcard");
    }

    /**
     * When there is no location or feed it returns early and postcardData stays null. Missing
     * conditions or a missing media config only leave their fields unset.
     */
    private void loadPostcardData() {
        location = WDTLocationManager.getInstance().getCurrentLocation();
        if (location == null || location.getForecastFeed() == null) {
            return;
        }

        postcardData = new WHTPostcardData();
        WDTCurrentConditions conditions = location.getForecastFeed().getCurrentConditions();

        postcardData.setLocation(location.getLatLng());
        postcardData.setLocationName(location.getName());
        if (conditions != null) {
            postcardData.setTemperature(conditions.mTemperatureF);
            postcardData.setConditionName(conditions.mWeatherConditions);

            String iconFileName = WHTLocationHelper.weatherIconFileNameForIconCode(conditions.mIconCode);
            postcardData.setConditionIconName(iconFileName);
        }

        // Unlike onActivityCreated, the URLs here come from getMediaConfig() rather than the
        // config field; postcardData keeps them for analytics and rendering.
        WDTMap postcardConfig = getMediaConfig().mapForKey("postcard");
        if (postcardConfig != null) {
            postcardData.setStationLogoUrl(postcardConfig.stringForKey("stationLogoURL"));
            postcardData.setBrandingImageUrl(postcardConfig.stringForKey("brandingImageURL"));
        }
    }

    /**
     * Rebinds all four buttons on each call, so the caption and edit button visibility is
     * re-evaluated from hasPhoto and photoFromLibrary. It is called with true at startup and with
     * false after each render.
     */
    private void setControlsVisible(boolean visible) {

        buttonsLayout = getView().findViewById(R.id.postcardButtonsLayout);
        if (buttonsLayout != null) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            buttonsLayout.setVisibility(visibility);
        }

        bindCameraButton();
        bindGalleryButton();
        bindCaptionButton();
        bindEditButton();
    }

    private void bindCameraButton() {

        View photoCamera = getView().findViewById(R.id.photoFromCamera);
        if (photoCamera != null) {

            // always available
            photoCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    acquirePhotoFromCamera();
            }});
        }
    }

    private void  bindGalleryButton() {
        View photoGallery = getView().findViewById(R.id.photoFromGallery);
        if (photoGallery != null) {
            photoGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    acquirePhotoFromLibrary();
                }});
        }
    }

    /**
     * Shown only once a photo exists; clicking swaps the button row for the caption list.
     */
    private void bindCaptionButton() {
        View photoCaption = getView().findViewById(R.id.photoCaption);
        if (photoCaption != null) {
            photoCaption.setVisibility(hasPhoto() ? View.VISIBLE : View.GONE);

            photoCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    buttonsLayout.setVisibility(View.GONE);
                    captionList.setVisibility(View.VISIBLE);
                }});
        }
    }

    private void  bindEditButton() {

        View editButton = getView().findViewById(R.id.editPostcardButton);
        if (editButton != null) {

            // appear only if a photo exists and it was not just chosen from the library
            editButton.setVisibility(hasPhoto() && !photoFromLibrary ? View.VISIBLE: View.GONE);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    // Brings the buttons back without changing the photo or the caption.
                    buttonsLayout.setVisibility(View.VISIBLE);
                }});
        }
    }

    private void  bindShareButton() {

        View shareButton = getView().findViewById(R.id.buttonShare);

        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {

                    FragmentActivity activity = getActivity();

                    // Captures the postcard as currently drawn and scales it to a fixed 640x640
                    // with filtering, whatever the view's aspect ratio.
                    Bitmap image = Bitmap.createScaledBitmap(WDTBitmapUtils.getDrawingCache(postcardBackground), 640, 640, true);

                    String appName = WDTPlatformUtils.getAppName();

                    String subject = String.format(getContext().getString(R.string.postcardShareTitle), appName);
                    // Example: with caption "Sunny day" the subject becomes "Sunny day"; with a
                    // null or invalid caption it keeps the formatted share title.
                    if (WDTStringUtils.isValid(postcardData.getCaption())) {
                        subject = postcardData.getCaption();
                    }

                    String googlePlayURL = WDTPlatformUtils.googlePlayUrl();
                    String text = String.format(getContext().getString(R.string.postcardShareBody), appName, googlePlayURL);

                    // suppress unloading of fragments
                    WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);

                    WDTBitmapUtils.shareBitmap(activity, image, subject, text);
                    trackShare();
                }});
        }
    }

    private void trackShare() {
        WHTAnalyticsHelper.trackSocialWeatherEvent(WHTAnalyticsHelper.EnumReportType.POSTCARD,
                postcardData,
                analyticsConfig());
    }

    /**
     * Drawing waits for layout so the view has a real size. With a saved photo it renders the full
     * postcard; otherwise it draws the weather-only postcard on a blank square bitmap.
     */
    private void setupImageViews() {

        captionView = (TextView)getView().findViewById(R.id.caption);

        postcardBackground = (ImageView) getView().findViewById(R.id.postcardBackground);
        if (postcardBackground != null) {
            WDTInterfaceUtils.setLayoutCompletedCallback(postcardBackground,
                new WDTInterfaceUtils.WDTInterfaceLayoutCallback() {
                    @Override
                    public void onLayoutCompleted() {

                        if (hasPhoto()) {
                            renderPostcard(postcardBackground);
                        } else {

                            // default size of 300x300 dp
                            int width = (int) WDTDeviceUtils.devicePixelsToPixels(300);
                            int height = (int) WDTDeviceUtils.devicePixelsToPixels(300);

                            // This overload draws on a supplied blank bitmap, while renderPostcard
                            // passes the saved photo Uri string instead.
                            Bitmap postcard = WHTPostcard.postcardFromData(getActivity(), postcardData).createPostcard(
                                    WDTBitmapUtils.createBitmap(width, height),
                                    width,
                                    height,
                                    stationLogoBitmap,
                                    brandingBitmap);
                            if (postcard != null) {
                                postcardBackground.setImageBitmap(postcard);
                            }
                        }
                    }});
        }
    }

    /**
     * The adapter is backed by the captions list itself, or by an empty list when there is no
     * postcard config, so only the list is shown and no caption can be picked.
     */
    private void setupCaptionList() {

        List<String> captions = getPhotoCaptions();

        View rootView = getView();

        ArrayAdapter adapter = new ArrayAdapter<>(rootView.getContext(),
                R.layout.listitem_photo_caption, captions != null ? captions : new ArrayList<String>());
        captionList = (ListView) rootView.findViewById(R.id.captionList);
        if (captionList != null) {
            captionList.setAdapter(adapter);
            captionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> inParent, View inView, int inPosition, long inId) {

                    TextView captionTextView = (TextView) inView.findViewById(R.id.captionItem);
                    String caption = captionTextView.getText().toString();
                    String noCaption = getContext().getString(R.string.postcardNoCaption);
                    // The check compares the row text, so any config caption whose text equals the
                    // "no caption" string also clears the caption.
                    if (caption.equals(noCaption)) {
                        caption = null;
                    }

                    // apply the selected caption
                    postcardData.setCaption(caption);
                    // INVISIBLE keeps the list's space in the layout; the caption button shows it
                    // again with VISIBLE.
                    captionList.setVisibility(View.INVISIBLE);
                    trackCaptionChanged();

                    // render again with change
                    renderPostcard(postcardBackground);
                }
            });
        }
    }

    private void trackCaptionChanged() {
        WHTAnalyticsHelper.trackSocialWeatherEventName("caption_changed",
                postcardData,
                analyticsConfig());
    }

    /**
     * Skips null or empty URLs and creates the Target once. Each successful load replaces
     * stationLogoBitmap and re-renders, but renderPostcard only draws once prefs hold a photo Uri.
     * Failures are ignored, so the bitmap stays null.
     */
    private void loadStationLogo(String inLogoUrl) {
        if (!WDTStringUtils.isEmpty(inLogoUrl)) {

            if (stationLogoTarget == null) {
                stationLogoTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap inBitmap, Picasso.LoadedFrom inLoadFrom) {
                        stationLogoBitmap = inBitmap;
                        renderPostcard(postcardBackground);
                    }

                    @Override
                    public void onBitmapFailed(Drawable inErrorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable inPlaceHolderDrawable) {
                    }
                };
            }

            Picasso.with(getActivity()).load(inLogoUrl).into(stationLogoTarget);
        }
    }

    /**
     * Same flow as loadStationLogo, but for brandingBitmap and brandingTarget.
     */
    private void loadBrandingImage(String inBrandingUrl) {
        if (!WDTStringUtils.isEmpty(inBrandingUrl)) {

            if (brandingTarget == null) {
                brandingTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap inBitmap, Picasso.LoadedFrom inLoadFrom) {
                        brandingBitmap = inBitmap;
                        renderPostcard(postcardBackground);
                    }

                    @Override
                    public void onBitmapFailed(Drawable inErrorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable inPlaceHolderDrawable) {
                    }
                };
            }

            Picasso.with(getActivity()).load(inBrandingUrl).into(brandingTarget);
        }
    }

    /**
     * Returns the field itself, so the caption adapter and this fragment share one list; it is
     * null without a postcard config.
     */
    public List<String> getPhotoCaptions() {
        return captions;
    }

    /**
     * Broadcast Receiver target for responding to photo capture and image selection
     */
    private static class PhotoReceiver extends BroadcastReceiver {
        /**
         * Holds the fragment weakly so that the registered receiver does not keep the fragment
         * reachable.
         */
        private WeakReference<WHTCreatePostcardFragment> fragmentRef;

        /**
         * Construction registers the receiver for both photo actions as a side effect, so creating
         * one is enough to start receiving.
         */
        public PhotoReceiver(WHTCreatePostcardFragment inFragment) {
            fragmentRef = new WeakReference<>(inFragment);

            IntentFilter filter = new IntentFilter(WDTIntentUtils.fullActionName("msgPhotoAvailable"));
            filter.addAction(WDTIntentUtils.fullActionName("msgImageChosen"));

            WDTIntentUtils.registerLocalReceiver(this, filter);
        }

        /**
         * Drops the broadcast when the fragment has been collected or WHTFragmentHelper.isActive
         * reports it as not active. Both actions carry the Uri in the "data" extra.
         */
        @Override
        public void onReceive(Context inContext, Intent inIntent) {

            String action = inIntent.getAction();
            WHTCreatePostcardFragment fragment = fragmentRef.get();

            // ignore receiving photo info if not on this fragment
            if (fragment != null) {

                if (WHTFragmentHelper.isActive(fragment)) {

                    if (action.equals(WDTIntentUtils.fullActionName("msgPhotoAvailable"))) {
                        handlePhotoAvailable(fragment, (Uri) inIntent.getParcelableExtra("data"));
                    } else if (action.equals(WDTIntentUtils.fullActionName("msgImageChosen"))) {
                        handleImageChosen(fragment, (Uri) inIntent.getParcelableExtra("data"));
                    }
                }
            }
        }

        /**
         * Saves the intent's Uri, or photoUri, the Uri returned by capturePhoto() when the camera
         * was launched, if the intent has none.
         */
        private void handlePhotoAvailable(WHTCreatePostcardFragment inFragment, Uri inUri) {
            if (inUri != null) {
                inFragment.photoUri = inUri;
            }
            savePhotoUri(inFragment);
            inFragment.renderPostcard(inFragment.postcardBackground);
        }

        /**
         * Example: with no earlier photoUri and a returned Uri, photoFromLibrary becomes true and
         * the caption list opens. A null Uri clears photoUri, and nothing is saved, so prefs keep
         * the older Uri, which renderPostcard then uses.
         */
        private void handleImageChosen(WHTCreatePostcardFragment inFragment, Uri inUri) {

            // choosing an image without a previous photo shows the caption list
            inFragment.photoFromLibrary = (inFragment.photoUri == null && inUri != null);
            if (inFragment.photoFromLibrary) {
                inFragment.captionList.setVisibility(View.VISIBLE);
            }

            inFragment.photoUri = inUri;

            savePhotoUri(inFragment);
            inFragment.renderPostcard(inFragment.postcardBackground);
        }

        /**
         * Writes and then synchronizes the prefs so that the hasPhoto and renderPostcard reads
         * that follow see the new Uri. It reports "media_changed" only when a Uri was saved.
         */
        private void savePhotoUri(WHTCreatePostcardFragment inFragment) {

            // Nothing is saved when photoUri is null.
            if (inFragment.photoUri == null) {
                return;
            }
            WDTPrefs.setStringForKey(inFragment.photoUri.toString(), KEY_POSTCARD_PHOTO_URI);
            WDTPrefs.synchronize();
            trackMediaChanged(inFragment);
        }

        private void trackMediaChanged(WHTCreatePostcardFragment inFragment) {

            WHTAnalyticsHelper.trackSocialWeatherEventName("media_changed",
                    inFragment.postcardData,
                    inFragment.analyticsConfig());
        }
    }

    /**
     * A saved Uri in prefs overwrites photoUri. Otherwise the in-memory value decides, so hasPhoto
     * returns true right after acquirePhotoFromCamera even before any photo has been saved.
     */
    private boolean hasPhoto() {

        String uriString = WDTPrefs.stringForKey(KEY_POSTCARD_PHOTO_URI);
        if (uriString != null) {
            photoUri = Uri.parse(uriString);
        }
        return photoUri != null;
    }

    @Override
    public void acquirePhotoFromCamera() {
        // Needs postcardData to be non-null; the source is recorded before the camera starts.
        postcardData.setMediaSource("camera");

        // suppress unloading of fragments
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
        // The returned Uri is where the camera will write the photo. handlePhotoAvailable()
        // persists it later, unless the result carries its own Uri.
        photoUri = WDTIntentUtils.capturePhoto(getActivity(), null, null, WDTIntentUtils.REQUEST_CODE_TAKE_PHOTO);
    }

    /**
     * Unlike the camera path, photoUri is not set here; the chosen Uri arrives later through the
     * msgImageChosen broadcast.
     */
    @Override
    public void acquirePhotoFromLibrary() {

        postcardData.setMediaSource("library");

        // suppress unloading of fragments
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
        WDTIntentUtils.selectPhoto(getActivity(), WDTIntentUtils.REQUEST_CODE_CHOOSE_IMAGE);
    }

    /**
     * Draws from the Uri saved in prefs, not from photoUri, and does nothing if the view is null
     * or nothing is saved. A width or height of 0, as before layout, falls back to 300dp; for
     * example, width 0 with height 500 gives a 300dp-by-500px request.
     */
    private void renderPostcard(ImageView inImageView) {

        String uriString = WDTPrefs.stringForKey(KEY_POSTCARD_PHOTO_URI);
        if (inImageView != null && uriString != null) {

            int imageWidth = inImageView.getWidth() != 0 ? inImageView.getWidth() : (int) WDTDeviceUtils.devicePixelsToPixels(300);
            int imageHeight = inImageView.getHeight() != 0 ? inImageView.getHeight() : (int) WDTDeviceUtils.devicePixelsToPixels(300);

            Bitmap postcard = WHTPostcard.postcardFromData(getActivity(), postcardData).createPostcard(
                    uriString, imageWidth, imageHeight,
                    stationLogoBitmap, brandingBitmap);

            if (postcard != null) {
                inImageView.setImageBitmap(postcard);
            }

            // hide buttons and display photo
            buttonsLayout.setVisibility(View.GONE);
            // This rebind hides the button row and re-evaluates the caption and edit buttons, now
            // with a saved photo.
            setControlsVisible(false);
            // Cleared only after the rebind above, so the edit button stays hidden for this render
            // after a library pick and comes back on the next rebind.
            photoFromLibrary = false;
        }
    }
}
