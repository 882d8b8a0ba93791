/*
 * Answers alert questions about a location for the UI: which alerts it has, how many, the top one,
 * a colour resource, a title, and lightning countdown text. Standard alerts come from the
 * location's alert feed and are ordered by WHTAlertsOrderByPriority in getAlertListForLocation,
 * which getAlertForLocation and getAlertTitleForLocation build on. Custom alerts come from the
 * custom alerts feed, and lightning state comes from the lightning feed. The lightning all-clear
 * time is the last strike date plus the timeout minutes read from WHTPrefsHelper;
 * lightningAlertForLocation wraps that time in a synthetic alert of type "ltg". All members are
 * static, and the private constructor keeps the class from being instantiated.
 */
package com.valteno.android.whitelabel.helpers;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.location.feeds.datamodel.locationalert.WDTCustomAlert;
import com.valteno.android.location.feeds.location.WDTCustomAlertsFeed;
import com.valteno.android.location.feeds.location.WDTLightningFeed;
import com.valteno.android.location.feeds.location.WDTLocationAlertFeed;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.prefs.WHTPrefsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WHTAlertHelper
{
    private static boolean alertsEnabled = false;

    // Alerts
    public static final String INTENTKEY_PUSH_ALERT = "pushAlert";
    /**
     * Intent extra keys used to pass a push alert and its payload between components.
     */
    public static final String INTENTKEY_PUSH_ALERT_PAYLOAD = "pushAlertPayload";

    private WHTAlertHelper()
    {
    }


    /*********************************************************************************************************************

    Alerts (LTGALERT)

    *********************************************************************************************************************/

    public static boolean inLightningAlert(WDTLocation inLocation)
    {
        boolean result = false;
        // A null location or a location without a lightning feed counts as not in alert; otherwise
        // the lightning feed decides.
        if(inLocation != null) {
            WDTLightningFeed ltgFeed = inLocation.getLightningFeed();
            result = ltgFeed != null ? ltgFeed.inLightningAlert() : false;
        }

        return result;
    }

    public static WDTAlert lightningAlertForLocation(WDTLocation inLocation)
    {
        WDTAlert alert = null;
        // The alert is built only while the lightning feed reports an active alert. Its id is the
        // feed's location id, its name is empty, and the all-clear time is passed as its seconds
        // value in decimal text.
        if(inLightningAlert(inLocation)) {
            WDTLightningFeed ltgFeed = inLocation.getLightningFeed();
            String alertId = ltgFeed.locationId();
            String alertName = "";
            String alertType = "ltg";
            WDTDate timeoutDate = getLightningAllClearTime(inLocation);
            alert = new WDTAlert(alertId, alertType, "", Long.toString(timeoutDate.timestamp().seconds()), alertName);
        }
        return alert;
    }


    /*********************************************************************************************************************

    General helper functions

    *********************************************************************************************************************/

    public static int getColorResourceIdForAlertLevel(WDTAlert.EnumAlertLevel inAlertLevel)
    {
        // Levels the switch does not name keep the alertClear colour. CLEAR returns -1 rather than
        // a resource id, so callers must test for -1 before using the value as a colour. A null
        // level throws NullPointerException at the switch.
        int colorResourceId = R.color.alertClear;

        switch(inAlertLevel) {
            case ADVISORY:
                colorResourceId = R.color.alertAdvisory;
                break;

            case WARNING:
                colorResourceId = R.color.alertWarning;
                break;

            case WATCH:
                colorResourceId = R.color.alertWatch;
                break;

            case CLEAR:
                colorResourceId = -1;
                break;

            default:
                break;
        }

        return colorResourceId;
    }

    /*********************************************************************************************************************

    Collection functions

    *********************************************************************************************************************/

    /**
     * Returns the first alert for a given location that matches the incoming id, or null if none matches
     */
    public static WDTAlert getAlertForLocation(WDTLocation inLocation, String inAlertId) {
        WDTAlert matchingAlert = null;

        // There are no null checks here: the location, its alert feed and the feed's item list
        // must all exist. The first match in feed order wins, and a null id matches nothing.
        WDTLocationAlertFeed alertFeed = inLocation.getAlertFeed();
        List<WDTAlert> allAlerts = alertFeed.getFeedItems();
        for(WDTAlert curAlert : allAlerts) {
            if(curAlert.identifier().equals(inAlertId)) {
                matchingAlert = curAlert;
                break;
            }
        }

        return matchingAlert;
    }
	
	public static WDTAlert[] getAlertListForLocation(WDTLocation inLocation)
	{
		// Returns null, not an empty array, when the feed is missing or has no items. The sort
		// works on a new array from toArray, so the feed's own list keeps its order.
		WDTAlert[] alertsArray = null;

		WDTLocationAlertFeed alertFeed = inLocation.getAlertFeed();
        if(alertFeed != null) {

            List<WDTAlert> allAlerts = alertFeed.getFeedItems();
            if(allAlerts.size() > 0) {
                alertsArray = allAlerts.toArray(new WDTAlert[allAlerts.size()]);
                if (alertsArray.length > 1) {
                    // Arrays.sort on objects is stable, so alerts with the same priority keep
                    // their feed order.
                    Arrays.sort(alertsArray, new WHTAlertsOrderByPriority());
                }
            }
        }
		
		return alertsArray;
	}

    /**
     * Returns the list of alerts for a given location that match a particular alert level
     */
    public static List<WDTAlert> getAlertsForLocationByLevel(WDTLocation inLocation, WDTAlert.EnumAlertLevel inAlertLevel)
    {
        // Stays null until the first match, so callers get null rather than an empty list when
        // nothing matches or the feed is missing.
        List<WDTAlert> filteredAlerts = null;

        WDTLocationAlertFeed alertFeed = inLocation.getAlertFeed();
        if(alertFeed != null) {

            List<WDTAlert> allAlerts = alertFeed.getFeedItems();
            if(allAlerts.size() > 0) {
                for(WDTAlert eachAlert : allAlerts) {
                    if(eachAlert.alertLevel() == inAlertLevel) {
                        if(filteredAlerts == null)
                            filteredAlerts = new ArrayList<>();

                        filteredAlerts.add(eachAlert);
                    }
                }
            }
        }

        return filteredAlerts;
    }

    /*
     *  Return the number of location alerts for a given Location
     */
    public static int getNumAlertsForLocation(WDTLocation inLocation)
    {
        int numAlerts = 0;
        WDTLocationAlertFeed alertFeed = inLocation.getAlertFeed();

        // Counts the standard feed items plus one for an active lightning alert; for example, 3
        // feed alerts during lightning give 4. Custom alerts are not included.
        if (alertFeed != null && alertFeed.getFeedItems() != null)
            numAlerts = alertFeed.getFeedItemsCount();
        if (inLightningAlert(inLocation)) {
            ++numAlerts;
        }
        return numAlerts;
    }

    /**
     * Returns the number of alerts for a given location that match a particular alert level
     */
    public static int alertCountByLevel(WDTLocation inLocation, WDTAlert.EnumAlertLevel inAlertLevel)
    {
        int matchCount = 0;
        // A null location gives a count of 0 instead of failing.
        if(inLocation == null)
            return matchCount;

        WDTLocationAlertFeed alertFeed = inLocation.getAlertFeed();
        if(alertFeed != null) {

            List<WDTAlert> allAlerts = alertFeed.getFeedItems();
            if(allAlerts != null && allAlerts.size() > 0) {
                for(WDTAlert eachAlert : allAlerts) {
                    matchCount += eachAlert.alertLevel() == inAlertLevel ? 1 : 0;
                }
            }
        }

        return matchCount;
    }

    /*
     *  Returns the number of heavy rain alerts
     */
    public static int heavyRainAlertsCount(WDTLocation inLocation) {
        int numAlerts = 0;
        if (inLocation != null) {
            // Delegates to the custom alerts feed and gives 0 when the location or that feed is
            // missing.
            WDTCustomAlertsFeed customAlertsFeed = inLocation.getCustomAlertsFeed();
            if (customAlertsFeed != null) {
                numAlerts = customAlertsFeed.getHeavyRainAlertsCount();
            }
        }

        return numAlerts;
    }

    /*
     *  Returns the number of tropical threat alerts
     */
    public static int tropicalThreatAlertsCount(WDTLocation inLocation) {
        int numAlerts = 0;
        if (inLocation != null) {
            // Same pattern as heavyRainAlertsCount, but for the tropical threat count.
            WDTCustomAlertsFeed customAlertsFeed = inLocation.getCustomAlertsFeed();
            if (customAlertsFeed != null) {
                numAlerts = customAlertsFeed.getTropicalThreatAlertsCount();
            }
        }

        return numAlerts;
    }

    /*
     *  Returns the number of custom alerts
     */
    public static int customAlertsCount(WDTLocation inLocation)
    {
        int numAlerts = 0;

        // Unlike the counters above, this does not check the location for null, so the location
        // must be non-null.
        WDTCustomAlertsFeed customAlertsFeed = inLocation.getCustomAlertsFeed();
        if (customAlertsFeed != null && customAlertsFeed.getCustomAlerts() != null)
            numAlerts = customAlertsFeed.getCustomAlertsCount();

        return numAlerts;
    }

    /*
     *  Returns the highest-priority alert of a location, falling back to its first custom alert
     */
    public static WDTAlert getAlertForLocation(WDTLocation inLocation)
    {
        WDTAlert alert = null;
        if(inLocation != null) {

            WDTLocationAlertFeed locationAlertFeed = inLocation.getAlertFeed();
            if (locationAlertFeed != null && locationAlertFeed.getFeedItems() != null) {
                // The list comes back sorted by priority, so index 0 is the highest-priority
                // alert. The null check covers the empty-feed case, where getAlertListForLocation
                // returns null.
                WDTAlert[] candidateAlerts = getAlertListForLocation(inLocation);
                if (candidateAlerts != null) {
                    alert = candidateAlerts[0];
                }
            }

            // Fallback here to check for custom alerts
            if (alert == null) {

                WDTCustomAlertsFeed customAlertsFeed = inLocation.getCustomAlertsFeed();
                if (customAlertsFeed != null) {
                    List<WDTCustomAlert> customAlerts = customAlertsFeed.getCustomAlerts();
                    if (customAlerts != null && customAlerts.size() > 0) {
                        alert = customAlerts.get(0);
                    }
                }
            }
        }

        return alert;
    }

    /**
     *  Returns the alert level color from a WDTAlert
     */
    public static int getColorResIdForAlert(WDTAlert inAlert, WDTDate inDate)
    {
        int colorResourceId;
        // The alert's colour is used only when the alert is non-null and either no date is given
        // or inDate is after the alert's expirationDate; in every other case the result is
        // alertClear. A CLEAR level can still produce -1 through getColorResourceIdForAlertLevel.
        boolean showAlert = inAlert != null && (inDate != null ? inDate.after(inAlert.expirationDate()) : true);

        if (showAlert)
            colorResourceId = WHTAlertHelper.getColorResourceIdForAlertLevel(inAlert.alertLevel());
        else
            colorResourceId = R.color.alertClear;

        return colorResourceId;
    }

    /*
     *  Returns appropriate Alert Color for given location
     */
    public static int getColorResIdForAlertLocation(WDTLocation inLocation, WDTDate inDate)
    {
        // The alert here is the top standard alert or the first custom alert, so custom alerts
        // also colour a location that has no standard alerts.
        WDTAlert alert = getAlertForLocation(inLocation);

        return getColorResIdForAlert(alert, inDate);
    }

    /*
     *  Returns Alert title for a given location
     */
    public static String getAlertTitleForLocation(WDTLocation inLocation, WDTDate inDate)
    {
        String title = "";
        List<WDTAlert> arrAlerts = new ArrayList<>();

        WDTAlert[] candidateAlerts = getAlertListForLocation(inLocation);
        if(candidateAlerts != null) {
            for(WDTAlert eachAlert : candidateAlerts) {
                // Filters with the same date rule as getColorResIdForAlert and keeps the priority
                // order, so the title always names the top remaining alert.
                if(eachAlert != null && (inDate != null ? inDate.after(eachAlert.expirationDate()) : true)) {
                    arrAlerts.add(eachAlert);
                }
            }
        }

        int numAlerts = arrAlerts.size();
        // For example, 1 alert gives just its name, 2 give "Name + 1 other", 4 give "Name + 3
        // others", and none give "".
        if (numAlerts > 0) {
            title = arrAlerts.get(0).alertName();

            if(numAlerts == 2) {
                title = String.format("%s + 1 other", title);
            } else if (numAlerts > 2) {
                title = String.format(Locale.US, "%s + %d others", title, (numAlerts - 1));
            }
        }

        return title;
    }

    /*********************************************************************************************************************

    Lightning fetch functions

    *********************************************************************************************************************/

    public static String getLightningElapsedDuration(WDTLocation inLocation)
    {
        String displayDuration = "";

        // Returns "" when there is no location, no lightning feed or no strike date.
        if(inLocation != null && inLocation.getLightningFeed() != null && inLocation.getLightningFeed().lastStrikeDate() != null) {

			long durationInMinutes = inLocation.getLightningFeed().lastStrikeDate().minutesSinceNow();
			// Negative minute values are clamped to 0, so the text never shows a negative count.
			durationInMinutes = durationInMinutes >= 0 ? durationInMinutes : 0;

			// Only exactly 1 uses the singular form; for example, 5 gives "5 minutes since last
			// strike" and 0 gives "0 minutes since last strike".
			String format = durationInMinutes == 1 ? "%d minute since last strike" : "%d minutes since last strike";
			displayDuration = String.format(Locale.US, format, durationInMinutes);
        }

        return displayDuration;
    }

    public static String getLightningAllClearDuration(WDTLocation inLocation)
    {
        String displayDuration = "";

        if(inLocation != null && inLocation.getLightningFeed() != null && inLocation.getLightningFeed().lastStrikeDate() != null) {

            // Calculate how many minutes from now until timeout
            int durationInMinutes = (int) inLocation.getLightningFeed().lastStrikeDate().minutesSinceNow();
            // The configured timeout minutes are added to the minutesSinceNow value of the last
            // strike, and that sum picks the text below.
            durationInMinutes += WHTPrefsHelper.getLightningTimeoutMinutes();

            // A negative sum leaves the text empty. A sum of 1 shows "<2 minutes until all clear",
            // 0 shows "Lightning Clearing...", and any other value is printed, e.g. 12 gives "12
            // minutes until all clear".
            if (durationInMinutes >= 0) {

                if (durationInMinutes == 1) {
                    displayDuration = "<2 minutes until all clear";
                } else if (durationInMinutes == 0) {
                    displayDuration = "Lightning Clearing...";
                } else {
                    displayDuration = String.format(Locale.US, "%d minutes until all clear", durationInMinutes);
                }
            }
        }

        return displayDuration;
    }
    public static WDTDate getLightningAllClearTime(WDTLocation inLocation)
    {

        WDTDate allClearDate = null;
        if(inLocation != null && inLocation.getLightningFeed() != null && inLocation.getLightningFeed().lastStrikeDate() != null) {
            // Adds the timeout minutes to the last strike date. The result is null when there is
            // no strike date, which lightningAlertForLocation relies on not happening while an
            // alert is active.
            allClearDate = WDTDate.offsetDate(inLocation.getLightningFeed().lastStrikeDate(), Calendar.MINUTE, WHTPrefsHelper.getLightningTimeoutMinutes());
        }

        return allClearDate;
    }
}
