/*
 * Lets the user change the map's settings: base map type, weather layer, overlay opacity, and the
 * lightning, social report and storm report toggles. The map fragment given as target is held only
 * weakly. setupViews fills each control from the map's current state or from stored preferences,
 * and only then passes the map fragment in as the control's listener, so the map fragment applies
 * every change itself. Every way of closing the dialog (the dismiss button, being hidden, or a
 * framework dismissal) passes through onDismiss, which forwards the event to the map fragment if
 * it still exists.
 */
package com.valteno.android.whitelabel.fragments.map;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.valteno.android.application.gui.WDTSegmentedRadioGroup;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import java.lang.ref.WeakReference;

public class WHTMapSettingsDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "mapSettingsDialog";

    public static WHTMapSettingsDialog newInstance() {
        return new WHTMapSettingsDialog();
    }

    /**
     * Weak, so the dialog does not keep the map fragment alive. It stays null until a target of
     * the map fragment type is seen, either here in setTargetFragment or in setupViews.
     */
    private WeakReference<WHTBaseMapFragment> baseMapFragment;

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, WDTInterfaceUtils.getDialogTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        View dialog = inInflater.inflate(R.layout.dialog_overlaysettings, inContainer);
        setupViews(dialog);
        return dialog;
    }

    @Override
    public void setTargetFragment(Fragment inTargetFragment, int inRequestCode) {
        // Only targets of the map fragment type are recorded. Any target is still passed to super,
        // so the standard target handling is unchanged.
        if(inTargetFragment instanceof WHTBaseMapFragment) {
            WHTBaseMapFragment weatherMap = (WHTBaseMapFragment) inTargetFragment;
            baseMapFragment = new WeakReference<WHTBaseMapFragment>(weatherMap);
        }
        super.setTargetFragment(inTargetFragment, inRequestCode);
    }

    private void setupViews(View inDialog) {
        // Covers a target that is present but was never recorded by the override above. The weak
        // reference is then built from getTargetFragment() before the controls are filled.
        if (baseMapFragment == null && getTargetFragment() instanceof WHTBaseMapFragment) {
            baseMapFragment = new WeakReference<WHTBaseMapFragment>((WHTBaseMapFragment) getTargetFragment());
        }
        WHTBaseMapFragment weatherMap = baseMapFragment != null ? baseMapFragment.get() : null;

        // Without a live map fragment, the controls keep their layout defaults and get no
        // listeners. Only the dismiss button is wired.
        if(weatherMap != null) {
            setupBaseMapGroup(weatherMap, inDialog);
            setupWeatherLayerGroup(weatherMap, inDialog);
            setupOpacitySlider(weatherMap, inDialog);
            setupLightningCheckbox(weatherMap, inDialog);
            setupSocialReportsCheckbox(weatherMap, inDialog);
            setupStormReportsCheckbox(weatherMap, inDialog);
        }

        ((Button) inDialog.findViewById(R.id.dismissButton)).setOnClickListener(this);
    }

    private void setupBaseMapGroup(WHTBaseMapFragment inWeatherMap, View inDialog) {
        WDTSegmentedRadioGroup baseMapGroup = (WDTSegmentedRadioGroup) inDialog.findViewById(R.id.segmentBaseMap);
        // Only map type 4 selects the satellite segment. Every other type shows standard.
        if (inWeatherMap.getMapType() == 4) {
            baseMapGroup.check(R.id.satellite);
        } else {
            baseMapGroup.check(R.id.standard);
        }
        // Attached after check, so showing the current choice is not reported back as a change.
        baseMapGroup.setOnCheckedChangeListener(inWeatherMap);
    }

    private void setupWeatherLayerGroup(WHTBaseMapFragment inWeatherMap, View inDialog) {
        WDTSegmentedRadioGroup weatherLayerGroup = (WDTSegmentedRadioGroup) inDialog.findViewById(R.id.segmentWeatherLayer);
        // Only a base layer equal to the radar string resource selects radar. Any other layer
        // shows clouds.
        if (inWeatherMap.getBaseLayer().equals(getString(R.string.radarBaseLayer))) {
            weatherLayerGroup.check(R.id.radar);
        } else {
            weatherLayerGroup.check(R.id.clouds);
        }
        weatherLayerGroup.setOnCheckedChangeListener(inWeatherMap);
    }

    private void setupOpacitySlider(WHTBaseMapFragment inWeatherMap, View inDialog) {
        SeekBar opacitySlider = (SeekBar) inDialog.findViewById(R.id.opacity);
        // The slider shows opacity, the inverse of transparency. For example, transparency 0.25
        // with a slider max of 100 gives (1 - 0.25) * 100 = 75. Fractions are truncated by the int
        // cast.
        opacitySlider.setProgress((int) ((1.0f - inWeatherMap.getOverlayTransparency()) * opacitySlider.getMax()));
        opacitySlider.setOnSeekBarChangeListener(inWeatherMap);
    }

    private void setupLightningCheckbox(WHTBaseMapFragment inWeatherMap, View inDialog) {
        CheckBox lightningCheck = (CheckBox) inDialog.findViewById(R.id.checkboxLightning);
        boolean allowed = WHTFeatureManager.getInstance().isLightningAllowed();
        // When the feature is not allowed, the checkbox is removed from the layout (GONE) and gets
        // no listener, so it can never report a change.
        lightningCheck.setVisibility(allowed ? View.VISIBLE : View.GONE);

        if (allowed) {
            lightningCheck.setChecked(WDTPrefs.booleanForKey("showLightning"));

            lightningCheck.setOnCheckedChangeListener(inWeatherMap);
        }
    }

    private void setupSocialReportsCheckbox(WHTBaseMapFragment inWeatherMap, View inDialog) {
        CheckBox socialReportCheck = (CheckBox) inDialog.findViewById(R.id.checkboxSocialWeatherReports);
        // Social reports follow the map fragment rather than a feature flag. They are hidden and
        // left unwired when the map has none.
        socialReportCheck.setVisibility(inWeatherMap.hasSocialReports() ? View.VISIBLE : View.GONE);

        if (inWeatherMap.hasSocialReports()) {
            socialReportCheck.setChecked(WDTPrefs.booleanForKey("showSocialWeatherReports"));
            socialReportCheck.setOnCheckedChangeListener(inWeatherMap);
        }
    }

    private void setupStormReportsCheckbox(WHTBaseMapFragment inWeatherMap, View inDialog) {
        CheckBox stormReportCheck = (CheckBox) inDialog.findViewById(R.id.checkboxStormReports);
        // Storm reports are always shown. The checked state comes straight from the stored
        // preference.
        stormReportCheck.setChecked(WDTPrefs.booleanForKey("showStormReports"));
        stormReportCheck.setOnCheckedChangeListener(inWeatherMap);
    }

    @Override
    public void onHiddenChanged(boolean inHidden) {
        // Hiding the fragment while it is added closes the dialog, which also triggers the
        // forwarding in onDismiss.
        if (isAdded() && inHidden) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface inDialog) {
        // The dismissal is forwarded to the map fragment, if still present, before this fragment closes.
        WHTBaseMapFragment weatherMap = baseMapFragment != null ? baseMapFragment.get() : null;
        if (weatherMap != null) {
            weatherMap.onDismiss(inDialog);
        }
        super.onDismiss(inDialog);
    }

    @Override
    public void onClick(View v) {
        // dismiss() leads to onDismiss, so the map fragment is notified of a button close too.
        dismiss();
    }
}
