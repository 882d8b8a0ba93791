/*
 * Builds a badge button from an image that fills the layout and a white count label pinned to its
 * top-right corner, then refreshes both from alert data. updateForLocation sums alerts from a
 * location's feeds, with each source gated by a feature flag, and updateMediaAlerts takes its
 * count from a media provider's alert-list feed. Each update writes the label, picks the badge
 * image through an abstract hook that a subclass supplies, and hides the whole button when nothing
 * is counted. Every constructor calls initViews, so mImageView and mTextView exist before a
 * subclass constructor or any update method runs.
 */
package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.WDTMediaAlertListFeed;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.location.feeds.location.WDTCustomAlertsFeed;
import com.valteno.android.location.feeds.location.WDTLightningFeed;
import com.valteno.android.location.feeds.location.WDTLocationAlertFeed;
import com.valteno.android.location.feeds.media.WDTMediaFeed;
import com.valteno.android.whitelabel.fragments.media.WHTMediaProvider;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import java.util.List;

public abstract class WHTAlertBadgeButton extends RelativeLayout {

    /**
     * Badge artwork; subclasses replace its image in drawBadgeForAlert and drawBadgeForMediaAlert.
     */
    protected ImageView mImageView;
    /**
     * Count label; it holds the empty string rather than "0" when there are no alerts.
     */
    protected TextView mTextView;


