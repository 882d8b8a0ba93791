package com.valteno.android.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Convenience methods and definitions regarding android Intents.
 */
public final class WDTIntentUtils
{
    /**
     * Request code for choosing an image.
     */
    public static final int REQUEST_CODE_CHOOSE_IMAGE = 7000;
    /**
     * Request code for taking a photo.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 7001;
    /**
     * Request code for starting a video capture.
     */
    public static final int REQUEST_CODE_CAPTURE_VIDEO = 7002;

    /**
     * @hide
     */
    public static final String KEY_DATA = "data";
    /**
     * @hide
     */
    public static final String KEY_DATA1 = "data1";
    /**
     * @hide
     */
    public static final String KEY_DATA2 = "data2";
    /**
     * @hide
     */
    public static final String KEY_INTENT = "intent";

    /**
     * Used to notify that an activity result is available.
     */
    public static final String MSG_ACTIVITY_RESULT = "msgActivityResult";
    /**
     * Used to notify that an image has been chosen.
     */
    public static final String MSG_IMAGE_CHOSEN = "msgImageChosen";
    /**
     * Used to notify that a (captured) image is available to be used as needed.
     */
    public static final String MSG_PHOTO_AVAILABLE = "msgPhotoAvailable";

    /**
     * These select the file prefix and extension in createMediaFile: IMG_ with .jpg for images,
     * VID_ with .mp4 for videos.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Determines if an app is installed on the target device corresponding
     * to the specified <code>inPackageName</code>.
     *
     * @param inPackageName    the official package name for the app (e.g., com.orgname.AppName)
     * @return  True if the corresponding app is installed on the device; otherwise false.
     */
    public static boolean isAppInstalled(String inPackageName)
    {
        //
        // assume it's not there...
        //
        boolean isInstalled = false;

        //
        // Make sure we're not given an empty package name...
        //
        Context context = WDTResourceUtils.appContext();
        // No app context or an empty name gives false without asking the package manager.
        if ((context != null) && (!WDTStringUtils.isEmpty(inPackageName))) {
            try {
                PackageManager pm = context.getPackageManager();
                // Throws NameNotFoundException when the package is absent, which leaves
                // isInstalled false. Flags of 0 request no extra information.
                pm.getApplicationInfo(inPackageName, 0);
                isInstalled = true;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
        }

        return isInstalled;
    }

    /**
     * Launches an activity that matches the specified action, if one
     * can be resolved.
     *
     * @param inActivityContext   the context of the caller that will launch the activity
     * @param inAction            the action to be matched
     * @param inLaunchFlags       flags specifying how to launch it
     */
    public static void launchActivityForAction(Context inActivityContext, String inAction, int inLaunchFlags)
    {
        if ((inActivityContext != null) && (!WDTStringUtils.isEmpty(inAction))) {
            PackageManager packageManager = inActivityContext.getPackageManager();
            Intent intent = new Intent();
            intent.setAction(inAction);
            intent.addFlags(inLaunchFlags);
            // startActivity throws ActivityNotFoundException when nothing matches, so the intent
            // is resolved first. MATCH_DEFAULT_ONLY limits the check to activities that accept
            // CATEGORY_DEFAULT, which is what startActivity needs for an implicit intent. With no
            // match the call does nothing.
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                inActivityContext.startActivity(intent);
            }
        }
    }

    /**
     * Launches the specified activity.
     *
     * @param inActivityContext   the context of the caller that will launch the activity
     * @param inActivityClass     the activity to be launched
     * @param inLaunchFlags       flags specifying how to launch it
     */
    public static void launchActivity(Context inActivityContext, Class<?> inActivityClass, int inLaunchFlags)
    {
        // Make sure we got something to work with...
        if ((inActivityContext != null) && (inActivityClass != null)) {
            //
            // Try to launch it...
            //
            Intent intent = new Intent(inActivityContext, inActivityClass);
            if (intent != null) {
                //
                // Pass the specified launch flags...
                //
                if (inLaunchFlags != 0) {
                    intent.addFlags(inLaunchFlags);
                }
                // A context that is not an Activity must include FLAG_ACTIVITY_NEW_TASK in
                // inLaunchFlags, or the platform refuses the start.
                inActivityContext.startActivity(intent);
            }
        }
    }

