/*
 * A LinearLayout that shows a title, a description and a buy button for a store offer, with the
 * three child views looked up by id once inflation finishes. Each setter writes to its child and
 * does nothing while that child is null, so text set before onFinishInflate is dropped.
 * configureForAlertDetail fills in a fixed pitch for one alert. configureForSettings builds both
 * texts from the features WHTFeatureManager reports as purchasable.
 */
package com.valteno.android.whitelabel.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import java.util.ArrayList;
import java.util.Locale;

public class WDTStorePreviewView extends LinearLayout {

    // ++Private Vars

    private TextView titleView;
    private TextView descriptionView;
    private Button buyButton;

    // --Private Vars

    // ++Constructors
    public WDTStorePreviewView(Context inContext) {
        super(inContext);
    }

    public WDTStorePreviewView(Context inContext, AttributeSet inAttrs) {
        super(inContext, inAttrs);
    }

    // --Constructors

    // ++Lifecycle
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain the ids title, description and buyButton; a missing id
        // leaves its field null and the matching setter silently skipped.
        titleView = (TextView) findViewById(R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);
        buyButton = (Button) findViewById(R.id.buyButton);
    }

    // --Lifecycle

    // ++Getters & Setters
    public void setTitle(String inTitle) {
        if (titleView != null)
            titleView.setText(inTitle);
    }

    public void setDescription(String inDescription) {
        if (descriptionView != null)
            descriptionView.setText(inDescription);
    }

    public void setBuyButtonText(String inButtonText) {
        if (buyButton != null)
            buyButton.setText(inButtonText);
    }

    public void setBuyButtonOnClickListener(View.OnClickListener inListener) {
        if (buyButton != null)
            buyButton.setOnClickListener(inListener);
    }
    // --Getters & Setters

    // ++Public Methods
    public void configureForAlertDetail(WDTAlert inAlertInfo) {
        // Example: an alert whose alertName() is Tornado Warning gives the title "Tornado Warning
        // Push Alerts"; the buy button text is left as it was.
        setTitle(String.format("%s Push Alerts", inAlertInfo.alertName()));

        setDescription("Get push notifications for weather alerts in your area.");
    }

    public void configureForSettings() {
        // Unlike the setters, this writes to buyButton without a null check, so it throws if
        // called before inflation or when the layout has no buyButton.
        buyButton.setText("STORE");

        WHTFeatureManager featureManager = WHTFeatureManager.getInstance();
        boolean lightningEnabled = featureManager.canFeatureBePurchased(WHTFeatureManager.EnumFeature.LIGHTNING);
        // The alerts offer is shown if either all alerts or individual alert types can be bought.
        boolean changeAlertsEnabled = featureManager.canFeatureBePurchased(WHTFeatureManager.EnumFeature.ALL_ALERTS)
                || featureManager.canFeatureBePurchased(WHTFeatureManager.EnumFeature.ALERT_TYPES);
        boolean backgroundTrackingEnabled = featureManager.canFeatureBePurchased(WHTFeatureManager.EnumFeature.BACKGROUND_TRACKING);
        // The size of WHTFeatureManager's available alert types is used as the purchased count;
        // anything above zero switches the wording to "more".
        Integer purchasedAlertCount = featureManager.availableAlertTypes().size();

        ArrayList<String> purchaseFeatures = new ArrayList<String>();

        if (lightningEnabled)
            purchaseFeatures.add("Lightning");

        if (changeAlertsEnabled)
            purchaseFeatures.add(purchasedAlertCount > 0 ? "More Severe Weather Notifications"
                    : "Severe Weather Notifications");

        // With both offers purchasable, the title joins "Lightning" and the alerts text with "+".
        String title = WDTStringUtils.listToDelimitedString(purchaseFeatures, "+");
        setTitle(title);

        ArrayList<String> descriptionFeatures = new ArrayList<String>();

        if (lightningEnabled)
            descriptionFeatures.add("nearby lightning strikes (saved locations only)");

        if (changeAlertsEnabled) {
            Integer allAlertCount = WDTPushManager.getInstance().availableAlertTypes().size();

            // Example: with 20 alert types from the push manager and 5 purchased, this adds "15
            // more severe weather alert types" and then the scope, which covers the current
            // location only when background tracking can be bought; with none purchased it reads
            // "20 severe weather alert types".
            descriptionFeatures
                    .add(String.format("%s severe weather alert types %s", (purchasedAlertCount > 0 ? String
                            .format(Locale.US, "%d more", (allAlertCount - purchasedAlertCount)) : String.format(
                            Locale.US, "%d", allAlertCount)),
                            (backgroundTrackingEnabled ? "(saved locations + current location)"
                                    : "(saved locations only)")));
        }

        String description = String.format("Get push notifications for %s.",
                WDTStringUtils.listToDelimitedString(descriptionFeatures, ", "));
        setDescription(description);
    }

    // --Public Methods
}
