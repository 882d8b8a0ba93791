/*
 * Drives the postcard screen of the main activity against a StubServer serving stubs/data. start
 * launches the app at a fix and waits for a current temperature, and openPostcard then picks the
 * screen from the sidebar. Photos come in as activity results fed to the main activity. They are
 * checked through the URI stored under KEY_POSTCARD_PHOTO_URI and through the centre pixel of the
 * background bitmap. The tests cover a gallery photo with caption and share, a camera photo
 * written through the app's file provider, and a gallery photo on postcard style 2.
 */
package com.valteno.android.whitelabel.fragments.createPostcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.application.gui.listAdapters.WDTSectionedListAdapter;
import com.valteno.android.core.prefs.WDTPrefs;
import com.valteno.android.core.prefs.WDTPrefsHelper;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.interfaces.sidebar.WHTSidebarListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WHTCreatePostcardFragmentTest {
    /**
     * start sets this field, and stopServer ends that server after each test.
     */
    private StubServer server;

    @After
    public void stopServer() {
        WHTHost.stop(server);
    }

    @Test
    public void makesAPostcardOfTheCurrentConditionsWithALibraryPhotoAndCaptionAndSharesIt() throws Exception {
        final WHTMainActivity main = start();
        WHTCreatePostcardFragment postcard = openPostcard(main);
        ImageView background = (ImageView) postcard.getView().findViewById(R.id.postcardBackground);
        // The background already holds a bitmap before any photo is chosen.
        assertTrue(background.getDrawable() instanceof BitmapDrawable);

        // A photo from the library, relayed by the main activity as the broadcast the screen waits for.
        postcard.getView().findViewById(R.id.photoFromGallery).performClick();
        // getNextStartedActivity consumes the pick intent. The same intent is handed back with the
        // result so that it matches the request.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("postcard", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 400 by 300 bitmap saved as JPEG at quality 90 gives the screen a real image file
            // to decode.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries a file URI as its data, which the screen stores as the postcard
        // photo.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        // The stored value is the exact string of the URI given in the result.
        assertEquals(Uri.fromFile(photo).toString(), WDTPrefs.stringForKey(WHTCreatePostcardFragment.KEY_POSTCARD_PHOTO_URI));

        // Then a caption from the config, and Share.
        ListView captions = (ListView) postcard.getView().findViewById(R.id.captionList);
        // performItemClick takes the row view, position 2 and id 2, which selects the third
        // caption. That caption's text is expected below as the share subject, "What a day".
        captions.performItemClick(captions.getAdapter().getView(2, null, captions), 2, 2);
        postcard.getView().findViewById(R.id.buttonShare).performClick();
        // Share starts a chooser, and the send intent is read from the chooser's EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("What a day", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text joins "Made with ", the app name, ": " and a store link built from the package
        // id.
        assertEquals("Made with " + WDTPlatformUtils.getAppName() + ": https://play.google.com/store/apps/details?id=com.valteno.android.whitelabel",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // A non-null stream means the postcard image is attached to the send intent.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void takesThePostcardPhotoWithTheCameraIntoTheAppsFileProvider() throws Exception {
        // The device has its storage mounted, as the app finds at its start, its public folders in it as
        // on a device (Robolectric puts them elsewhere).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Pointing the public directory at the external storage directory puts the public folders
        // inside the mounted storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Application app = RuntimeEnvironment.getApplication();
        // The device utilities are initialised with this window manager before start, as the app
        // would have them at launch.
        WDTDeviceUtils.initialize(app, (WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        final WHTMainActivity main = start();
        WHTCreatePostcardFragment postcard = openPostcard(main);

        postcard.getView().findViewById(R.id.photoFromCamera).performClick();
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://" + main.getPackageName() + ".provider", output.getScheme() + "://" + output.getAuthority());

        // The camera writes a green photo to that output and answers with no data.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            // A solid green fill lets the centre-pixel check tell the camera photo apart from the
            // earlier background.
            photo.eraseColor(Color.GREEN);
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The null data matches the case being tested: the screen has to fall back to the output
        // URI it handed the camera.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(output.toString(), WDTPrefs.stringForKey(WHTCreatePostcardFragment.KEY_POSTCARD_PHOTO_URI));
        Bitmap card = ((BitmapDrawable) ((ImageView) postcard.getView().findViewById(R.id.postcardBackground)).getDrawable()).getBitmap();
        // The centre pixel is sampled at half the width and half the height. A card of 400 by 300
        // would be read at 200, 150.
        assertEquals(Color.GREEN, card.getPixel(card.getWidth() / 2, card.getHeight() / 2));
    }

    @Test
    public void drawsTheLibraryPhotoOnAStyleBPostcard() throws Exception {
        // put returns the earlier style, which the finally block restores, or it removes the key
        // when there was none, even after a failed assert.
        Object style = WHTHost.config().put("postcardStyle", 2);
        try {
            final WHTMainActivity main = start();
            WHTCreatePostcardFragment postcard = openPostcard(main);
            postcard.getView().findViewById(R.id.photoFromGallery).performClick();
            Intent pick = shadowOf(main).getNextStartedActivity();
            File photo = File.createTempFile("postcard", ".png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // Blue, unlike the JPEG gallery photo of the first test, gives a colour that
                // survives PNG exactly and can be checked at the centre of the style 2 card.
                Bitmap blue = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
                blue.eraseColor(Color.BLUE);
                blue.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap card = ((BitmapDrawable) ((ImageView) postcard.getView().findViewById(R.id.postcardBackground)).getDrawable()).getBitmap();
            assertEquals(Color.BLUE, card.getPixel(card.getWidth() / 2, card.getHeight() / 2));
        } finally {
            if (style == null) {
                WHTHost.config().remove("postcardStyle");
            } else {
                WHTHost.config().put("postcardStyle", style);
            }
        }
    }

    private WHTMainActivity start() throws Exception {
        // The server goes into the field so that stopServer can end it after the test.
        server = WHTHost.serve(new File("stubs/data"));
        // US units are set before launch, so the app starts with them.
        WDTPrefsHelper.setUnitSystem("us");
        WHTHost.device(29.47, -97.52);
        final WHTMainActivity main = WHTHost.handOver(WHTHost.launch()).get();
        // Waiting until the current-conditions temperature text is non-empty shows that the
        // weather data has loaded before the screen is opened.
        assertTrue(WHTHost.waitFor(() -> ((TextView) main.findViewById(R.id.currentConditionTemp)).length() > 0));
        return main;
    }

    /** The sidebar's Postcards item. */
    private static WHTCreatePostcardFragment openPostcard(WHTMainActivity main) {
        // Child 1 of the drawer layout is the sidebar list.
        WHTSidebarListView sidebar = (WHTSidebarListView) ((ViewGroup) main.findViewById(R.id.drawer_layout)).getChildAt(1);
        WDTSectionedListAdapter rows = (WDTSectionedListAdapter) sidebar.getAdapter();
        WHTCreatePostcardFragment postcard = null;
        // The loop stops at the first row whose record holds a postcard fragment. It returns null
        // if no row does.
        for (int i = 0; postcard == null && i < rows.getCount(); i++) {
            Object record = rows.getCustomData(i);
            if (record != null && ((WHTSidebarListView.WHTSidebarRecord) record).getFragment() instanceof WHTCreatePostcardFragment) {
                rows.getView(i, null, sidebar).performClick();
                // The fragment is taken from the row's record, so it is the same instance the
                // click shows.
                postcard = (WHTCreatePostcardFragment) ((WHTSidebarListView.WHTSidebarRecord) record).getFragment();
            }
        }
        // The idle runs the fragment transaction that the click queued, so the fragment's view
        // exists when callers read it.
        shadowOf(Looper.getMainLooper()).idle();
        return postcard;
    }
}