    /**
     * Launches the specified activity with some extra data.
     *
     * @param inActivityContext   the context of the caller that will launch the activity
     * @param inActivityClass     the activity to be launched
     * @param inExtras            the extra data being passed to the activity
     * @param inLaunchFlags       flags specifying how to launch it
     */
    public static void launchActivity(Context         inActivityContext,
                                      Class<?>        inActivityClass,
                                      Bundle          inExtras,
                                      int             inLaunchFlags)
    {
        // Make sure we got something to work with...
        if ((inActivityContext != null) && (inActivityClass != null)) {
            //
            // Try to launch it...
            //
            Intent intent = new Intent(inActivityContext, inActivityClass);
            if (intent != null) {
                //
                // Pass any extra data...
                //
                if (inExtras != null) {
                    // putExtras copies the bundle's entries into the intent's extras, so later
                    // changes to the bundle do not reach the launched activity.
                    intent.putExtras(inExtras);
                }

                //
                // Pass the specified launch flags...
                //
                if (inLaunchFlags != 0) {
                    intent.addFlags(inLaunchFlags);
                }

                // A context that is not an Activity must include FLAG_ACTIVITY_NEW_TASK in
                // inLaunchFlags here as well.
                inActivityContext.startActivity(intent);
            }
        }
    }

    /**
     * Launches the specified activity and notifies it when it has completed.
     *
     * @param inActivity          the activity that will be notified
     * @param inActivityClass     the activity to be launched
     * @param inResultCode        the request code that will be forwarded as the result code
     * @param inLaunchFlags       flags specifying how to launch it
     */
    public static void launchActivityForResult(Activity  inActivity,
                                               Class<?>  inActivityClass,
                                               int       inResultCode,
                                               int       inLaunchFlags)
    {
        // Make sure we got something to work with...
        if ((inActivity != null) && (inActivityClass != null)) {
            //
            // Try to launch it...
            //
            Intent intent = new Intent(inActivity, inActivityClass);
            if (intent != null) {
                //
                // Pass the specified launch flags...
                //
                if (inLaunchFlags != 0) {
                    intent.addFlags(inLaunchFlags);
                }

                // inResultCode is passed as the request code and comes back as requestCode in the
                // caller's onActivityResult.
                inActivity.startActivityForResult(intent, inResultCode);
            }
        }
    }

    /**
     * Launches the specified activity with extra data and notifies it when
     * it has completed.
     *
     * @param inActivity          the activity that will be notified
     * @param inActivityClass     the activity to be launched
     * @param inExtras            the extra data being passed to the activity
     * @param inResultCode        the request code that will be forwarded as the result code
     * @param inLaunchFlags       flags specifying how to launch it
     */
    public static void launchActivityForResult(Activity  inActivity,
                                               Class<?>  inActivityClass,
                                               Bundle    inExtras,
                                               int       inResultCode,
                                               int       inLaunchFlags)
    {
        // Make sure we got something to work with...
        if ((inActivity != null) && (inActivityClass != null)) {
            //
            // Try to launch it...
            //
            Intent intent = new Intent(inActivity, inActivityClass);
            if (intent != null) {

                //
                // Pass any extra data...
                //
                if (inExtras != null) {
                    intent.putExtras(inExtras);
                }

                //
                // Pass the specified launch flags...
                //
                if (inLaunchFlags != 0) {
                    intent.addFlags(inLaunchFlags);
                }
                // As above, inResultCode arrives as requestCode in onActivityResult. Extras were
                // added before the start so the launched activity sees them.
                inActivity.startActivityForResult(intent, inResultCode);
            }
        }
    }

