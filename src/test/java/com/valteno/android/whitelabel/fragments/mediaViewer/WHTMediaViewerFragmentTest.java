/*
 * Robolectric test for the photo viewer's gestures, opened on the first of three grid items. The
 * helper touch builds a raw MotionEvent with one or two pointers and dispatches it to the image,
 * and fling pairs a down and an up 150 ms apart at different x. The test checks that flings page
 * forward and backward with wraparound and that the third item shows a play button. It also checks
 * that a short tap hides the caption and that a two-finger spread changes the image matrix.
 */
package com.valteno.android.whitelabel.fragments.mediaViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WHTMediaViewerFragmentTest extends WHTMediaTestBase {

    @Test
    public void pagesThroughTheFeedAndZoomsAndTogglesTheCaption() throws Exception {
        View photos = section(openMedia("Photos")).getView();
        final GridView grid = (GridView) photos.findViewById(R.id.cjGridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        View viewer = topFragment().getView();
        final ImageView image = (ImageView) viewer.findViewById(R.id.imageView);
        TextView caption = (TextView) viewer.findViewById(R.id.title);
        assertTrue(caption.getText().toString().endsWith("1 of 3"));

        // Flings page on, and wrap around at both ends.
        fling(image, 300, 20);
        // A leftward swipe from x 300 to 20 moves forward from item 1 to item 2, and the caption
        // starts with that item's title.
        assertTrue(caption.getText().toString().startsWith("Rainbow") && caption.getText().toString().endsWith("2 of 3"));
        // Two rightward swipes step back from 2 to 1, then wrap from 1 to 3.
        fling(image, 20, 300);
        fling(image, 20, 300);
        assertTrue(caption.getText().toString().endsWith("3 of 3"));
        // The third item is a video, so its page shows the play button.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.playButton).getVisibility());

        // A tap hides the caption.
        touch(image, MotionEvent.ACTION_DOWN, 100, 0, 0);
        // A down and an up at the same x, 60 ms apart, read as a tap rather than a fling, so the
        // caption goes invisible.
        touch(image, MotionEvent.ACTION_UP, 100, 60, 0);
        assertEquals(View.INVISIBLE, caption.getVisibility());

        // Two fingers spreading apart zoom the photo in.
        fling(image, 300, 20);
        // The zoom can only change the matrix once the new page has a drawable, so the test waits
        // for it.
        waitFor(() -> image.getDrawable() != null);
        // A copy is taken because getImageMatrix can return the view's own matrix object, which
        // the zoom would change in place.
        Matrix before = new Matrix(image.getImageMatrix());
        touch(image, MotionEvent.ACTION_DOWN, 100, 0, 0);
        // A second pointer lands at x 200 while the first holds at x 100, so the fingers are 100
        // pixels apart.
        touch(image, MotionEvent.ACTION_POINTER_DOWN, 100, 0, 200);
        // After 60 ms the second pointer moves to x 300, so the spread doubles from 100 to 200
        // pixels.
        touch(image, MotionEvent.ACTION_MOVE, 100, 60, 300);
        assertNotEquals(before, image.getImageMatrix());
    }

    private static void fling(View inView, float inFromX, float inToX) throws Exception {
        // Down at the start x, then 150 ms later up at the end x, both at y 100; the flings above
        // cover 280 pixels in that time.
        touch(inView, MotionEvent.ACTION_DOWN, inFromX, 0, 0);
        touch(inView, MotionEvent.ACTION_UP, inToX, 150, 0);
    }

    /** After waiting, sends a touch at (x, 100), with a second finger at (x2, 100) when x2 is set. */
    private static void touch(View inView, int inAction, float inX, long inWaitMs, float inX2) throws Exception {
        // A real sleep spaces the events in uptime, so the gesture detectors see real elapsed time
        // between down and up.
        Thread.sleep(inWaitMs);
        long now = SystemClock.uptimeMillis();
        MotionEvent event;
        // An x2 of 0 means a single pointer, so a second finger can never be placed at x 0.
        if (inX2 == 0) {
            event = MotionEvent.obtain(now, now, inAction, inX, 100, 0);
        } else {
            MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
            // The pointers get ids 0 and 1; the first keeps the default id of 0.
            properties[1].id = 1;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = inX;
            coords[0].y = coords[1].y = 100;
            coords[1].x = inX2;
            // The action carries pointer index 1 in its index bits, naming the second finger as
            // the one that changes; the event has 2 pointers and x and y precision of 1, with meta
            // state, buttons, device, edge flags, source and flags all 0.
            event = MotionEvent.obtain(now, now, inAction | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        }
        inView.dispatchTouchEvent(event);
    }
}
