/*
 * Gives a location an audio forecast control: a toggle that reads the forecast feed's speakable
 * text aloud, and a tap on the whole view that opens the detail activity with the location name
 * and forecast text. Both react only when the forecast feed has speakable text. While resumed, the
 * fragment observes the location and refreshes both controls on MEGAFEED updates; updateView swaps
 * the location and re-registers. The location comes from newInstance or updateView and is held
 * only in a field.
 */
package com.valteno.android.whitelabel.fragments.location.audioForecast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valteno.android.application.gui.WDTImageToggleButton;
import com.valteno.android.application.gui.WDTTriStateToggleButton;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.media.audio.WDTTextToSpeech;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;

import java.util.Observable;
import java.util.Observer;

public class WHTAudioForecastFragment extends Fragment {

    public static final String TAG = "audioForecast";
    private WDTLocation location;

    /**
     * The single observer attached to the current location, or null; unregisterFeedObserver clears
     * it so register never adds a second one.
     */
    private Observer feedObserver;

    /**
     * Set when speech starts and reused by pause, so pausing targets the speech started earlier
     * even if location has since changed.
     */
    private String speechId;
    private WDTTriStateToggleButton alertButton;

    public static WHTAudioForecastFragment newInstance(final WDTLocation inLocation) {

        WHTAudioForecastFragment fragment = new WHTAudioForecastFragment();
        fragment.setLocation(inLocation);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        return inInflater.inflate(R.layout.fragment_location_audio_forecast, inContainer, false);
    }

    private void setLocation(final WDTLocation inLocation) {
        this.location = inLocation;
    }

    @Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);

        updatePlayButton();


        updateDetailClick();

    }

    /**
     * Looks up and tints the toggle only on the first call, then enables or disables it from
     * hasSpeakableText on every call, including each MEGAFEED update.
     */
    private void updatePlayButton() {
        if (alertButton == null) {
            alertButton = (WDTTriStateToggleButton)getView().findViewById(R.id.playAlertAudio);
            WDTBitmapUtils.tintDrawable(alertButton.getDrawable(), Color.WHITE, 0);
        }

        boolean enabled = hasSpeakableText();
        alertButton.setEnabled(enabled);
        alertButton.setClickable(enabled);

        if (enabled) {
            // Each enabled call installs a fresh check listener; it retints the drawable white
            // before handling the toggle.
            alertButton.setOnCheckedChangeListener(new WDTImageToggleButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(WDTImageToggleButton inToggle, boolean inChecked) {
                    WDTBitmapUtils.tintDrawable(alertButton.getDrawable(), Color.WHITE, 0);
                    onSpeechToggled((WDTTriStateToggleButton)inToggle, inChecked);
                }
            });
        }
        else {
            alertButton.setOnClickListener(null);
        }
    }

    /**
     * A tap anywhere on the root view opens the detail screen; without speakable text the tap
     * handler is removed.
     */
    private void updateDetailClick() {
        View view = getView();

        if (view != null) {

            if (hasSpeakableText()) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The detail screen shows the feed's text(), not its speakable text, under
                        // the location name.
                        String text = location.getForecastFeed().text();
                        Activity activity = getActivity();

                        Bundle extras = new Bundle();
                        extras.putString(WHTAudioForecastDetailActivity.KEY_TITLE, location.getName());
                        extras.putString(WHTAudioForecastDetailActivity.KEY_FORECAST_TEXT, text);

                        // The activity's base context is not an activity, and Android needs
                        // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
                        WDTIntentUtils.launchActivity(activity.getBaseContext(),
                                WHTAudioForecastDetailActivity.class,
                                extras,
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                });
            }
            else {
                view.setOnClickListener(null);
            }
        }
    }

    public void updateView(final WDTLocation inLocation) {
        // Must run before location is replaced, because unregister removes the observer from
        // whatever location the field holds; reversing the order would leave the old observer on
        // the old location.
        unregisterFeedObserver();
        this.location = inLocation;

        // Before the view exists only the field changes; onResume registers the observer later.
        if (getView() != null) {
            registerFeedObserver();
            updatePlayButton();
            updateDetailClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerFeedObserver();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterFeedObserver();
    }

    private void registerFeedObserver() {
        if (location != null) {
            // Clears any earlier observer, so repeated calls from onResume and updateView leave
            // exactly one attached.
            unregisterFeedObserver();

            feedObserver = new Observer() {
                @Override
                public void update(Observable inObservable, Object inData) {

                    WDTLocation.EnumFeed feedType = (WDTLocation.EnumFeed)inData;

                    // Only MEGAFEED updates refresh the controls, and only while WHTFragmentHelper
                    // reports this fragment active.
                    if (WHTFragmentHelper.isActive(WHTAudioForecastFragment.this)) {
                        switch (feedType) {
                            case MEGAFEED:
                                updatePlayButton();
                                updateDetailClick();
                                break;
                            default:
                                break;
                        }
                    }
                }
            };

            // Touch the forecast feed, then refresh all feeds.
            location.getForecastFeed();
            location.refreshFeeds();

            // Track changes to the feed.
            location.addObserver(feedObserver);
        }
    }

    private void unregisterFeedObserver() {
        if (feedObserver != null) {
            // Relies on location being non-null whenever feedObserver is set, which holds because
            // register creates the observer only for a non-null location.
            location.deleteObserver(feedObserver);
            feedObserver = null;
        }
    }

    /**
     * False when the location, its forecast feed or the speakable text is null; an empty string
     * still counts as true, so onSpeechToggled checks it again with isValid.
     */
    private boolean hasSpeakableText() {

        return location != null &&
                location.getForecastFeed() != null &&
                location.getForecastFeed().speakableText() != null;
    }

    private void onSpeechToggled(final WDTTriStateToggleButton inToggleButton, boolean inChecked) {
        // Checked: marks the toggle indeterminate, records the location id and starts playback; on
        // completion the callback unpresses and retints it. Unchecked: pauses the recorded id.
        // When the text isn't valid, no speech call is made.
        if (inChecked) {
            String speakableText = null;

            if (hasSpeakableText()) {
                speakableText = location.getForecastFeed().speakableText();
            }

            if (WDTStringUtils.isValid(speakableText)) {
                inToggleButton.setIndeterminate();
                this.speechId = location.getIdentifier();
                WDTTextToSpeech.getInstance().play(speakableText, speechId, new WDTTextToSpeech.WDTTextToSpeechCallback() {
                    @Override
                    public void onSpeechCompleted(String inSpeechId) {

                        inToggleButton.setPressed(false);

                        WDTBitmapUtils.tintDrawable(inToggleButton.getDrawable(), Color.WHITE, 0);
                    }
                });
            }
        } else {
            WDTTextToSpeech.getInstance().pause(this.speechId);
        }
    }
}