    /**
     * Returns the action name prefixed with the app's package name.
     *
     * @param inActionName   the action going into the intent
     * @return  the full action name, or null if it can't be determined
     */
    public static String fullActionName(String inActionName)
    {
        // Get the application context...
        Context context = WDTResourceUtils.appContext();
        if ((context != null) && (!WDTStringUtils.isEmpty(inActionName))) {
            String appPackageName = context.getPackageName();
            // Prefixes only when the name does not already start with the package name, so
            // applying this twice gives the same result. With package com.example.app,
            // "msgImageChosen" becomes "com.example.app.msgImageChosen", and passing that result
            // back in returns it unchanged.
            if (!inActionName.startsWith(appPackageName)) {
                inActionName = String.format(Locale.getDefault(), "%s.%s", appPackageName, inActionName);
            }
        } else {
            // Returns null when there is no app context or the name is null or empty.
            inActionName = null;
        }

        return inActionName;
    }

    /**
     * Returns the fully qualified key for use in intent extras.
     *
     * @param inExtraName   the extra actionName being used in an intent
     * @return  the full actionName
     */
    public static String fullExtraName(String inExtraName)
    {
        // Extra keys get the same package prefix as actions, so sender and receiver must both use
        // this method for a key to match.
        return fullActionName(inExtraName);
    }

    /**
     * Register the specified actionName for local broadcast and add the specified
     * receiver of the message. Use this method for broadcasting message not associated
     * with an android intent.
     * <p>
     * The method is overloaded to allow it to be used with or without data.
     * </p>
     *
     * @param inReceiver  the broadcast receiver that will receive the message.
     * @param inAction    the string specifying the action to that identifies the intent
     */
    public static void registerLocalReceiver(BroadcastReceiver  inReceiver,
                                             String             inAction)
    {
        // The action is prefixed the same way as in the broadcastLocalMessage methods. A receiver
        // registered with a short name therefore still matches those broadcasts.
        String actionName = fullActionName(inAction);
        IntentFilter filter = new IntentFilter(actionName);
        registerLocalReceiver(inReceiver, filter);
    }

    /**
     * Register the specified actionName for local broadcast and add the specified
     * receiver of the message. Use this method for broadcasting message not associated
     * with an android intent.
     *
     * @param inReceiver  the broadcast receiver that will receive the message.
     * @param inFilter    the intent filter that will be used for local broadcasting.
     */
    public static void registerLocalReceiver(BroadcastReceiver inReceiver,
                                             IntentFilter      inFilter)
    {
        Context context = WDTResourceUtils.appContext();
        if (context != null) {
            // The filter is used as given and its actions are not prefixed, so they must already
            // be full names to match broadcasts sent by the methods here.
            LocalBroadcastManager.getInstance(context).registerReceiver(inReceiver, inFilter);
        }
    }

    /**
     * If the specified <code>inReceiver</code> is registered for local broadcasting
     * it will be uregistered.
     *
     * @param inReceiver  the broadcast receiver to be unregistered.
     */
    public static void unregisterLocalReceiver(BroadcastReceiver inReceiver)
    {
        Context context = WDTResourceUtils.appContext();
        if (context != null) {
            // LocalBroadcastManager removes the receiver from every filter it was registered with.
            // Without an app context nothing is unregistered and the receiver stays registered.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(inReceiver);
        }
    }

    /**
     * Broadcast the specified <code>inAction</code> to all registered receivers.
     *
     * @param inMessage the action being broadcast.
     */
    public static void broadcastMessage(String  inMessage)
    {
        Context context = WDTResourceUtils.appContext();
        if ((context != null) && (!WDTStringUtils.isEmpty(inMessage))) {
            String actionName = fullActionName(inMessage);
            Intent intent = new Intent(actionName);
            // This goes out as a system-wide broadcast through the context, not through
            // LocalBroadcastManager, so receivers added with registerLocalReceiver do not get it.
            context.sendBroadcast(intent);
        }
    }

