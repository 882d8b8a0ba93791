package com.valteno.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * <p>
 * Contains utility methods involving bitmaps and drawables.<br>
 *
 * </p>
 */
public final class WDTBitmapUtils {

    /**
     * @return A new mutable ARGB_8888 bitmap, or `null` if it could not be created.
     */
    public static Bitmap createBitmap(int inWidth, int inHeight) {
        return createBitmap(inWidth, inHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * @return A new mutable bitmap, or `null` if the size is empty or memory ran out.
     */
    public static Bitmap createBitmap(int inWidth, int inHeight, Bitmap.Config inConfig) {

        Bitmap aBitmap = null;

        if (inWidth > 0 && inHeight > 0) {
            try {
                aBitmap = Bitmap.createBitmap(inWidth, inHeight, inConfig);
            }
            catch (OutOfMemoryError aError) {
                WDTDebugUtils.logError("Bitmap of " + inWidth + "x" + inHeight + " could not be created");
            }
        }

        return aBitmap;
    }

    /**
     * @return The rectangle covering the whole bitmap.
     */
    public static Rect getBounds(Bitmap inBitmap) {
        return new Rect(0, 0, inBitmap.getWidth(), inBitmap.getHeight());
    }

    /**
     * @return The centred part of `inSourceRect` with the aspect ratio of `inWidth` x `inHeight`,
     * the region that fills that size without distortion.
     */
    public static Rect aspectFillRect(Rect inSourceRect, int inWidth, int inHeight) {

        int aWidth = inSourceRect.width();
        int aHeight = inSourceRect.height();

        if ((long) aWidth * inHeight > (long) aHeight * inWidth) {
            aWidth = (int) ((long) aHeight * inWidth / inHeight);
        }
        else {
            aHeight = (int) ((long) aWidth * inHeight / inWidth);
        }

        int aLeft = inSourceRect.left + (inSourceRect.width() - aWidth) / 2;
        int aTop = inSourceRect.top + (inSourceRect.height() - aHeight) / 2;

        return new Rect(aLeft, aTop, aLeft + aWidth, aTop + aHeight);
    }

    /**
     * Draws the resource (bitmap or any other drawable) into a new bitmap of the given size, or of
     * its own size when a size is 0.
     *
     * @return The bitmap, or `null` if the resource could not be drawn.
     */
    public static Bitmap decodeResourceById(int inResId, int inWidth, int inHeight) {

        Drawable aDrawable = WDTResourceUtils.getDrawableById(inResId);

        if (aDrawable == null) {
            return null;
        }

        int aWidth = inWidth > 0 ? inWidth : aDrawable.getIntrinsicWidth();
        int aHeight = inHeight > 0 ? inHeight : aDrawable.getIntrinsicHeight();
        Bitmap aBitmap = createBitmap(aWidth, aHeight);

        if (aBitmap != null) {
            aDrawable.setBounds(0, 0, aWidth, aHeight);
            aDrawable.draw(new Canvas(aBitmap));
        }

        return aBitmap;
    }

    /**
     * Decodes the image at the uri, subsampled by powers of two while it stays at least
     * `inWidth` x `inHeight`.
     *
     * @return The bitmap, or `null` if the uri could not be read or decoded.
     */
    public static Bitmap decodeUri(Uri inUri, int inWidth, int inHeight) {

        byte[] aData = inUri != null ? WDTFileUtils.readUri(inUri) : null;

        if (aData == null) {
            return null;
        }

        BitmapFactory.Options aOptions = new BitmapFactory.Options();
        aOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(aData, 0, aData.length, aOptions);

        int aSampleSize = 1;
        while (inWidth > 0 && inHeight > 0
                && aOptions.outWidth / (aSampleSize * 2) >= inWidth
                && aOptions.outHeight / (aSampleSize * 2) >= inHeight) {
            aSampleSize *= 2;
        }

        aOptions.inJustDecodeBounds = false;
        aOptions.inSampleSize = aSampleSize;

        return BitmapFactory.decodeByteArray(aData, 0, aData.length, aOptions);
    }

    /**
     * @return The bitmap compressed in the given format.
     */
    public static byte[] compressBitmap(Bitmap inBitmap, Bitmap.CompressFormat inFormat, int inQuality) {

        ByteArrayOutputStream aStream = new ByteArrayOutputStream();
        inBitmap.compress(inFormat, inQuality, aStream);

        return aStream.toByteArray();
    }

    /**
     * Draws the view into a new mutable bitmap of its size; the caller owns (and may recycle) it.
     *
     * @return The bitmap, or `null` if there is no view or it has not been laid out.
     */
    public static Bitmap getDrawingCache(View inView) {

        Bitmap aBitmap = inView != null ? createBitmap(inView.getWidth(), inView.getHeight()) : null;

        if (aBitmap != null) {
            inView.draw(new Canvas(aBitmap));
        }

        return aBitmap;
    }

    /**
     * Draws a visible view into the canvas at its place on screen, relative to the screen position
     * `inOriginLocation` of the canvas.
     */
    public static void renderViewInCanvas(Canvas inCanvas, View inView, int[] inOriginLocation) {

        if (inView == null || inView.getVisibility() != View.VISIBLE) {
            return;
        }

        int[] aLocation = new int[2];
        inView.getLocationOnScreen(aLocation);

        inCanvas.save();
        inCanvas.translate(aLocation[0] - inOriginLocation[0], aLocation[1] - inOriginLocation[1]);
        inView.draw(inCanvas);
        inCanvas.restore();
    }

    /**
     * Shows the drawable resource in the image view, rotated by the given degrees.
     */
    public static void rotateImageViewBitmap(ImageView inImageView, int inResId, float inDegrees) {

        Bitmap aBitmap = decodeResourceById(inResId, 0, 0);

        if (aBitmap != null) {
            Matrix aMatrix = new Matrix();
            aMatrix.postRotate(inDegrees);
            inImageView.setImageBitmap(Bitmap.createBitmap(aBitmap, 0, 0, aBitmap.getWidth(), aBitmap.getHeight(), aMatrix, true));
        }
    }

    /**
     * Tints the drawable with the colour.
     *
     * @param inAlpha  the alpha (1-255) to give the drawable, or 0 to keep its own.
     */
    public static void tintDrawable(Drawable inDrawable, int inColor, int inAlpha) {

        if (inDrawable != null) {
            inDrawable.mutate().setColorFilter(inColor, PorterDuff.Mode.SRC_IN);
            if (inAlpha > 0) {
                inDrawable.setAlpha(inAlpha);
            }
        }
    }

    /**
     * Tints every compound drawable of the text view with the colour.
     */
    public static void tintTextViewCompoundDrawables(TextView inTextView, int inColor) {

        for (Drawable aDrawable : inTextView.getCompoundDrawables()) {
            tintDrawable(aDrawable, inColor, 0);
        }
    }

    /**
     * Writes the bitmap to a file (recycling the bitmap) and offers it to the share chooser.
     */
    public static void shareBitmap(Context inActivityContext, Bitmap inBitmap, String inShareTitle, String inShareBody) {

        File aFile = WDTFileUtils.writeBitmapToFile(inActivityContext, inBitmap);

        if (aFile != null) {
            WDTIntentUtils.sendFileAsAttachment(inActivityContext, aFile, inShareTitle, inShareBody);
        }
    }

    /**
     * Shares a screenshot as `shareBitmap` does.
     */
    public static void shareScreenshot(Context inActivityContext, Bitmap inScreenshot, String inShareTitle, String inShareBody) {
        shareBitmap(inActivityContext, inScreenshot, inShareTitle, inShareBody);
    }
}