    public WHTAlertBadgeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }


    public WHTAlertBadgeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    public WHTAlertBadgeButton(Context context) {
        super(context);
        initViews();
    }


    /**
     * The image is added before the label, so the label draws on top of the image.
     */
    private void initViews() {

        final RelativeLayout.LayoutParams lpA = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                                LayoutParams.MATCH_PARENT);

        mImageView = new ImageView(getContext());
        mImageView.setLayoutParams(lpA);
        // Both background calls clear any background, so only the image resource shows.
        mImageView.setBackgroundResource(0);
        mImageView.setBackgroundColor(0x00000000);


        final RelativeLayout.LayoutParams lpB = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout's TRUE value for verb rules, which anchors the label to the
        // parent's top-right corner.
        lpB.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        lpB.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        // Margins are raw pixels (top 8, right 12) with no density scaling.
        lpB.setMargins(0, 8, 12, 0);

        mTextView = new TextView(getContext());
        mTextView.setLayoutParams(lpB);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(14);
        mTextView.setGravity(Gravity.RIGHT);

        addView(mImageView);
        addView(mTextView);

    }


    /**
     * Scans every feed and, for each WDTMediaAlertListFeed, overwrites numAlerts, so with several
     * such feeds the last one's count is used rather than a sum. If there is none, the label and
     * image stay as they were and numAlerts stays 0, which hides the button.
     */
    public void updateMediaAlerts(WHTMediaProvider inMediaProvider) {
        int numAlerts = 0;
        int feedsCount = inMediaProvider.feedsCount();
        for (int i = 0; i < feedsCount; ++i) {
            WDTMediaFeed feed = inMediaProvider.feedForIndex(i);
            if (feed instanceof WDTMediaAlertListFeed) {
                numAlerts = feed.getFeedItemsCount();
                String alertText = numAlerts > 0 ? Integer.toString(numAlerts) : "";
                mTextView.setText(alertText);
                drawBadgeForMediaAlert();
            }
        }
        setVisibilityForMediaAlerts(numAlerts);
    }


    /**
     * Only the count matters here: 0 gives GONE, so the button takes no layout space.
     */
    protected void setVisibilityForMediaAlerts(int inNumMediaAlerts) {

        boolean showButtonBadge = (inNumMediaAlerts > 0);
        int visibility = showButtonBadge ? View.VISIBLE : View.GONE;
        setVisibility(visibility);

    }


    /**
     * Adds up location alerts, custom alerts, one for active lightning, heavy-rain alerts and
     * tropical-threat alerts. Example: 2 location alerts, 1 custom alert, lightning active, 1
     * heavy-rain alert and no tropical list give 2 + 1 + 1 + 1 = 5, so the label reads "5".
     */
    public void updateForLocation(final WDTLocation inLocation) {
        int numAlerts = 0;
        boolean mAlertLightning = false;
        List<WDTCustomAlert> heavyRainList = null;
        List<WDTCustomAlert> tropicalThreatList = null;

        final WHTFeatureManager featureManager = WHTFeatureManager.getInstance();
        boolean allowPolygonAlerts = featureManager.arePolygonAlertsAllowed();
        boolean allowLightning = featureManager.isLightningAllowed();
        boolean areHeavyRainAlertsAllowed = featureManager.areHeavyRainAlertsAllowed();
        boolean areTropicalThreatAlertsAllowed = featureManager.areTropicalThreatAlertsAllowed();

        // Get location data
        final WDTLocationAlertFeed locationAlertFeed = inLocation.getAlertFeed();
        // Custom alerts and lightning are fetched only when the feature manager allows them; a
        // null feed is skipped in the sums below.
        final WDTCustomAlertsFeed customAlertsFeed = allowPolygonAlerts ? inLocation.getCustomAlertsFeed() : null;
        final WDTLightningFeed lightningFeed = allowLightning ? inLocation.getLightningFeed() : null;

        // Heavy-rain and tropical lists come from the custom-alerts feed, so when polygon alerts
        // are disallowed they stay null even if their own flag is on.
        if (areHeavyRainAlertsAllowed) {
            heavyRainList = customAlertsFeed == null ? null : customAlertsFeed.getHeavyRainAlerts();
        }
        if (areTropicalThreatAlertsAllowed) {
            tropicalThreatList = customAlertsFeed == null ? null : customAlertsFeed.getTropicalThreatAlerts();
        }


        // Compute total alert count
        WDTAlert.EnumAlertLevel alertLevel = WDTAlert.EnumAlertLevel.CLEAR;
        // The alert level stays CLEAR when the location has no alert feed.
        if (locationAlertFeed != null) {
            alertLevel = locationAlertFeed.getAlertLevel();
            numAlerts += locationAlertFeed.getFeedItemsCount();
        }

        if (customAlertsFeed != null) {
            numAlerts += customAlertsFeed.getCustomAlertsCount();
        }
        if (lightningFeed != null && lightningFeed.inLightningAlert()) {
            mAlertLightning = true;
        }

        // Lightning adds exactly one to the count, whatever else the lightning feed holds.
        if (mAlertLightning) {
            numAlerts++;
        }
        if (heavyRainList != null) {
            numAlerts += heavyRainList.size();
        }

        if (tropicalThreatList != null) {
            numAlerts += tropicalThreatList.size();
        }


        // The lightning flag is passed separately from the count so the subclass can choose a
        // lightning variant of the badge image.
        setVisibilityForAlerts(numAlerts, mAlertLightning);

        drawBadgeForAlert(alertLevel, mAlertLightning);

        // Convert integer count to string
        String alertText = numAlerts > 0 ? Integer.toString(numAlerts) : "";

        mTextView.setText(alertText);
    }


    /**
     * Shown when the count is positive or lightning is active, otherwise GONE.
     */
    protected void setVisibilityForAlerts(int inNumAlerts, boolean inLightningAlert) {
        boolean showButtonBadge = (inNumAlerts > 0) || inLightningAlert;
        int visibility = showButtonBadge ? View.VISIBLE : View.GONE;
        setVisibility(visibility);
    }


    /**
     * Subclasses choose the image from the overall alert level and whether lightning is present.
     */
    protected abstract void drawBadgeForAlert(WDTAlert.EnumAlertLevel inAlertLevel,
                                              boolean inLightningAlert);


    /**
     * Called once for each media alert-list feed found, after that feed's count has been written
     * to the label.
     */
    protected abstract void drawBadgeForMediaAlert();

}
