/*
 * Runs a three-step weather report (conditions, photo, temperature) and uploads the result as a
 * JPEG with postcard data through a cell journalist feed. onCreateView picks the tab layout only
 * when the current location has current conditions; otherwise it shows a prompt and leaves tabHost
 * null, so every tab and submit method does nothing. The public update methods store the chosen
 * condition, caption and temperature and move submitState from CONDITIONS to PHOTO to TEMPERATURE,
 * switching tabs as they go. The submit button depends on canSubmit. A successful upload callback
 * marks the report SUBMITTED, opens a postcard preview and starts a five-minute cooldown. The
 * captured photo URI is shared with other code through the WDTPrefs key "socialWeatherphotoUri".
 */
package com.valteno.android.whitelabel.fragments.social;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.media.WDTCellJournalistFeed;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.fragments.createPostcard.postcards.WHTPostcardData;
import com.valteno.android.whitelabel.fragments.media.WHTMediaProvider;
import com.valteno.android.whitelabel.fragments.social.tabs.WHTSocialWeatherConditionsTab;
import com.valteno.android.whitelabel.fragments.social.tabs.WHTSocialWeatherPhotoTab;
import com.valteno.android.whitelabel.fragments.social.tabs.WHTSocialWeatherTemperatureTab;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.helpers.WHTAnalyticsHelper;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WHTSocialWeatherFragment extends WHTBaseFragment {

    public static final String TAG = "SocialWeather";

    /**
     * Each tab id is both the TabSpec tag and the child fragment tag looked up by getTabFragment;
     * tabIndexForId maps the ids to positions 0, 1 and 2, matching the addTab order.
     */
    public static final String TAB_ID_WEATHER = "weather";
    public static final String TAB_ID_TEMPERATURE = "temperature";
    public static final String TAB_ID_PHOTO = "photo";

    /**
     * Request code passed with the profile activity launch and matched in onActivityResult.
     */
    public static final int PROFILE_REQUEST_CODE = 2525;

    /**
     * Each state advances only from the one before it, so choosing a condition or caption a second
     * time does not jump tabs again: UNSUBMITTED becomes CONDITIONS in onActivityCreated, PHOTO in
     * updateWeatherTab, TEMPERATURE in updatePhotoTab and SUBMITTED after a successful upload.
     */
    private enum SubmitState {
        UNSUBMITTED, CONDITIONS, PHOTO, TEMPERATURE, SUBMITTED
    }

    private FragmentTabHost tabHost;
    private TextView submitButton;
    /**
     * Original text colors, saved so that enableSubmit can restore them after disableSubmit has
     * painted the text grey.
     */
    private ColorStateList submitTextColors;
    /**
     * Container whose bottom margin updateSubmitButton animates to slide the submit bar in and
     * out.
     */
    private RelativeLayout submitLayout;

    /**
     * Kept so the tab change listener can find the previous tab's fragment and hide it.
     */
    private String currentTabId;

    private String conditionName;
    private String conditionIconName;
    /**
     * Zero means no condition image has been chosen; hasWeatherData checks this, and uploadPhoto
     * uses the image as a fallback.
     */
    private int weatherImageResId;
    private int temperature;
    private String caption;
    private String mediaSource;
    private WDTMap postcardMap;
    /**
     * Caption choices from the postcard config, always led by the localized no-caption entry once
     * loaded.
     */
    private List<String> captions;
    /**
     * Stays null until getNextSubmitDate treats it as the distant past; after an upload it holds
     * the time that starts the cooldown.
     */
    private WDTDate lastSubmitDate;

    /**
     * Decides whether a submit click cancels the running upload or starts a new one.
     */
    private boolean isUploading = false;

    private WHTSocialWeatherFragment.SubmitState submitState = WHTSocialWeatherFragment.SubmitState.UNSUBMITTED;

    private WHTPostcardData postcardData;
    /**
     * Created lazily by getCellJournalistFeed.
     */
    private WDTCellJournalistFeed cellJournalistFeed;

    /**
     * Receives the upload result: a null error string means success, and any other string becomes
     * the toast text as it stands.
     */
    private WDTCellJournalistFeed.UploadCallback uploadCallback = new WDTCellJournalistFeed.UploadCallback() {
        @Override
        public void onUploadCompleted(final String inError) {
            isUploading = false;

            // The button text is reset before the activity check, so it leaves the uploading text
            // even when the fragment is detached.
            submitButton.setText(R.string.cjSubmitReport);

            boolean success = inError == null;

            String toastMsg = inError;
            if (success) {
                toastMsg = WDTResourceUtils.getStringById(R.string.cjUploadSuccess);
            }

            // When the fragment is detached, nothing after this runs: there is no toast, no
            // preview and no cooldown, and submitState keeps its value.
            if (getActivity() == null) {
                return;
            }
            Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_LONG).show();
            if (success) {
                trackReport();
                openPostcardPreview();
                // The submit time is recorded before disableSubmit and scheduleSubmitRefresh, so
                // both see a next submit date five minutes ahead: disableSubmit shows the disabled
                // text, and the refresh waits out those minutes.
                lastSubmitDate = WDTDate.now();
                disableSubmit();
                scheduleSubmitRefresh();

                submitState = WHTSocialWeatherFragment.SubmitState.SUBMITTED;
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inInflater, final ViewGroup inContainer, final Bundle inSavedInstanceState) {
        // Loads the captions before any tab fragment can ask for them through getPhotoCaptions.
        loadPostcardConfig();

        WDTLocation currentLocation = WDTLocationManager.getInstance().getCurrentLocation();
        boolean hasCurrentLocation = currentLocation != null;
        // Current conditions need a location, its forecast feed and that feed's current
        // conditions, so this flag already implies hasCurrentLocation.
        boolean hasCurrentConditions = (hasCurrentLocation &&
                currentLocation.getForecastFeed() != null &&
                currentLocation.getForecastFeed().getCurrentConditions() != null);

        int layoutId;
        if (hasCurrentLocation && hasCurrentConditions) {
            layoutId = R.layout.fragment_socialweather;
        } else {
            layoutId = R.layout.fragment_socialweather_prompt;
        }

        View rootView = inInflater.inflate(layoutId, inContainer, false);
        submitLayout = (RelativeLayout)rootView.findViewById(R.id.submitLayout);

        // The prompt layout names the first missing piece, the location or the conditions, and
        // never sets up tabs, so tabHost stays null.
        if (layoutId == R.layout.fragment_socialweather_prompt) {
            TextView promptText = (TextView)rootView.findViewById(R.id.prompt);

            if (promptText != null) {
                if (!hasCurrentLocation) {
                    promptText.setText(WDTResourceUtils.getStringById(R.string.errPostcardNoCurrentLocation));
                } else if (!hasCurrentConditions) {
                    promptText.setText(WDTResourceUtils.getStringById(R.string.errPostcardNoCurrentConditions));
                }
            }
        } else {
            // The listener is attached after setupTabs, because it needs the tabHost that
            // setupTabs assigns.
            setupTabs(rootView);
            setupTabChangeListener();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the first call for this instance moves to CONDITIONS and clears the stored photo
        // URI; later view recreations keep both the progress and the photo.
        if (submitState == WHTSocialWeatherFragment.SubmitState.UNSUBMITTED) {
            submitState = WHTSocialWeatherFragment.SubmitState.CONDITIONS;

            // Start scrubbed
            WDTPrefs.removeKey("socialWeatherphotoUri");
            WDTPrefs.synchronize();
        }

        setupHeaderBar();

        // Tab views and the submit button are set up here rather than in onCreateView, because
        // setupSubmitButton reads views through getView().
        setupTabViews();
        setupSubmitButton();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With tabHost cleared, the public update methods and the tab setup methods skip their
        // work while no view exists.
        tabHost = null;
    }
    
    private void setupHeaderBar() {
        // add profile button to the header bar
        Activity activity = getActivity();
        // Only a WHTMainActivity host gets the header: it is reset and titled, and a black 18dp
        // "Profile" text item with a 5dp right margin is added that opens the profile on click.
        if (activity instanceof WHTMainActivity) {
            WHTHeaderBar headerBar = ((WHTMainActivity)activity).getHeaderBar();
            headerBar.reset();

            TextView view = new TextView(activity);
            view.setText("Profile");
            view.setTextColor(Color.BLACK);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);

            LinearLayout.LayoutParams layoutParams;
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = (int) WDTDeviceUtils.devicePixelsToPixels(5.0f);
            view.setLayoutParams(layoutParams);

            headerBar.setTitle("Report Weather");

            headerBar.addRightItem(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    openProfile();
                }
            });
        }
    }

    public void openProfile() {
        // Unloading fragments on suspend is switched off before the profile activity is launched;
        // this needs an attached activity, because getActivity() is dereferenced without a check.
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);

        Activity activity = getActivity();
        Intent intent = new Intent(activity.getBaseContext(), WHTSocialWeatherProfileActivity.class);

        activity.startActivityForResult(intent, PROFILE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PROFILE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    data.getStringExtra("emailAddress");
                    data.getStringExtra("name");
                }

                break;
        }
    }

    @Override
    public String getMediaConfigTag() {
        return TAG;
    }

    private void loadPostcardConfig() {
        if (mConfig != null) {
            // Does nothing without mConfig or a "postcard" map, which leaves captions null.
            postcardMap = mConfig.mapForKey("postcard");

            if (postcardMap != null) {
                captions = postcardMap.stringArrayForKey("captions");
                if (captions == null) {
                    captions = new ArrayList<>();
                }

                // Puts the no-caption string at index 0 unless it is already first: ["Sunny"]
                // becomes [noCaption, "Sunny"], [noCaption, "Sunny"] stays as it is, and a missing
                // list becomes [noCaption].
                if (captions.isEmpty() || !WDTResourceUtils.getStringById(R.string.postcardNoCaption).equals(captions.get(0))) {
                    captions.add(0, WDTResourceUtils.getStringById(R.string.postcardNoCaption));
                }
            }
        }
    }

    private void setupTabs(View inView) {
        if (inView != null) {
            tabHost = (FragmentTabHost) inView.findViewById(android.R.id.tabhost);

            if (tabHost != null) {
                // The tab host is bound to the child fragment manager, so the tab fragments are
                // child fragments tagged with the tab ids.
                tabHost.setup(inView.getContext(), getChildFragmentManager(), android.R.id.tabcontent);
                tabHost.getTabWidget().setStripEnabled(false);

                LayoutInflater inflater = getActivity().getLayoutInflater();

                View weatherTabView = inflater.inflate(R.layout.tabview_social_weather, null);
                View photoTabView = inflater.inflate(R.layout.tabview_social_photo, null);
                View tempTabView = inflater.inflate(R.layout.tabview_social_temperature, null);

                TabHost.TabSpec weatherTab = tabHost.newTabSpec(TAB_ID_WEATHER).setIndicator(weatherTabView);
                TabHost.TabSpec photoTab = tabHost.newTabSpec(TAB_ID_PHOTO).setIndicator(photoTabView);
                TabHost.TabSpec tempTab = tabHost.newTabSpec(TAB_ID_TEMPERATURE).setIndicator(tempTabView);

                // The order of these calls fixes the widget child indexes that tabIndexForId and
                // the get*TabView methods rely on.
                tabHost.addTab(weatherTab, WHTSocialWeatherConditionsTab.class, null);
                tabHost.addTab(photoTab, WHTSocialWeatherPhotoTab.class, null);
                tabHost.addTab(tempTab, WHTSocialWeatherTemperatureTab.class, null);

                currentTabId = TAB_ID_WEATHER;
            }
        }
    }

    private void setupTabViews() {
        if (tabHost != null) {
            setupWeatherTab();
            setupPhotoTab();
            setupTemperatureTab();
        }
    }

    private boolean hasWeatherData() {
        // Becomes true once updateWeatherTab has recorded a condition with a valid name and a
        // nonzero image resource.
        return WDTStringUtils.isValid(conditionName) && WDTStringUtils.isValid(conditionName) && weatherImageResId != 0;
    }

    private void setupWeatherTab() {
        final View tabView = getWeatherTabView();

        View tabImage = tabView.findViewById(R.id.tabImage);

        // After a view recreation, the stored condition is applied again so that the tab indicator
        // and the conditions fragment show it.
        if (hasWeatherData()) {
            Drawable image = WDTResourceUtils.getDrawableById(weatherImageResId);
            updateWeatherTab(image, weatherImageResId, conditionName, conditionIconName);
        }

        // The image inside the tab takes its own clicks. A click while the weather tab is already
        // current re-shows that fragment; otherwise it is passed on as a click on the tab view,
        // which switches tabs.
        tabImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                if (currentTabId == TAB_ID_WEATHER) {
                    // Already on the weather tab: show it again to refresh the conditions
                    WHTSocialWeatherConditionsTab fragment = (WHTSocialWeatherConditionsTab) getTabFragment(TAB_ID_WEATHER);
                    if (fragment != null) {
                        fragment.onHiddenChanged(false);
                    }
                } else {
                    tabView.performClick();
                }
            }
        });
    }

    private void setupTemperatureTab() {
        View tabView = getTemperatureTabView();

        // Fills the label and the numeric value from the stored current temperature when there is
        // one; the tab stays disabled until weather data exists.
        String tempString = WHTPrefsHelper.getCurrentTemperatureAsString();
        if (tempString != null) {
            TextView tempLabel = (TextView) tabView.findViewById(R.id.temperatureLabel);

            tempLabel.setText(tempString);
            temperature = WHTPrefsHelper.getCurrentTemperature();
        }

        setTemperatureTabEnabled(hasWeatherData());
    }

    private void setTemperatureTabEnabled(boolean inEnabled) {
        View tabView = getTemperatureTabView();

        tabView.setEnabled(inEnabled);
        tabView.setClickable(inEnabled);
    }

    private void setupPhotoTab() {
        final View tabView = getPhotoTabView();

        View tabImage = tabView.findViewById(R.id.tabImage);

        setPhotoTabEnabled(hasWeatherData());

        tabImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                tabView.performClick();
            }
        });
    }

    /**
     * Both the tab view and its image are toggled, because the image has its own click listener
     * that would still forward clicks to the tab.
     */
    private void setPhotoTabEnabled(boolean inEnabled) {
        View tabView = getPhotoTabView();

        tabView.setEnabled(inEnabled);
        tabView.setClickable(inEnabled);

        View tabImage = tabView.findViewById(R.id.tabImage);
        tabImage.setEnabled(inEnabled);
        tabImage.setClickable(inEnabled);
    }

    private void setupTabChangeListener() {
        if (tabHost != null) {
            // The tab fragments are notified directly with onHiddenChanged; currentTabId is
            // updated last, so the previous lookup still uses the old id.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String inNewTabId) {
                    Fragment previousFragment = getTabFragment(currentTabId);
                    if (previousFragment != null) {
                        previousFragment.onHiddenChanged(true);
                    }

                    Fragment newFragment = getTabFragment(inNewTabId);
                    if (newFragment != null) {
                        newFragment.onHiddenChanged(false);
                    }

                    currentTabId = inNewTabId;
                }
            });
        }
    }

    private void setupSubmitButton() {
        // Runs only with the tab layout. The original colors are captured before
        // updateSubmitButton, which may grey the text out at once: before a condition is chosen,
        // canSubmit is false.
        if (tabHost != null) {
            View view = getView();

            submitButton = (TextView) view.findViewById(R.id.buttonSubmit);
            submitTextColors = submitButton.getTextColors();

            updateSubmitButton();
        }
    }

    public void switchToTab(String inTabId) {
        // Any unknown id falls through to index 0, the weather tab; tabHost must be non-null here.
        int newIndex = tabIndexForId(inTabId);

        tabHost.setCurrentTab(newIndex);
    }

    private int tabIndexForId(String inTabId) {
        int index = 0;

        if (TAB_ID_PHOTO.equals(inTabId)) {
            index = 1;
        } else if (TAB_ID_TEMPERATURE.equals(inTabId)) {
            index = 2;
        }

        return index;
    }

    private View getWeatherTabView() {
        int tabIndex = tabIndexForId(TAB_ID_WEATHER);
        // Tab widget children are in addTab order, so the index from tabIndexForId picks the
        // matching indicator view.
        return tabHost.getTabWidget().getChildAt(tabIndex);
    }

    private View getTemperatureTabView() {
        int tabIndex = tabIndexForId(TAB_ID_TEMPERATURE);
        return tabHost.getTabWidget().getChildAt(tabIndex);
    }

    private View getPhotoTabView() {
        int tabIndex = tabIndexForId(TAB_ID_PHOTO);
        return tabHost.getTabWidget().getChildAt(tabIndex);
    }

    /**
     * Records the condition, updates the indicator image and label, and enables the other two
     * tabs. Only the first choice (state CONDITIONS) moves to PHOTO and switches to the photo tab.
     */
    public void updateWeatherTab(Drawable inImage, int inImageResId, String inName, String inIconName) {
        if (tabHost != null) {
            conditionName = inName;
            conditionIconName = inIconName;
            weatherImageResId = inImageResId;

            View tabView = getWeatherTabView();

            if (tabView != null) {
                ((ImageView) tabView.findViewById(R.id.tabImage)).setImageDrawable(inImage);
                ((TextView) tabView.findViewById(R.id.tabLabel)).setText(inName);

                // Looks up the fragment of the current tab, not of the weather tab, and casts it
                // to the conditions tab before passing it the selection.
                WHTSocialWeatherConditionsTab fragment = (WHTSocialWeatherConditionsTab) getTabFragment(currentTabId);
                fragment.conditionsSelected(inImage, inImageResId);
            }

            setTemperatureTabEnabled(true);
            setPhotoTabEnabled(true);

            if (submitState == WHTSocialWeatherFragment.SubmitState.CONDITIONS) {
                submitState = WHTSocialWeatherFragment.SubmitState.PHOTO;

                switchToTab(TAB_ID_PHOTO);
            }
        }
    }

    /**
     * An invalid caption is stored as an empty string, and the tab label changes only for a valid
     * label. A caption advances the state and refreshes the submit button only when
     * inCaptionSelected is true and the state is still PHOTO.
     */
    public void updatePhotoTab(String inTabLabel, String inCaption, boolean inCaptionSelected) {
        if (tabHost != null) {
            if (!WDTStringUtils.isValid(inCaption)) {
                inCaption = "";
            }

            caption = inCaption;

            View tabView = getPhotoTabView();

            if (tabView != null) {
                if (WDTStringUtils.isValid(inTabLabel)) {
                    ((TextView) tabView.findViewById(R.id.tabLabel)).setText(inTabLabel);
                }
            }

            if (submitState == WHTSocialWeatherFragment.SubmitState.PHOTO && inCaptionSelected) {
                submitState = WHTSocialWeatherFragment.SubmitState.TEMPERATURE;

                switchToTab(TAB_ID_TEMPERATURE);
                updateSubmitButton();
            }
        }
    }

    public void updateTemperatureTab(String inTemperature, int inTemperatureVal) {
        if (tabHost != null) {
            View tabView = getTemperatureTabView();

            if (tabView != null) {
                ((TextView) tabView.findViewById(R.id.temperatureLabel)).setText(inTemperature);
            }

            // Only this integer goes into postcardData; the label text is shown as given.
            temperature = inTemperatureVal;
        }
    }

    private Fragment getTabFragment(String inId) {
        return WHTFragmentHelper.getChildFragmentByTag(this, inId);
    }

    private WDTCellJournalistFeed getCellJournalistFeed() {
        // Built from the "cellJournalistFeed" object of the media config; if the config or that
        // key is missing, the method returns null and tries again on the next call.
        if (cellJournalistFeed == null) {
            JsonObject mediaConfig = getMediaConfigJson();
            if (mediaConfig != null) {
                JsonObject feedJson = WDTGsonUtils.objectForKey(mediaConfig, "cellJournalistFeed");

                if (feedJson != null) {
                    cellJournalistFeed = (WDTCellJournalistFeed) WHTMediaProvider.createFeedForCellJournalist(feedJson);
                }
            }
        }

        return cellJournalistFeed;
    }

    /**
     * One instance is reused and refreshed on each call. Location and temperature are overwritten
     * each time when available, while the condition, icon, caption and media source change only
     * when the new value is valid, so older values otherwise remain.
     */
    public WHTPostcardData postcardData() {
        if (postcardData == null) {
            postcardData = new WHTPostcardData();
        }

        // always use the current location
        WDTLocation location = WDTLocationManager.getInstance().getCurrentLocation();
        if (location != null) {
            postcardData.setLocationName(location.getName());
            postcardData.setLocation(location.getLatLng());
        }
        postcardData.setTemperature(temperature);

        if (WDTStringUtils.isValid(conditionName)) {
            postcardData.setConditionName(conditionName);
        }

        if (WDTStringUtils.isValid(conditionIconName)) {
            postcardData.setConditionIconName(conditionIconName);
        }

        if (WDTStringUtils.isValid(caption)) {
            postcardData.setCaption(caption);
        }

        if (WDTStringUtils.isValid(mediaSource)) {
            postcardData.setMediaSource(mediaSource);
        }

        return postcardData;
    }

    public void updateMediaSource(String inSource) {
        mediaSource = inSource;
    }

    /**
     * Uses the stored photo URI, decoded with bounds of 640 by 640, when a feed exists; otherwise
     * it uses the chosen condition image. Without a feed or an encodable image nothing is uploaded
     * and the button is left unchanged.
     */
    private void uploadPhoto() {
        Bitmap bitmap = null;
        String imageUri = WDTPrefs.stringForKey("socialWeatherphotoUri");

        WDTCellJournalistFeed cellJournalistFeed = getCellJournalistFeed();

        if (cellJournalistFeed != null) {
            cellJournalistFeed.setAllowUploads(true);
        }
        if (imageUri != null && cellJournalistFeed != null) {
            Uri capturedImageUri = Uri.parse(imageUri);
            if (capturedImageUri != null) {
                bitmap = WDTBitmapUtils.decodeUri(capturedImageUri, 640, 640);
            }
        }

        // Fall back to the condition image
        if (bitmap == null && weatherImageResId != 0) {
            bitmap = WDTBitmapUtils.decodeResourceById(weatherImageResId, 0, 0);
        }

        if (bitmap != null && cellJournalistFeed != null) {
            // Encodes as JPEG at quality 100; only this byte array goes to the upload.
            byte[] encoded = WDTBitmapUtils.compressBitmap(bitmap, Bitmap.CompressFormat.JPEG, 100);
            if (encoded != null) {
                WHTPostcardData postcardData = postcardData();

                cellJournalistFeed.setLocation(postcardData.getLocation());
                cellJournalistFeed.uploadFile(
                        postcardData.getCaption(),
                        WHTSocialWeatherProfileActivity.deserializeEmail(),
                        postcardData.toString(), "image/jpeg", encoded, uploadCallback);

                // The bitmap is recycled right after uploadFile is called; then the button
                // switches to the uploading text and clicks now cancel.
                bitmap.recycle();

                submitButton.setText(R.string.cjUploadingImage);
                isUploading = true;
            }
        }
    }

    public List<String> getPhotoCaptions() {
        return captions;
    }

    /**
     * Slides the bar over 500 ms each time it is called. When a submit is allowed the bottom
     * margin goes from -60dp to 0, showing the bar; otherwise it goes from 0 to -60dp.
     */
    private void updateSubmitButton() {
        boolean canSubmit = canSubmit();

        submitButton.setEnabled(canSubmit);

        Integer fromMargin = Math.round(WDTDeviceUtils.devicePixelsToPixels(-60f));
        Integer toMargin = Math.round(WDTDeviceUtils.devicePixelsToPixels(0f));

        if (canSubmit) {
            enableSubmit();
        } else {
            fromMargin = Math.round(WDTDeviceUtils.devicePixelsToPixels(0f));
            toMargin = Math.round(WDTDeviceUtils.devicePixelsToPixels(-60f));

            disableSubmit();
        }

        ValueAnimator animator = ValueAnimator.ofInt(fromMargin, toMargin);
        animator.setDuration(500);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) submitLayout.getLayoutParams();
                params.setMargins(0, 0, 0, (Integer) animation.getAnimatedValue());
                submitLayout.setLayoutParams(params);
            }
        });

        animator.start();
    }

    private boolean canSubmit() {
        // Calling postcardData also refreshes the shared postcard fields.
        WHTPostcardData postcardData = postcardData();
        WDTDate now = WDTDate.now();

        boolean validDate = now.after(getNextSubmitDate());
        boolean validConditionName = WDTStringUtils.isValid(postcardData.getConditionName());
        boolean validIconName = WDTStringUtils.isValid(postcardData.getConditionIconName());

        // A photo, caption or temperature is not needed; a submit needs only the cooldown to have
        // passed and both condition strings to be valid.
        return validDate && validConditionName && validIconName;
    }

    private WDTDate getNextSubmitDate() {
        if (lastSubmitDate == null) {
            lastSubmitDate = WDTDate.distantPast();
        }

        // Cooldown between submits: a submit at 10:00 gives a next submit time of 10:05, and a
        // null last date (distant past) always allows a submit.
        int timeoutInMinutes = 5;

        WDTDate result = WDTDate.offsetDate(lastSubmitDate, Calendar.MINUTE, timeoutInMinutes);
        return result;
    }

    private void enableSubmit() {
        submitButton.setEnabled(true);
        if (submitTextColors != null) {
            submitButton.setTextColor(submitTextColors);
        }
        submitButton.setText(R.string.cjSubmitReport);
        // While an upload is running, a click cancels it. Otherwise a stored valid email starts
        // the upload, and without one the profile screen opens instead.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                if (isUploading) {
                    WDTCellJournalistFeed cjFeed = getCellJournalistFeed();
                    cjFeed.cancelUpload();
                } else {
                    String email = WHTSocialWeatherProfileActivity.deserializeEmail();
                    if (WDTStringUtils.isValid(email)) {
                        uploadPhoto();
                    } else {
                        openProfile();
                    }
                }
            }
        });
    }

    private void disableSubmit() {
        WDTDate now = WDTDate.now();

        // The disabled text appears only during the cooldown; in any other case the current text
        // stays while the button is greyed out and stops responding.
        if (!now.after(getNextSubmitDate())) {
            submitButton.setText(R.string.cjSubmissionDisabled);
        }

        submitButton.setEnabled(false);
        submitButton.setTextColor(Color.parseColor("#cccccc"));
        submitButton.setOnClickListener(null);
    }

    private void scheduleSubmitRefresh() {
        WDTDate nextSubmitDate = getNextSubmitDate();

        // The delay is the time left until the next submit date; when it ends, updateSubmitButton
        // checks canSubmit again and shows or hides the bar.
        final long timeRemaining = nextSubmitDate.millisSinceNow();

        WDTDispatchUtils.performMainThreadRunnableAfterDelay(new Runnable() {
            @Override
            public void run() {
                updateSubmitButton();
            }
        }, timeRemaining);
    }

    private void trackReport() {
        WHTAnalyticsHelper.trackSocialWeatherEvent(WHTAnalyticsHelper.EnumReportType.REPORT, postcardData(), analyticsConfig());
    }

    private void openPostcardPreview() {
        Activity activity = getActivity();
        WHTPostcardData postcard = postcardData();

        JsonObject jsonObject = getMediaConfigJson();
        // Needs a non-null media config; its JSON and the postcard string travel to the preview in
        // the bundle.
        String mediaJson = jsonObject.toString();

        Bundle bundle = new Bundle();
        bundle.putString("mediaConfig", mediaJson);
        bundle.putString("postcard", postcard.toString());

        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
        // The activity is launched from the base context rather than from an activity, so Android
        // requires FLAG_ACTIVITY_NEW_TASK.
        WDTIntentUtils.launchActivity(activity.getBaseContext(), WHTPostcardPreviewActivity.class, bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
