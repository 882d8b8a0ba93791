/*
 * Checks the photo upload flow of the media section. The header button's dialog leads to a library
 * chooser, and a small PNG comes back as the result. An upload without a title is refused; one
 * with title and e-mail is sent as multipart with the PNG content type, and then the capture
 * fragment is removed. The server, activity and helper methods come from WHTMediaTestBase.
 */
package com.valteno.android.whitelabel.fragments.uploadimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTHost;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;
import com.valteno.android.whitelabel.fragments.media.subfragments.WHTCellJournalistFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WHTMediaCaptureFragmentTest extends WHTMediaTestBase {

    @Test
    public void picksAPhotoFromTheLibraryAndUploadsItWithTitleAndEmail() throws Exception {
        // Recording starts before any click, so the upload cannot be missed.
        final List<String> uploads = WHTHost.recordUploads(server);
        WHTCellJournalistFragment photos = section(openMedia("Photos"));
        final GridView grid = (GridView) photos.getView().findViewById(R.id.cjGridView);
        // The grid's adapter is set only after the section loads, so the test polls for it before
        // using the header.
        waitFor(() -> grid.getAdapter() != null);
        headerButton().performClick();
        idle();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // After the click the capture fragment is on top.
        WHTMediaCaptureFragment capture = (WHTMediaCaptureFragment) topFragment();

        // The library answers with a picture.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File photo = File.createTempFile("upload", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 PNG; PNG is lossless, so the quality value of 100 has no effect.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();

        // Without a title the upload is refused.
        ((EditText) capture.getView().findViewById(R.id.imageUserEmail)).setText("sam@example.com");
        capture.getView().findViewById(R.id.uploadButton).performClick();
        // Only the e-mail is set here, so the title check fails, the toast shows and nothing is
        // sent.
        assertEquals("Title or Email not entered", ShadowToast.getTextOfLatestToast());
        assertTrue(uploads.isEmpty());

        ((EditText) capture.getView().findViewById(R.id.imageTitle)).setText("Hail");
        capture.getView().findViewById(R.id.uploadButton).performClick();
        // The fragment leaves once the upload ends, so the test waits until it is being removed or
        // already gone.
        waitFor(() -> capture.isRemoving() || !capture.isAdded());
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).contains("Hail"));
        assertTrue(uploads.get(0).contains("sam@example.com"));
        assertTrue(uploads.get(0).contains("Content-Type: image/png"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Upload successful"));
        assertFalse(capture.isAdded());
    }
}
