/*
 * Builds the support screen inside the main activity: a version label, links to the terms,
 * acknowledgements and optional opt-out activities, a send-log button, and a list of contact
 * channels read from the "contact" configuration dictionary. onActivityCreated runs the setup
 * steps once the view exists, since every helper finds its views through getView(). Tapping a
 * contact row reads the row's label and detail text back from the row views and turns them into a
 * send or view intent. Both the log email and the support email carry the same diagnostic block
 * from buildDiagnosticInfo.
 */
package com.valteno.android.whitelabel.fragments.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valteno.android.application.gui.listAdapters.WDTListAdapter;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.core.managers.WDTPermissionsManager;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTNetworkUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.managers.WHTJalvilixManager;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Shows a list of help and support topics to the user.
 */
public class WHTSupportFragment extends WHTBaseFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "Support";

    /**
     * Address taken from the last tapped Email row; sendSupportEmail does nothing while it is
     * null.
     */
    private String supportEmail;

    /**
     * Builds one row map for SimpleAdapter. When the description fails WDTStringUtils.isValid the
     * supportDesc key is left out, and SimpleAdapter then binds an empty string to the detail
     * view.
     */
    private static Map<String,String> buildSupportEntry(String inType, String inDesc) {
        Map<String,String> map = new HashMap<String,String>();
        map.put("supportType", inType);

        if (WDTStringUtils.isValid(inDesc)) {
            map.put("supportDesc", inDesc);
        }

        return map;
    }

    //==============================================================================================
    // Fragment Overrides
    //==============================================================================================

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {

        // Inflate view
        View view = inInflater.inflate(R.layout.fragment_support, inContainer, false);

        // Media Configuration
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle inSavedState) {
        // Setup runs here rather than in onCreateView because the helpers call getView(), which
        // only returns the inflated view once onCreateView has returned.
        super.onActivityCreated(inSavedState);

        setupHeaderBar();

        setVersionInfo();
        setupClickListeners();
        setupSendLogButton();
        setupContactList();
    }

    //==============================================================================================
    // Private Methods
    //==============================================================================================

    private void setupHeaderBar() {
        FragmentActivity activity = this.getActivity();
        // Only a WHTMainActivity host has a header bar; under any other host, or when
        // getActivity() returns null, the header is left as it is.
        if (activity != null && activity instanceof WHTMainActivity) {
            WHTMainActivity mainActivity = (WHTMainActivity) activity;
            WHTHeaderBar headerBar = mainActivity.getHeaderBar();
            if (headerBar != null) {
                headerBar.reset();
                // Takes the title from getMediaConfigTitle, so the header reads Support.
                headerBar.setTitle(getMediaConfigTitle());
            }
        }
    }

    //==============================================================================================
    // Overrides
    //==============================================================================================

    @Override
    public String getMediaConfigTag() {
        return TAG;
    }

    private void setVersionInfo() {
        TextView versionInfo = (TextView) this.getView().findViewById(R.id.versionInfo);
        // Produces name, version and build number; for example an app name Name, version 1.2 and
        // build 42 give "Name 1.2 (42)". The %d conversion needs getBuildNumber to return an
        // integer type, or String.format throws.
        String version = String.format("%s %s (%d)",
                WDTPlatformUtils.getAppName(),
                WDTPlatformUtils.getVersionString(),
                WDTPlatformUtils.getBuildNumber());
        versionInfo.setText(version);
    }

    private void setupClickListeners() {
        View view = this.getView();

        view.findViewById(R.id.termsOfUse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                openActivity(WHTSupportTermsOfUseActivity.class);
            }
        });

        view.findViewById(R.id.acknowledgements).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                openActivity(WHTSupportAcknowledgementsActivity.class);
            }
        });

        // The opt-out row stays hidden unless hasNielsen() is true; only then is it made visible
        // and given a listener.
        if (WHTJalvilixManager.hasNielsen()) {
            View nielsenOptOut = view.findViewById(R.id.nielsenOptOut);
            nielsenOptOut.setVisibility(View.VISIBLE);
            nielsenOptOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    openActivity(WHTSupportNielsenActivity.class);
                }
            });
        }
    }

    private void openActivity(Class<?> inActivityClass) {
        Intent activityIntent = new Intent(this.getActivity(), inActivityClass);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target activity to the
        // top of the task instead of starting another, so repeated taps do not stack copies.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(activityIntent);
    }

    private void setupSendLogButton() {
        Button buttonSendLog = (Button) this.getView().findViewById(R.id.buttonSendLog);
        // The null check lets a layout without a send-log button skip this step.
        if (buttonSendLog != null) {
            buttonSendLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    WDTDebugUtils.WDTLogCallback callback = new WDTDebugUtils.WDTLogCallback() {
                        @Override
                        public void onLogCollected(StringBuilder inLog) {
                            shareLog(inLog);
                        }
                    };

                    // Collects entries for the AndroidRuntime tag, where the platform logs
                    // uncaught exception stack traces; the result reaches shareLog through the
                    // callback.
                    String appTag = "AndroidRuntime";
                    WDTDebugUtils.collectLog(getActivity(), appTag, callback);
                }
            });
        }
    }

    private void shareLog(StringBuilder inLog) {

        Activity activity = this.getActivity();

        // An empty log means nothing was collected, and the user gets a toast instead of an email
        // chooser.
        if (inLog.length() > 0) {
            int maxLength = 250000;
            // Keeps only the newest 250000 characters by deleting from the front: a
            // 260000-character log loses its first 10000, while a 1000-character log gives a
            // negative difference, clamped to 0, and is left untouched.
            int deleteLength = Math.max(inLog.length() - maxLength, 0);

            if (deleteLength > 0) {
                inLog.delete(0, deleteLength);
            }

            String diagnosticInfo = this.buildDiagnosticInfo();
            // Each insert goes to index 0, so they run in reverse: the final text is the
            // diagnostic block, two line separators, then the trimmed log.
            inLog.insert(0, WDTStringUtils.LINE_SEPARATOR);
            inLog.insert(0, WDTStringUtils.LINE_SEPARATOR);
            inLog.insert(0, diagnosticInfo);

            Intent logEmailIntent = buildLogEmailIntent(inLog);
            // The chooser lets the user pick which app sends the log.
            activity.startActivity(Intent.createChooser(logEmailIntent, "Choose:"));
        }
        else {
            Toast.makeText(activity, "No crash information recently logged.", Toast.LENGTH_SHORT).show();
        }
    }

    private Intent buildLogEmailIntent(StringBuilder inLog) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        WDTConfigManager configManager = WDTConfigManager.getInstance();
        // Uses the "contact" config dictionary when present. Its Email value becomes the single recipient.
        Map<String,Object> contactDict = configManager.dictionaryForKey("contact");
        // When the dictionary is missing, EXTRA_EMAIL gets an empty array and no recipient is
        // filled in.
        String[] contactInfo = contactDict != null ? new String[] {(String) contactDict.get("Email")} : new String[0];
        // The subject uses the package name rather than the app name used elsewhere, followed by
        // the version string.
        String subjectText = String.format("%s %s Device Log", WDTPlatformUtils.getPackageName(), WDTPlatformUtils.getVersionString());
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
        // ACTION_SEND with text/plain lets any app that accepts shared plain text appear in the
        // chooser, not only mail apps.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, contactInfo);
        intent.putExtra(Intent.EXTRA_TEXT, inLog.toString());
        return intent;
    }

    @Override
    public String getMediaConfigTitle() {
        return "Support";
    }

    @Override
    public String getMediaConfigIcon() {
        return "support";
    }

    private void setupContactList() {

        WDTConfigManager configManager = WDTConfigManager.getInstance();
        // With no contact dictionary the list gets no adapter and its layout height is left
        // unchanged.
        Map<String,Object> dict = configManager.dictionaryForKey("contact");

        if (dict != null) {
            String attrEmail    = (String) dict.get("Email");
            String attrHelp     = (String) dict.get("Help");
            String attrTwitter  = (String) dict.get("Twitter");
            String attrFacebook = (String) dict.get("Facebook");
            String attrYouTube  = (String) dict.get("YouTube");
            List<Map<String,String>> supportList = new LinkedList<Map<String,String>>();
            int numItems = 0;

            // Rows are appended in a fixed order (Email, Help, Twitter, Facebook, YouTube), each
            // only when its key is present; numItems counts them for the height calculation below.
            if (attrEmail != null) {
                supportList.add(buildSupportEntry("Email", attrEmail));
                numItems++;
            }
            if (attrHelp != null) {
                supportList.add(buildSupportEntry("Help", attrHelp));
                numItems++;
            }
            if (attrTwitter != null) {
                supportList.add(buildSupportEntry("Twitter", attrTwitter));
                numItems++;
            }
            if (attrFacebook != null) {
                supportList.add(buildSupportEntry("Facebook", attrFacebook));
                numItems++;
            }
            if (attrYouTube != null) {
                supportList.add(buildSupportEntry("YouTube", attrYouTube));
                numItems++;
            }

            // For each item in the array, we need to use a string [] for both the
            // keys and the fields
            String[] dataKeys = {
                    "supportType",
                    "supportDesc"
            };

            // and an array of the fields we want to bind in the view
            int[] viewIds = { R.id.alertLabel, R.id.alertDetail };

            // Context, data, list view resource, from fields, to fields
            SimpleAdapter adapter = new SimpleAdapter(this.getActivity(),
                    supportList,
                    R.layout.listitem_support_details,
                    dataKeys,
                    viewIds);
            WDTListAdapter wrappedAdapter = new WDTListAdapter(adapter, null);


            // The list is found by the platform id android.R.id.list, so the layout must use that
            // id.
            ListView listView = (ListView) getView().findViewById(android.R.id.list);
            listView.setAdapter(wrappedAdapter);
            listView.setOnItemClickListener(this);

            // Sizes the list to fit its rows: for example, 3 rows with a 48-pixel row height give
            // 144, plus 10, for 154 pixels. This holds only while each row is support_row_height
            // tall.
            int rowHeight = getResources().getDimensionPixelSize(R.dimen.support_row_height) * numItems;
            listView.getLayoutParams().height = rowHeight + 10;
        }
    }

    /** OnItemClickListener **/

    @Override
    public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inId) {

        // The row type is recovered from the displayed label text, so the labels must match the
        // supportType values set in setupContactList exactly.
        TextView labelView  = (TextView) inView.findViewById(R.id.alertLabel);
        TextView detailView = (TextView) inView.findViewById(R.id.alertDetail);

        String rowTitle = labelView.getText().toString();
        String rowDetail = detailView.getText().toString();
        Intent nextIntent = null;

        if (rowTitle.equals("Email")) {
            // Kept in the field because sendSupportEmail reads the address from there rather than
            // from a parameter.
            supportEmail = rowDetail;
            sendSupportEmail();
        }
        else if (rowTitle.equals("Help")) {
            nextIntent = new Intent(Intent.ACTION_VIEW);
            nextIntent.setData(Uri.parse(rowDetail));
        }
        else if (rowTitle.equals("Twitter")) {
            nextIntent = new Intent(Intent.ACTION_VIEW);
            nextIntent.setData(Uri.parse("https://twitter.com/" + rowDetail));
        }
        else if (rowTitle.equals("Facebook")) {
            nextIntent = new Intent(Intent.ACTION_VIEW);
            nextIntent.setData(Uri.parse("https://www.facebook.com/" + rowDetail));
        }
        else if (rowTitle.equals("YouTube")) {
            nextIntent = new Intent(Intent.ACTION_VIEW);
            nextIntent.setData(Uri.parse("https://m.youtube.com/user/" + rowDetail));
        }

        // Email rows have already been handled and leave nextIntent null, and so does any unknown
        // label, so nothing more starts.
        if (nextIntent != null) {
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(nextIntent);
        }
    }

    private WDTPermissionsManager.PermissionCallback permissionCallback = new WDTPermissionsManager.PermissionCallback() {
        @Override
        public void onPermissionDenied(String inPermission, int inRequestCode) {
            // Do nothing
        }

        @Override
        public void onPermissionGranted(String inPermission, int inRequestCode) {
            sendSupportEmail();
        }

        @Override
        public void onShowPermissionRationale(String inPermission, int inRequestCode) {
            // Do nothing
        }
    };

    private void sendSupportEmail() {
        // Null until an Email row has been tapped.
        if (supportEmail != null) {
            String[] contactInfo = { supportEmail };

            Intent intent = new Intent(Intent.ACTION_SEND);
            // With app name Name, version 1.2 and build 42 this gives "Android Name Support 1.2
            // (42)".
            intent.putExtra(Intent.EXTRA_SUBJECT, String.format("Android %s Support %s (%d)",
                    WDTPlatformUtils.getAppName(),
                    WDTPlatformUtils.getVersionString(),
                    WDTPlatformUtils.getBuildNumber()));
            intent.putExtra(Intent.EXTRA_EMAIL, contactInfo);
            intent.setType("text/plain");
            // The diagnostic text begins with two newlines before its divider, leaving room for
            // the user's message above it.
            intent.putExtra(Intent.EXTRA_TEXT, buildDiagnosticInfo());

            // Started through a chooser, as shareLog does.
            startActivity(Intent.createChooser(intent, "Choose:"));
        }
    }

    private String buildDiagnosticInfo() {

        WDTConfigManager configManager  = WDTConfigManager.getInstance();
        WDTPushManager pushManager      = WDTPushManager.getInstance();
        StringBuilder builder           = new StringBuilder();
        // A literal newline is used here, while shareLog separates parts with
        // WDTStringUtils.LINE_SEPARATOR.
        String NEWLINE = "\n";

        builder.append(NEWLINE);
        builder.append(NEWLINE);
        builder.append("---").append(NEWLINE);
        builder.append("Please include the following diagnostic information:").append(NEWLINE);
        // App and Android versions share one line, separated by a space; the device version gets
        // its own line.
        builder.append(configManager.formattedAppVersion()).append(' ');
        builder.append(configManager.formattedAndroidVersion()).append(NEWLINE);
        builder.append(configManager.formattedDeviceVersion()).append(NEWLINE);

        // If the preference returns null, StringBuilder.append writes the text null.
        String mediaId = WDTPrefs.stringForKey("MEDIA_STATION_ID");
        builder.append("Media Provider: ").append(mediaId).append(NEWLINE);

        String deviceID = pushManager.getDeviceId();
        // A missing device id or push token is shown as invalid rather than null.
        builder.append("Registered Device: ").append(deviceID != null ? deviceID : "invalid").append(NEWLINE);

        String pushToken = pushManager.getPushToken();
        builder.append("Push Token: ").append(pushToken != null ? pushToken : "invalid").append(NEWLINE);

        builder.append("GPS Provider Tracking: ").append(WDTNetworkUtils.hasGPSProvider(this.getActivity()) ? "Enabled" : "Disabled").append(NEWLINE);
        builder.append("Network Provider Tracking: ").append(WDTNetworkUtils.hasNetworkProvider(this.getActivity()) ? "Enabled" : "Disabled").append(NEWLINE);
        builder.append("Background Tracking: ").append(WDTPrefs.booleanForKey("backgroundTracking") ? "On" : "Off").append(NEWLINE);
        // The last line has no trailing newline; 0 is passed as the default for the accuracy
        // value.
        builder.append("Tracking Accuracy: ").append(WDTPrefs.integerForKeyWithDefault("backgroundTrackingAccuracy", 0));

        return builder.toString();
    }
}
