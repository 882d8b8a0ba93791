/*
 * Lets the user pan and pinch-zoom an ImageView by rewriting its image matrix, and turns short
 * taps and fast horizontal swipes into callbacks on a WDTImageTouchListener. The constructor
 * registers the object as the view's touch listener. onTouch then drives a small state machine: a
 * first touch saves the matrix and start point, a second pointer switches to zoom, moves apply a
 * drag or zoom worked out from the saved matrix, and lifting the finger sorts the gesture by time
 * and distance. applyDrag and applyZoom both start from savedMatrix, store accepted results in
 * currentMatrix and reject steps that break their screen bounds.
 */
package com.valteno.android.whitelabel.fragments.mediaViewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valteno.android.utils.WDTDebugUtils;

import java.util.Date;

public class WHTImageZoomAndPanGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    //  Touch listener for swipe gestures
    public static interface WDTImageTouchListener {
        public void onFlingRightToLeft();
        public void onFlingLeftToRight();
        public void onSingleTap();
    }

    /**
     * Called on ACTION_UP with no null check, so it must be non-null.
     */
    private WDTImageTouchListener touchListener;

    //  ImageView to apply gestures
    private ImageView imageView;
    //  Used to calculate screen size
    private DisplayMetrics displayMetrics;

    //  Track last state
    enum DragState {NONE, DRAG, ZOOM};
    /**
     * DRAG after the first finger goes down, ZOOM once a second finger lands far enough away, and
     * NONE after any finger lifts. Moves do nothing in NONE.
     */
    private DragState dragState = DragState.NONE;

    //  Track last zoom
    enum ZoomDirection {NONE, IN, OUT};

    //  Touch times for determining tap, fling and drag events
    private static int tapMinTime = 30;
    private static int tapMaxTime = 200;
    private static int flingMinTime = 100;
    private static int dragMinTime = 50;

    //  Data for managing drag
    private Matrix savedMatrix;
    private PointF downPoint;
    private PointF midPoint;
    private long downTime;

    //  Data for managing zoom
    private Matrix currentMatrix;
    /**
     * Pixel distance between the two fingers when the second one landed; the zoom scale is the
     * current spacing divided by this.
     */
    private double initialDistance;

    public WHTImageZoomAndPanGestureListener(ImageView inImageView, WDTImageTouchListener inTouchListener) {
        midPoint = new PointF();
        downPoint = new PointF();
        downTime = 0;

        savedMatrix = new Matrix();
        currentMatrix = new Matrix();

        imageView = inImageView;
        displayMetrics = new DisplayMetrics();
        loadDisplayMetrics();

        touchListener = inTouchListener;

        imageView.setOnTouchListener(this);
    }

    private void loadDisplayMetrics() {
        WindowManager manager = (WindowManager) imageView.getContext().getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(displayMetrics);
    }


    @Override
    public boolean onTouch(View view, MotionEvent inEvent) {
        ((ImageView) view).setScaleType(ImageView.ScaleType.MATRIX);

        switch (inEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //  Store touch time, touch point, and image matrix
                savedMatrix.set(imageView.getImageMatrix());
                downPoint.set(inEvent.getX(), inEvent.getY());
                downTime = (new Date()).getTime();

                dragState = DragState.DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                //  Two pointers down, we are now in zoom mode
                initialDistance = calculateSpacing(inEvent);

                // Fingers closer than 5 pixels are ignored, which keeps the later scale division
                // away from a near-zero distance; the state then stays DRAG.
                if (initialDistance > 5) {
                    // Zoom starts from the last accepted matrix, not from the matrix saved at
                    // ACTION_DOWN.
                    savedMatrix.set(currentMatrix);
                    updateMidPoint(inEvent);
                    dragState = DragState.ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //  What state are the touches in?
                long elapsedTime = getElapsedTime();
                // Moves in the first 50 ms after the first touch are ignored.
                if (elapsedTime > dragMinTime) {
                    //  Dragging
                    if (dragState == DragState.DRAG) {
                        //  Translation
                        float deltaX = inEvent.getX() - downPoint.x;
                        float deltaY = inEvent.getY() - downPoint.y;
                        applyDrag(deltaX, deltaY);
                    } else if (dragState == DragState.ZOOM) {
                        //  Zooming
                        double spacing = calculateSpacing(inEvent);
                        // For example, fingers 100 px apart at the start and 150 px now give a
                        // scale of 1.5.
                        double scale = spacing / initialDistance;

                        if (spacing > 5) {
                            applyZoom((float) scale);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                //  Tap or Fling?
                long elapsedTime2 = getElapsedTime();
                WDTDebugUtils.log("elapsedTime: " + elapsedTime2);

                // A tap needs exactly the same coordinates as the down point and a hold strictly
                // between 30 and 200 ms.
                if (downPoint.x == inEvent.getX() && downPoint.y == inEvent.getY()) {
                    //  Tap
                    if (elapsedTime2 > tapMinTime && elapsedTime2 < tapMaxTime) {
                        //  Single tap
                        WDTDebugUtils.log("onSingleTap");
                        touchListener.onSingleTap();
                    }

                } else if (elapsedTime2 > flingMinTime) {
                    //  Fling
                    float deltaX = inEvent.getX() - downPoint.x;
                    // Speed is in pixels per millisecond. A 300-px leftward move over 150 ms gives
                    // 2, above 1.5, and fires onFlingRightToLeft. The same move over 250 ms gives
                    // 1.2 and fires nothing.
                    if (Math.abs(deltaX / elapsedTime2) > 1.5f) {
                        if (deltaX < 0) {
                            //  Fling right to left
                            WDTDebugUtils.log("onFlingRightToLeft");
                            touchListener.onFlingRightToLeft();
                        } else {
                            //  Fling left to right
                            WDTDebugUtils.log("onFlingLeftToRight");
                            touchListener.onFlingLeftToRight();
                        }
                    }
                }
                dragState = DragState.NONE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the zoom, and moves are ignored until the next
                // ACTION_DOWN.
                dragState = DragState.NONE;
                break;
        }
        // Every event is consumed, so the view receives no other touch handling.
        return true;
    }

    private long getElapsedTime() {
        Date currentTime = new Date();
        return (currentTime.getTime() - downTime);
    }

    /**
     *  Update the midpoint between the two finger pointers.
     *
     *  @param inEvent motion event
     */
    private void updateMidPoint(MotionEvent inEvent) {
        // Only pointers 0 and 1 are used; any further fingers are ignored.
        float x = inEvent.getX(0) + inEvent.getX(1);
        float y = inEvent.getY(0) + inEvent.getY(1);
        midPoint.set(x / 2, y / 2);
    }

    /**
     *  Calculate the distance between two points.
     *
     *  @param inEvent motion event.
     *
     *  @return distance between the two points
     */
    private double calculateSpacing(MotionEvent inEvent) {
        float x = inEvent.getX(0) - inEvent.getX(1);
        float y = inEvent.getY(0) - inEvent.getY(1);

        return Math.sqrt(x * x + y * y);
    }

    /**
     *  Apply zoom to current matrix.
     *
     * @param inScale zoom amount
     */
    private void applyZoom(float inScale) {

        //  Apply scaling
        Matrix tempMatrix = new Matrix();
        tempMatrix.set(savedMatrix);
        // Scales about the midpoint stored when the second finger landed.
        tempMatrix.postScale(inScale, inScale, midPoint.x, midPoint.y);

        //  Check scaling direction
        ZoomDirection zoomDirection = ZoomDirection.NONE;
        if (inScale > 1) {
            zoomDirection = ZoomDirection.IN;
        } else if (inScale < 1) {
            zoomDirection = ZoomDirection.OUT;
        }

        // Entries 0 and 4 are the matrix's x and y scale, so multiplying them by the drawable's
        // intrinsic size gives the size at which it is drawn.
        float[] tempValues = new float[9];
        tempMatrix.getValues(tempValues);
        float tempZoomHeight = tempValues[4] * imageView.getDrawable().getIntrinsicHeight();
        float tempZoomWidth = tempValues[0] * imageView.getDrawable().getIntrinsicWidth();
        float screenHeight = displayMetrics.heightPixels;
        float screenWidth = displayMetrics.widthPixels;

        WDTDebugUtils.log("Zoom Image width: " + tempZoomWidth + "   screenWidth: " + screenWidth);

        // A zoom-out that would leave the image no larger than the screen in both dimensions is
        // dropped, and the view keeps its matrix. A scale of exactly 1 counts as NONE and is
        // always applied.
        if (zoomDirection == ZoomDirection.OUT && tempZoomWidth <= screenWidth && tempZoomHeight <= screenHeight) {
            tempMatrix.set(savedMatrix);
            imageView.setAdjustViewBounds(true);
        } else {
            currentMatrix = tempMatrix;
            imageView.setImageMatrix(currentMatrix);
        }

    }

    /**
     *  Apply drag to current matrix.
     *
     * @param inDeltaX horizontal drag distance
     * @param inDeltaY vertical drag distance
     */
    private void applyDrag(float inDeltaX, float inDeltaY) {

        boolean result = true;

        //  Calculate drag to screen
        Matrix tempMatrix = new Matrix();
        tempMatrix.set(savedMatrix);
        tempMatrix.postTranslate(inDeltaX, inDeltaY);
        float[] tempValues = new float[9];
        tempMatrix.getValues(tempValues);

        float tempDragHeight = tempValues[4] * imageView.getDrawable().getIntrinsicHeight();
        float tempDragWidth = tempValues[0] * imageView.getDrawable().getIntrinsicWidth();
        float screenHeight = displayMetrics.heightPixels;
        float screenWidth = displayMetrics.widthPixels;

        WDTDebugUtils.log("Drag Image width: " + tempDragWidth + "   screenWidth: " + screenWidth);

        // Entry 2 is the x translation. With the image shifted left, the hidden part plus 300 px
        // must stay below the image width; for example, width 1000 and translation -800 give 1100,
        // which is rejected. With it shifted right, its left edge must stay more than 300 px from
        // the screen's right edge.
        if (tempValues[2] < 0) {
            result = (-tempValues[2] + 300 < tempDragWidth) ? true : false;
        } else {
            result = (tempValues[2] + 300 < screenWidth) ? true : false;
        }

        if (result == true) {
            // Entry 5 is the y translation; the same rule applies vertically with an extra 50 px
            // margin.
            if (tempValues[5] < 0) {
                result = (-tempValues[5] + 300 < tempDragHeight - 50) ? true : false;
            } else {
                result = (tempValues[5] + 300 < screenHeight - 50) ? true : false;
            }
        }

        if (result) {
            currentMatrix = tempMatrix;
            imageView.setImageMatrix(currentMatrix);
        } else {
            // A rejected step leaves the view and currentMatrix unchanged.
            tempMatrix.set(savedMatrix);
        }
    }
}