    /**
     * If the specified <code>inAction</code> has been registered for local
     * broadcast then it will be sent to all registered receivers.
     *
     * @param inIntent  the intent being broadcast.
     */
    public static void broadcastLocalMessageWithIntent(Intent inIntent)
    {
        Context context = WDTResourceUtils.appContext();
        if (context != null) {
            // The intent is sent unchanged and its action is not prefixed, so it must already
            // match the receiver's filter exactly.
            LocalBroadcastManager.getInstance(context).sendBroadcast(inIntent);
        }
    }

    /**
     * If the specified <code>inAction</code> has been registered for local
     * broadcast it will be sent to all registered receivers.
     *
     * @param inMessage  the action being broadcast.
     */
    public static void broadcastLocalMessage(String inMessage)
    {
        String actionName = fullActionName(inMessage);
        Intent intent = new Intent(actionName);
        Context context = WDTResourceUtils.appContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Relays a library pick (REQUEST_CODE_CHOOSE_IMAGE) or a camera capture (REQUEST_CODE_TAKE_PHOTO)
     * that answered an activity as the local broadcast MSG_IMAGE_CHOSEN or MSG_PHOTO_AVAILABLE, with
     * the image's Uri under KEY_DATA; other results are left alone.
     */
    public static void broadcastImageResult(int inRequestCode, int inResultCode, Intent inData)
    {
        if (inResultCode == Activity.RESULT_OK && inRequestCode == REQUEST_CODE_CHOOSE_IMAGE) {
            broadcastLocalMessageWithData(MSG_IMAGE_CHOSEN, inData.getData());
        } else if (inResultCode == Activity.RESULT_OK && inRequestCode == REQUEST_CODE_TAKE_PHOTO) {
            broadcastLocalMessageWithData(MSG_PHOTO_AVAILABLE, inData != null ? inData.getData() : null);
        }
    }

    /**
     * If the specified <code>inAction</code> has been registered for local
     * broadcast it will be sent to all registered receivers along with the
     * specified <code>inData</code>.
     *
     * @param inMessage  the action being broadcast.
     * @param inData    the string being broadcast.
     */
    public static void broadcastLocalMessageWithData(String inMessage, String inData)
    {
        String actionName = fullActionName(inMessage);
        Intent intent = new Intent(actionName);
        // Receivers read the value under KEY_DATA with the getter for this overload's type, here
        // getStringExtra.
        intent.putExtra(KEY_DATA, inData);
        Context context = WDTResourceUtils.appContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * If the specified <code>inAction</code> has been registered for local
     * broadcast it will be sent to all registered receivers along with the
     * specified <code>inData</code>.
     *
     * @param inMessage  the action being broadcast.
     * @param inData    the integer being broadcast.
     */
    public static void broadcastLocalMessageWithData(String inMessage, int inData)
    {
        String actionName = fullActionName(inMessage);
        Intent intent = new Intent(actionName);
        // Same key as the String overload, so receivers must know which type was sent and use
        // getIntExtra here.
        intent.putExtra(KEY_DATA, inData);
        Context context = WDTResourceUtils.appContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * If the specified <code>inAction</code> has been registered for local
     * broadcast it will be sent to all registered receivers along with the
     * specified <code>inData1</code> and <code>inData2</code>.
     *
     * @param inMessage  the action being broadcast.
     * @param inData1    the integer being broadcast.
     * @param inData2    the integer being broadcast.
     */
    public static void broadcastLocalMessageWithData(String inMessage, int inData1, int inData2)
    {
        String actionName = fullActionName(inMessage);
        Intent intent = new Intent(actionName);
        // The two values travel under separate keys, KEY_DATA1 and KEY_DATA2, not under KEY_DATA.
        intent.putExtra(KEY_DATA1, inData1);
        intent.putExtra(KEY_DATA2, inData2);
        Context context = WDTResourceUtils.appContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * If the specified <code>inAction</code> has been registered for local
     * broadcast it will be sent to all registered receivers along with the
     * specified <code>inData</code>.
     *
     * @param inMessage  the action being broadcast.
     * @param inData    the parcebable being broadcast.
     */
    public static void broadcastLocalMessageWithData(String inMessage, Parcelable inData)
    {
        String actionName = fullActionName(inMessage);
        Intent intent = new Intent(actionName);
        // Read back with getParcelableExtra under KEY_DATA.
        intent.putExtra(KEY_DATA, inData);
        Context context = WDTResourceUtils.appContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * If the specified <code>inAction</code> has been registered for local
     * broadcast it will be sent to all registered receivers along with the
     * specified <code>inData</code>.
     *
     * @param inMessage  the action being broadcast.
     * @param inData    the serializable object being broadcast.
     */
    public static void broadcastLocalMessageWithData(String inMessage, Serializable inData)
    {
        String actionName = fullActionName(inMessage);
        Intent intent = new Intent(actionName);
        // Read back with getSerializableExtra under KEY_DATA.
        intent.putExtra(KEY_DATA, inData);
        Context context = WDTResourceUtils.appContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts the response for the specified <code>requestCode</code>
     * from a call to {@link android.app.Activity#startActivityForResult(Intent, int)}
     *
     * @param inRequestCode the request code that was specified when the activity was started
     * @param inResultCode  the result code that was provided in a call to setResult
     * @param inData        the intent that was passed in a call to setResult
     */
    public static void broadcastActivityResult(int inRequestCode, int inResultCode, Intent inData)
    {
        String actionName = fullActionName(MSG_ACTIVITY_RESULT);
        Intent intent = new Intent(actionName);
        // Receivers of MSG_ACTIVITY_RESULT read the request code under KEY_DATA1, the result code
        // under KEY_DATA2 and the returned intent under KEY_INTENT.
        intent.putExtra(KEY_DATA1, inRequestCode);
        intent.putExtra(KEY_DATA2, inResultCode);
        intent.putExtra(KEY_INTENT, inData);
        Context context = WDTResourceUtils.appContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Prompt the user to dial the specified phone number.
     *
     * @param inActivityContext  the activity that is requesting the call.
     * @param inPhoneNumber      the phone number being dialed
     */
    public static void dialPhone(Context inActivityContext, String inPhoneNumber)
    {
        String cleansedNumber = WDTStringUtils.stripNonNumeric(inPhoneNumber);
        String phoneNumber = "tel:" + cleansedNumber;
        // ACTION_DIAL only opens the dialer with the number filled in and places no call, so no
        // call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(phoneNumber));
        inActivityContext.startActivity(intent);
    }

    /**
     * Prompt the user to compose an email with the specified [inEmailAddress].
     *
     * @param inActivityContext  the activity that is requesting the email.
     * @param inEmailAddress     the address that will be used for sending the email.
     */
    public static void sendEmail(Context inActivityContext, String inEmailAddress)
    {
        String mailto = "mailto:" + inEmailAddress;
        // ACTION_SENDTO with a mailto uri limits the candidates to apps that handle mailto. With
        // no such app, startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(mailto));
        inActivityContext.startActivity(intent);
    }

    /**
     * Prompt the user to compose an email with the specified [inEmailAddress]
     * and populate the body of the message with [inMsgBody].
     *
     * @param inContext       the context that is requesting the email.
     * @param inEmailAddress  the address that will be used for sending the email.
     * @param inMsgBody       the text to be placed in the body of the message.
     */
    public static void sendEmail(Context inContext, String inEmailAddress, String inMsgBody)
    {
        // EXTRA_EMAIL takes a String array, so the single address is wrapped in one.
        String[] emailArray = new String[] {inEmailAddress};
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, emailArray);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_TEXT, inMsgBody);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        inContext.startActivity(intent);
    }

    /**
     * Create a chooser for sharing the specified text.
     *
     * @param inActivityContext  the context that the user will be sharing text from.
     * @param inShareTitle       the subject of the shared text.
     * @param inShareBody        the text to be shared.
     */
    public static void sendText(Context inActivityContext, String inShareTitle, String inShareBody)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, inShareTitle);
        intent.putExtra(Intent.EXTRA_TEXT, inShareBody);
        // The chooser asks the user to pick the target app each time instead of using a saved
        // default.
        inActivityContext.startActivity(Intent.createChooser(intent, "Share Using"));
    }

    /**
     * Create a chooser for sending the specified file as an binary attachement.
     *
     * @param inActivityContext  the context that the user will be sending the file from.
     * @param inFile             the file to be sent.
     * @param inShareTitle       the subject of the message.
     * @param inShareBody        the text to be shared.
     */
    public static void sendFileAsAttachment(Context inActivityContext,
                                            File inFile,
                                            String inShareTitle,
                                            String inShareBody)
    {
        Uri uri = WDTPlatformUtils.uriForFile(inActivityContext, inFile);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, inShareTitle);
        intent.putExtra(Intent.EXTRA_EMAIL, (String[]) null);
        intent.setType("text/plain");
        if (inShareBody != null) {
            intent.putExtra(Intent.EXTRA_TEXT, inShareBody);
        }
        // Grants the receiving app read access to the uri, which it needs to open the attachment.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        inActivityContext.startActivity(Intent.createChooser(intent, "Send File"));
    }

    /**
     * Opens the specified url in a browser.
     *
     * @param inActivityContext  the context that the url is opened from.
     * @param inUrl              the url to be opened.
     */
    public static void openUrlInBrowser(Context inActivityContext, String inUrl)
    {
        // Null or empty urls are ignored. Uri.parse does not validate, so a malformed url reaches
        // startActivity as it is.
        if (!WDTStringUtils.isEmpty(inUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(inUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            inActivityContext.startActivity(intent);
        }
    }

    /**
     * Launches a Google Play activity with the specified <code>inPackageName</code>
     * on the product page.
     *
     * @param inActivityContext   Context that is viewing the page.
     * @param inPackageName       Package name.
     */
    public static void openProductPageInGooglePlay(Context inActivityContext, String inPackageName)
    {
        if (!WDTStringUtils.isEmpty(inPackageName)) {
            // With package com.example.app, this yields the details page URL ending in
            // ?id=com.example.app. It is opened by whatever app handles that https link.
            String packageURL = String.format("https://play.google.com/store/apps/details?id=%s", inPackageName);
            inActivityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageURL)));
        }
    }

    /**
     * Launches an activity that lets the user select an image and returns
     * the selection to the calling activity via a call to
     * {@link android.app.Activity#onActivityResult}
     *
     * @param inActivity        the caller wanting the photo.
     * @param inRequestCode     code that will provided to the caller when the photo is chosen
     */
    public static void selectPhoto(Activity inActivity, int inRequestCode)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The chosen image comes back as the data uri of the result intent.
        inActivity.startActivityForResult(intent, inRequestCode);
    }

    /**
     * Launches an activity that lets the user capture an image and returns
     * the results to the calling activity via a call to
     * {@link android.app.Activity#onActivityResult}
     *
     * @param inActivity        the caller needing the photo.
     * @param inFragment        the caller wanting the photo.
     * @param inFragmentSupport the caller wanting the photo.
     * @param inRequestCode     code that will provided to the caller when the photo is captured
     *
     * @return  the Uri for the captured image (note, the image isn't available until the activy has returned)
     */
    public static Uri capturePhoto(Activity inActivity,
                                   Fragment inFragment,
                                   android.support.v4.app.Fragment inFragmentSupport,
                                   int inRequestCode)
    {
        // The uri is built from the app context, so a fragment caller may pass no activity.
        Uri uri = mediaFileUri(WDTResourceUtils.appContext(), MEDIA_TYPE_IMAGE);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera writes the full image to this uri and the result
        // intent may carry no data. Callers keep the returned uri to find the image.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The first non-null caller wins: framework Fragment, then support Fragment, then
        // Activity. onActivityResult is delivered to whichever one started it. If all three are
        // null, nothing is launched.
        if (inFragment != null) {
            inFragment.startActivityForResult(intent, inRequestCode);
        } else if (inFragmentSupport != null) {
            inFragmentSupport.startActivityForResult(intent, inRequestCode);
        } else if (inActivity != null) {
            inActivity.startActivityForResult(intent, inRequestCode);
        }
        return uri;
    }

    /**
     * Launches an activity that lets the user capture a video and returns
     * the resuls to the calling activity via a call to
     * {@link android.app.Activity#onActivityResult}
     *
     * @param inActivity        the caller needing the video capture.
     * @param inFragment        the caller wanting the video.
     * @param inFragmentSupport the caller wanting the video.
     * @param inRequestCode     code that will provided to the caller when the video is captured
     *
     * @return  the Uri for the captured video (note, the video isn't available until the activy has returned)
     */
    public static Uri captureVideo(Activity inActivity,
                                   Fragment inFragment,
                                   android.support.v4.app.Fragment inFragmentSupport,
                                   int inRequestCode)
    {
        // The uri is built from the app context here too, whichever caller starts the capture.
        Uri uri = mediaFileUri(WDTResourceUtils.appContext(), MEDIA_TYPE_VIDEO);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // 1 requests high quality and 0 would request low quality.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // Same precedence as capturePhoto: framework Fragment, then support Fragment, then
        // Activity.
        if (inFragment != null) {
            inFragment.startActivityForResult(intent, inRequestCode);
        } else if (inFragmentSupport != null) {
            inFragmentSupport.startActivityForResult(intent, inRequestCode);
        } else if (inActivity != null) {
            inActivity.startActivityForResult(intent, inRequestCode);
        }
        return uri;
    }

    /**
     * Creates a platform specific {@link Uri} for a new media file of the specified
     * <code>inMediaType</code>.
     *
     * @param inContext      the calling contexts
     * @param inMediaType    the type of media that is expected for the new file
     *
     * @return a new uri for the specified <code>inMediaType</code>
     */
    private static Uri mediaFileUri(Context inContext, int inMediaType)
    {
        return WDTPlatformUtils.uriForFile(inContext, createMediaFile(inMediaType));
    }

    /**
     * Creates a {@link File} with the specified <code>inMediaType</code>.
     *
     * @param inMediaType    type of file that will be created.
     * @return  the File for the media, or null if it can't be created.
     */
    private static File createMediaFile(int inMediaType)
    {
        File mediaFile = null;
        // The result stays null when external storage is not writable, the directory cannot be
        // created, or inMediaType is neither MEDIA_TYPE_IMAGE nor MEDIA_TYPE_VIDEO.
        if (WDTDeviceUtils.isExternalStorageWritable()) {
            //
            // Create the directory name and make sure it exists...
            //
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "WDT");
            // mkdirs returns false when the directory already exists, so the exists check comes
            // first. Without it, an existing directory would yield no file.
            if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {

                //
                // Create a timestamp based filename
                //
                Calendar calendar = Calendar.getInstance();
                // Names are unique only to the second, so two captures of the same type within one
                // second get the same path.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String timeStamp = simpleDateFormat.format(calendar.getTime());

                if (inMediaType == MEDIA_TYPE_IMAGE) {
                    // The pattern gives eight date digits, an underscore and six 24-hour time
                    // digits, so a photo is named IMG_ followed by those fields and .jpg.
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
                } else if (inMediaType == MEDIA_TYPE_VIDEO) {
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
                }
            }
        }

        return mediaFile;
    }
}
