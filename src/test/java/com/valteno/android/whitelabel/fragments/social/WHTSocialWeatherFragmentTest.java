/*
 * Drives the social weather report flow end to end under Robolectric, against a stub server built
 * from local data files. openReport starts the main activity at a chosen latitude and waits for
 * current conditions. It then clicks the header's image button and builds the report activity from
 * the intent that click queued. The tests walk its condition grid, photo, caption and temperature
 * tabs, the profile screen and the postcard preview; the server is stopped after each test, and
 * one test edits the shared media config in place and puts the captions back in a finally block.
 */
package com.valteno.android.whitelabel.fragments.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.WHTScreens;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

/**
 * Native graphics make Bitmap drawing and JPEG or PNG compression produce real pixel data, which
 * the photo and postcard steps rely on; the two empty shadows below replace Robolectric's TabHost
 * handling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {WHTSocialWeatherFragmentTest.FrameworkTabHost.class, WHTSocialWeatherFragmentTest.FrameworkTabSpec.class})
public class WHTSocialWeatherFragmentTest {
    /**
     * Robolectric's own TabHost shadow finds the tab widget only in an activity's window and keeps
     * the tabs to itself; with this one the framework's TabHost runs as on a device.
     */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    // Empty like the host shadow, so TabSpec's own framework code runs and the tabs built on it
    // behave as on a device.
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    // Set at the start of each test and ended by stopServer after it.
    private StubServer server;
    // Bodies of the uploads the stub server records; only openReport fills it, so it stays null in
    // the two tests that don't call it.
    private List<String> uploads;

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    // Runs every task already queued on the paused main looper, so work posted by a click has
    // finished before the next assertion.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Depth-first search for the first view whose class is exactly ImageView; subclasses such as
    // ImageButton don't match, and null comes back when none is found.
    private static View imageIn(View inView) {
        if (inView.getClass() == ImageView.class) {
            return inView;
        }
        // The instanceof check in the condition ends the loop at once for a view that isn't a
        // group, so leaves are never cast.
        for (int i = 0; inView instanceof ViewGroup && i < ((ViewGroup) inView).getChildCount(); i++) {
            View found = imageIn(((ViewGroup) inView).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }


    /** Starts the app at the place and opens the report screen from the Location screen's button. */
    private WHTSocialWeatherActivity openReport(double inLatitude) throws Exception {
        // Longitude stays fixed at -97.52 and US units are set before launch, so every report
        // starts from the same settings apart from the latitude.
        server = WHTHost.serve(new File("stubs/data"));
        uploads = WHTHost.recordUploads(server);
        WDTPrefsHelper.setUnitSystem("us");
        WHTHost.device(inLatitude, -97.52);
        final WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();
        // Blocks until the current temperature text is filled, which means the conditions data
        // from the stub server has arrived; if it never does, the test fails here.
        assertTrue(WHTHost.waitFor(() -> ((TextView) main.findViewById(R.id.currentConditionTemp)).length() > 0));

        // The Location screen's report button.
        View reportButton = imageIn(main.getHeaderBar());
        // Under Robolectric the click does not start the activity; it only records the intent,
        // which is taken off the queue and used to build the report activity by hand.
        reportButton.performClick();
        Intent report = shadowOf(main).getNextStartedActivity();
        // setup runs create, start and resume, visible attaches the window, and idle then lets the
        // work posted during start-up finish.
        WHTSocialWeatherActivity activity = Robolectric.buildActivity(WHTSocialWeatherActivity.class, report).setup().visible().get();
        idle();
        return activity;
    }

    @Test
    public void reportsAConditionWithALibraryPhotoCaptionAndTemperatureThenSharesThePostcard() throws Exception {
        final WHTSocialWeatherActivity activity = openReport(31.47);

        // A condition from the grid moves on to the photo tab.
        GridView grid = (GridView) activity.findViewById(R.id.conditionsGrid);
        // Each cell is built through the adapter and must have a label and an image; the click
        // goes to the last cell built, so the tab label check expects the stub data's last
        // condition, Tornado.
        View cell = null;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            cell = grid.getAdapter().getView(i, null, grid);
            assertTrue(((TextView) cell.findViewById(R.id.cellLabel)).length() > 0);
            assertTrue(((ImageView) cell.findViewById(R.id.cellImage)).getDrawable() != null);
        }
        cell.performClick();
        idle();
        // The tab strip's label takes the chosen condition's name.
        assertEquals("Tornado", ((TextView) activity.findViewById(android.R.id.tabs).findViewById(R.id.tabLabel)).getText().toString());

        // A photo from the library, relayed by the host as the broadcast the tab waits for.
        activity.findViewById(R.id.chooseFromLibraryButton).performClick();
        // Only the picker intent is recorded; the test writes an 800 by 600 blue JPEG and hands
        // its file URI back as the result.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        // The chosen photo's URI is stored under this preference key.
        assertEquals(Uri.fromFile(photo).toString(), WDTPrefs.stringForKey("socialWeatherphotoUri"));

        // A caption from the config; then the temperature tab, with the submit button.
        ListView captions = (ListView) activity.findViewById(R.id.captionList);
        // Position 1 picks the second caption; the postcard later carries "Look at this sky!", the
        // caption at that position in the stub config.
        captions.performItemClick(captions.getAdapter().getView(1, null, captions), 1, 1);
        idle();
        TextView submit = (TextView) activity.findViewById(R.id.buttonSubmit);
        assertTrue(submit.isEnabled());
        String shown = ((TextView) activity.findViewById(R.id.temperatureValue)).getText().toString();
        // Drops the last character of the shown text and adds one for the step-up click: "72°"
        // gives 72, so 73 is expected in the upload.
        int temperature = Integer.parseInt(shown.substring(0, shown.length() - 1)) + 1;
        activity.findViewById(R.id.buttonStepUp).performClick();

        // Without a stored e-mail, Submit opens the profile.
        WDTPrefs.removeKey("emailAddress");
        WDTPrefs.synchronize();
        submit.performClick();
        assertEquals(WHTSocialWeatherProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        WDTPrefs.setStringForKey("sam@example.com", "emailAddress");
        WDTPrefs.synchronize();
        submit.performClick();
        // The preview starts only after work the click doesn't finish, so the test polls for an
        // intent; peek leaves it in the queue for getNextStartedActivity.
        assertTrue(WHTHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(WHTPostcardPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringExtra("postcard").contains("Look at this sky!"));

        // Exactly one upload: the first Submit, without an e-mail, sent nothing and opened the
        // profile instead.
        assertEquals(1, uploads.size());
        String upload = uploads.get(0);
        assertTrue(upload.startsWith("multipart/form-data"));
        assertTrue(upload.contains("sam@example.com"));
        assertTrue(upload.contains("Content-Type: image/jpeg"));
        assertTrue(upload.contains("\"conditionName\":\"Tornado\""));
        // The trailing comma pins the whole number, so 73 can't match a longer value such as 730.
        assertTrue(upload.contains("\"temperature\":" + temperature + ","));

        // A second report within five minutes is refused.
        assertFalse(submit.isEnabled());
        // The disabled button shows this string as its text.
        assertEquals(activity.getString(R.string.cjSubmissionDisabled), submit.getText().toString());

        // The preview draws the postcard from the photo and shares it as an image.
        WHTPostcardPreviewActivity postcard = Robolectric.buildActivity(WHTPostcardPreviewActivity.class, preview).setup().visible().get();
        idle();
        // The postcard image is a bitmap drawable made from the chosen photo.
        assertTrue(((ImageView) postcard.findViewById(R.id.postcard)).getDrawable() instanceof BitmapDrawable);
        postcard.findViewById(R.id.buttonSubmit).performClick();
        // The click starts a chooser; the send intent sits inside it under EXTRA_INTENT.
        Intent share = shadowOf(postcard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals("Look at this sky!", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void asASidebarScreenItsHeadersProfileOpensTheProfile() throws Exception {
        server = WHTHost.serve(WHTScreens.DATA);
        // Opens the fragment as a sidebar screen, so the header bar checked below is the main
        // activity's.
        WHTSocialWeatherFragment screen = WHTScreens.open(WHTSocialWeatherFragment.class);
        WHTMainActivity main = (WHTMainActivity) screen.getActivity();
        ViewGroup header = main.getHeaderBar();
        ArrayList<View> profile = new ArrayList<>();
        // Collects every view in the header whose text contains "Profile"; exactly one must be
        // there.
        header.findViewsWithText(profile, "Profile", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, profile.size());
        profile.get(0).performClick();
        // The profile is opened for a result, so the intent is taken from the for-result queue.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WHTSocialWeatherProfileActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void theProfileSavesTheEmailAndNameReturnsThemAndShowsTheTerms() throws Exception {
        WHTSocialWeatherActivity report = openReport(30.47);
        // The shadow clicks the menu item without a visible menu, running the activity's item
        // handling.
        shadowOf(report).clickMenuItem(R.id.actionProfile);
        Intent open = shadowOf(report).getNextStartedActivityForResult().intent;

        WHTSocialWeatherProfileActivity profile = Robolectric.buildActivity(WHTSocialWeatherProfileActivity.class, open).setup().visible().get();
        ((TextView) profile.findViewById(R.id.emailAddressField)).setText("sam@example.com");
        ((TextView) profile.findViewById(R.id.nameField)).setText("Sam");
        // Done saves the fields and finishes the activity.
        shadowOf(profile).clickMenuItem(R.id.actionDone);
        assertTrue(profile.isFinishing());

        // Opened again, the stored profile is complete: Submit returns it.
        profile = Robolectric.buildActivity(WHTSocialWeatherProfileActivity.class, open).setup().visible().get();
        // Nothing is typed into this second instance, so what Submit returns below can only come
        // from the stored profile.
        profile.findViewById(R.id.buttonTerms).performClick();
        idle();
        // The dialog is found by its tag once the idle above has run the fragment transaction.
        WHTTermsConditionsDialog terms = (WHTTermsConditionsDialog) profile.getSupportFragmentManager().findFragmentByTag(WHTTermsConditionsDialog.TAG);
        assertTrue(((TextView) terms.getView().findViewById(R.id.textView)).getText().toString().startsWith("Terms of Use"));

        shadowOf(profile).clickMenuItem(R.id.actionSubmit);
        // Submit sets RESULT_OK with the e-mail and name as extras.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("sam@example.com", shadowOf(profile).getResultIntent().getStringExtra("emailAddress"));
        assertEquals("Sam", shadowOf(profile).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void withoutCaptionsInItsConfigThePhotoStepOffersOnlyNoCaption() throws Exception {
        server = WHTHost.serve(WHTScreens.DATA);
        Map<String, Object> postcard = null;
        // Walks every item of every interface section and keeps the postcard map of the last item
        // whose class is SocialWeather.
        for (Object section : WHTMediaConfigManager.getInstance().getInterfaceSections()) {
            for (Object item : (List<Object>) ((Map<String, Object>) section).get("items")) {
                if ("SocialWeather".equals(((Map<String, Object>) item).get("class"))) {
                    postcard = (Map<String, Object>) ((Map<String, Object>) item).get("postcard");
                }
            }
        }
        // The map is the config manager's own, so removing the captions changes what the screen
        // reads; finally puts them back so later tests see the full config.
        Object captions = postcard.remove("captions");
        try {
            WHTSocialWeatherFragment screen = WHTScreens.open(WHTSocialWeatherFragment.class);
            GridView grid = (GridView) screen.getView().findViewById(R.id.conditionsGrid);
            // Clicking the first condition moves to the photo step, where the caption list is
            // built.
            grid.getAdapter().getView(0, null, grid).performClick();
            idle();
            ListView list = (ListView) screen.getView().findViewById(R.id.captionList);
            // With no captions configured, the list holds one entry, the no-caption string.
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(screen.getString(R.string.postcardNoCaption), list.getAdapter().getItem(0));

            // Choosing it moves on to the temperature step.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            idle();
            // Tab indexes start at zero, so 2 is the third tab.
            assertEquals(2, ((TabHost) screen.getView().findViewById(android.R.id.tabhost)).getCurrentTab());
        } finally {
            postcard.put("captions", captions);
        }
    }

}
