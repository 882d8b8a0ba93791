/*
 * Renders style-B postcards with the same two entry points as style A: drawing onto a supplied
 * photo bitmap, or building a new bitmap and decoding the photo from a URI. The target size is
 * stored in the shared width and height fields. A full-size frame image is drawn next, then the
 * conditions icon, temperature, location and date, then the bottom gradient, ad, caption and
 * station logo. The caption appears only when non-empty and is tilted about its own centre. The ad
 * step records its height, which the caption and logo read to stay above it.
 */
package com.valteno.android.whitelabel.fragments.createPostcard.postcards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.dates.WDTDateFormatter;
import com.valteno.android.utils.WDTBitmapUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;

/**
 * Postcard implemtation, stype B
 */
public class WHTPostcardB extends WHTPostcard {

    /**
     * Postcard Style B Constructor
     */
    public WHTPostcardB(Context inContext, WHTPostcardData inData) {
        super(inContext, inData);
    }

    /**
     * Implements WHTPostcard.createPostcard by drawing onto inPhoto.
     *
     * @param inPhoto                   Bitmap to use in postcard creation
     * @param inPixelWidth              Width of postcard to create
     * @param inPixelHeight             Height of posstcard to create
     * @param inStationLogoBitmap       Bitmap of station logo for branding
     * @param inBrandingBitmap          Bitmap of station ad for branding
     *
     * @return Bitmap base class type
     */
    @Override
    public Bitmap createPostcard(Bitmap inPhoto, int inPixelWidth, int inPixelHeight,
                                 Bitmap inStationLogoBitmap, Bitmap inBrandingBitmap) {

        mPostcardWidth = inPixelWidth;
        mPostcardHeight = inPixelHeight;

        final Bitmap    resultBitmap;
        // mContextRef is always set by the base constructor, so only a collected context leads to
        // the null result.
        final Context   context = mContextRef.get();

        if(context == null) {
            resultBitmap = null;

        } else {

            resultBitmap = inPhoto;
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // As in style A, inPhoto itself is drawn on and returned, so it must be mutable and
            // the caller's pixels change.
            final Canvas canvas = new Canvas(inPhoto);
            final Paint blackPaint = new Paint();

            blackPaint.setColor(Color.BLACK);
            blackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawRect(0, 0, mPostcardWidth, mPostcardHeight, blackPaint);

            drawOverlays(inflater, canvas);
            drawStationLogoAndBranding(inflater, canvas, inStationLogoBitmap, inBrandingBitmap);
            // The frame is drawn a second time here, after the branding, so in this overload it
            // also lies above the gradient, ad, caption and logo.
            drawFrame(canvas);
        }

        return resultBitmap;
    }

    /**
     * Implements WHTPostcard.createPostcard and produces a new Bitmap to be saved.
     *
     * @param inPhotoUriString          String URI of the image to use
     * @param inPixelWidth              Width of postcard to create
     * @param inPixelHeight             Height of posstcard to create
     * @param inStationLogoBitmap       Bitmap of station logo for branding
     * @param inBrandingBitmap          Bitmap of station ad for branding
     *
     * @return  Bitmap  base class type
     */
    @Override
    public Bitmap createPostcard(String inPhotoUriString, int inPixelWidth, int inPixelHeight,
                                 Bitmap inStationLogoBitmap, Bitmap inBrandingBitmap) {

        mPostcardWidth = inPixelWidth;
        mPostcardHeight = inPixelHeight;

        final Context   context = mContextRef.get();
        Bitmap          resultBitmap;

        if(context == null) {
            resultBitmap = null;

        } else {

            final LayoutInflater    inflater    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Paint             orangePaint = new Paint();

            // If the helper yields null, that null is returned and nothing is drawn.
            resultBitmap = WDTBitmapUtils.createBitmap(inPixelWidth, inPixelHeight);

            if (resultBitmap != null) {

                final Canvas canvas = new Canvas(resultBitmap);
                orangePaint.setColor(Color.RED);
                // Red stays visible wherever the photo does not cover the canvas, or everywhere if
                // the URI decodes to null.
                canvas.drawRect(0, 0, mPostcardWidth, mPostcardHeight, orangePaint);

                drawPhoto(inflater, canvas, inPhotoUriString);
                drawOverlays(inflater, canvas);
                // This overload draws no closing frame, so the frame from drawOverlays sits
                // beneath the branding elements.
                drawStationLogoAndBranding(inflater, canvas, inStationLogoBitmap, inBrandingBitmap);
            }
        }

        return resultBitmap;
    }

    /**
     * Draws a photo
     *
     * @param photoUriString String URI of photo to draw
     */
    private void drawPhoto(LayoutInflater inflater, Canvas canvas, String photoUriString) {

        final Uri    imageUri = Uri.parse(photoUriString);
        final Bitmap photo = WDTBitmapUtils.decodeUri(imageUri, mPostcardWidth, mPostcardHeight);

        if (photo != null) {

            final Rect   sourceRect   = WDTBitmapUtils.getBounds(photo);
            final Rect   destRect     = WDTBitmapUtils.aspectFillRect(sourceRect, mPostcardWidth, mPostcardHeight);
            final RectF  postcardRectF= new RectF(0, 0, mPostcardWidth, mPostcardHeight);

            // The rect from aspectFillRect is used as the source region and stretched over the
            // full postcard; the decoded photo is recycled afterwards because nothing else holds
            // it.
            canvas.drawBitmap(photo, destRect, postcardRectF, mBitmapPaint);

            photo.recycle();
        }
    }

    /**
     * Draws overlays ontop of photo
     */
    private void drawOverlays(LayoutInflater inflater, Canvas canvas) {

        // The frame is drawn first so the icon and text drawn next sit above it.
        drawFrame(canvas);
        drawConditionsIcon(inflater, canvas);
        drawTemperature(inflater, canvas);
        drawLocationName(inflater, canvas);
        drawDateTime(inflater, canvas);
    }

    /**
     * Draws overlay frame
     */
    private void drawFrame(Canvas canvas) {

        final int width  = mPostcardWidth,
                  height = mPostcardHeight;

        // The frame resource is decoded at the full postcard size and stretched to the canvas; a
        // null decode skips it.
        final Bitmap frame = WDTBitmapUtils.decodeResourceById(R.drawable.postcard_2_frame, width, height);

        if (frame != null) {

            final RectF destRect = new RectF(0, 0, width, height);
            canvas.drawBitmap(frame, WDTBitmapUtils.getBounds(frame), destRect, mBitmapPaint);
            frame.recycle();
        }
    }

    /**
     * Draws conditions icon
     */
    private void drawConditionsIcon(LayoutInflater inflater, Canvas canvas) {

        final ImageView view = (ImageView)inflater.inflate(R.layout.postcard_b_conditionsicon, null);
        final int resId = mPostcardData.getConditionIconResId();

        if (resId != 0) {

            // At 640x1024 the icon is 80x128 at (32, 30); a resource id of 0 draws nothing.
            final int   iconWidth  = (int)(mPostcardWidth * 0.125),
                        iconHeight = (int)(mPostcardHeight * 0.125),
                        xPos = (int)(mPostcardWidth * 0.05),
                        yPos = (int)(mPostcardHeight * 0.03);

            view.setImageResource(resId);

            layoutView(view, iconWidth, iconHeight);
            drawViewAt(view, xPos, yPos, canvas);
        }
    }

    /**
     * Draws temperature
     */
    private void drawTemperature(LayoutInflater inflater, Canvas canvas) {

        final TextView  view    = (TextView)inflater.inflate(R.layout.postcard_b_temperature, null);
        final String    text    = mPostcardData.getTemperature().toString().concat("\u00B0");

        view.setText(text);

        final Rect textBounds = new Rect();
        view.getPaint().getTextBounds(text, 0, text.length(), textBounds);

        // Unlike style A, the temperature touches the top edge (y = 0). Its box is the text width
        // plus 10 px, right-aligned 20 px from the edge and 18.75% of the height tall, e.g. text
        // 90 px wide on a 640 px card gives a 100 px box at x = 520.
        final int   tempWidth   = textBounds.width() + 10,
                    tempHeight  = (int)(mPostcardHeight * 0.1875),
                    xPos        = mPostcardWidth - tempWidth - 20,
                    yPos        = 0;

        layoutView(view, tempWidth, tempHeight);
        drawViewAt(view, xPos, yPos, canvas);
    }

    /**
     * Draws location name
     */
    private void drawLocationName(LayoutInflater inflater, Canvas canvas) {

        final TextView view = (TextView)inflater.inflate(R.layout.postcard_b_locationname, null);
        view.setText(mPostcardData.getLocationName());

        // Location sits near the top at 3% of the height (y = 30 at 1024) in a 6.5% tall box, and
        // the date goes below it at 10%; both use the column from 20% to 70% of the width.
        final int   locationWidth   = (int)(mPostcardWidth * 0.5),
                    locationHeight  = (int)(mPostcardHeight * 0.065),
                    xPos            = (int)(mPostcardWidth * 0.2),
                    yPos            = (int)(mPostcardHeight * 0.03);

        layoutView(view, locationWidth, locationHeight);
        drawViewAt(view, xPos, yPos, canvas);
    }


    /**
     * Draws date and time
     */
    private void drawDateTime(LayoutInflater inflater, Canvas canvas) {

        final TextView  view        = (TextView)inflater.inflate(R.layout.postcard_b_datetime, null);
        // The date is formatted from the current time at render, not from the postcard data.
        final String    dateString  = new WDTDateFormatter("LLLL d, yyyy h:mm a").stringFromDate(WDTDate.now());

        view.setText(dateString);

        final int   dateWidth   = (int)(mPostcardWidth * 0.5),
                    dateHeight  = (int)(mPostcardHeight * 0.04),
                    xPos        = (int)(mPostcardWidth * 0.2),
                    yPos        = (int)(mPostcardHeight * 0.1);

        layoutView(view, dateWidth, dateHeight);
        drawViewAt(view, xPos, yPos, canvas);
    }

    /**
     * Draws gradient, ad, caption and station logo
     */
    private void drawStationLogoAndBranding(LayoutInflater inflater, Canvas canvas, Bitmap stationLogoBitmap, Bitmap brandingBitmap) {

        // The ad must precede the caption and logo because it sets mAdHeight, which both use to
        // stay above it.
        drawGradient(canvas);
        drawAd(canvas, brandingBitmap);
        drawCaption(inflater, canvas);
        drawStationLogo(canvas, stationLogoBitmap);
    }

    /**
     * Draws gradient over photo
     */
    private void drawGradient(Canvas canvas) {

        // Same gradient resource and sizing as style A: about 27% of the height along the bottom,
        // e.g. y = 743 to 1024 on a 1024-high card.
        final int   gradientWidth   = mPostcardWidth,
                    gradientHeight  = (int)(mPostcardHeight / 3.64);

        final Bitmap gradientBitmap = WDTBitmapUtils.decodeResourceById(R.drawable.postcard_1_gradient, gradientWidth, gradientHeight);

        if(gradientBitmap != null) {

            final RectF destRect = new RectF(0, mPostcardHeight - gradientHeight, gradientWidth, mPostcardHeight - gradientHeight + gradientHeight);

            canvas.drawBitmap(gradientBitmap, WDTBitmapUtils.getBounds(gradientBitmap), destRect, mBitmapPaint);
            gradientBitmap.recycle();
        }
    }

    /**
     * Draws ad
     */
    private void drawAd(Canvas canvas, Bitmap brandingBitmap) {

        // With no branding bitmap nothing is drawn and mAdHeight keeps its current value, 0 on a
        // new instance.
        if(brandingBitmap != null) {

            final Rect bounds = WDTBitmapUtils.getBounds(brandingBitmap);

            final int   adWidth = bounds.width(),
                        xPos    = 0,
                        yPos;

            // The ad is drawn unscaled at its own size, flush with the left and bottom edges.
            mAdHeight = bounds.height();
            yPos = mPostcardHeight - mAdHeight;

            final Rect destRect = new Rect(xPos, yPos, xPos + adWidth, yPos + mAdHeight);
            canvas.drawBitmap(brandingBitmap, bounds, destRect, mBitmapPaint);
        }
    }

    /**
     * Draws caption, rotated, if there is one
     */
    private void drawCaption(LayoutInflater inflater, Canvas canvas) {

        final String caption = mPostcardData.getCaption();

        // An empty caption skips inflation entirely, so nothing is drawn.
        if (!WDTStringUtils.isEmpty(caption)) {

            final TextView view = (TextView)inflater.inflate(R.layout.postcard_b_caption, null);

            view.setText(caption);

            // At 640x1024 with a 100 px ad the box is 460x204 at (180, 688), ending exactly at the
            // right edge and 32 px above the ad.
            final int   captionWidth    = (int)(mPostcardWidth * 0.71875),
                        captionHeight   = (int)(mPostcardHeight * 0.2),
                        xPos            = (int)(mPostcardWidth * 0.28125),
                        yPos            = mPostcardHeight - (int)(mPostcardWidth * 0.05) - mAdHeight - captionHeight;

            // save and restore limit the rotation to the caption, so the logo drawn next is not
            // tilted.
            canvas.save();
            // The -20 degree turn about the box centre tilts it counter-clockwise; with the
            // numbers above, the pivot is (410, 790).
            canvas.rotate(-20.0f, xPos + captionWidth*0.5f, yPos + captionHeight*0.5f);

            layoutView(view, captionWidth, captionHeight);
            drawViewAt(view, xPos, yPos, canvas);

            canvas.restore();
        }
    }

    /**
     * Draws station logo
     *
     * @param stationLogoBitmap   Bitmap of station logo
     */
    private void drawStationLogo(Canvas canvas, Bitmap stationLogoBitmap) {

        if(stationLogoBitmap != null) {

            final Rect  bounds  = WDTBitmapUtils.getBounds(stationLogoBitmap);
            // The logo keeps its aspect ratio: the width is fixed at 21.875% of the postcard and
            // the height follows, so a 200x100 logo becomes 140x70 on a 640 px wide card.
            final float aspectRatio = (float)bounds.height() / (float)bounds.width();

            final int   aspectWidth = (int)(mPostcardWidth * 0.21875),
                        aspectHeight= (int)(aspectRatio * aspectWidth),
                        xPos        = (int)(mPostcardWidth * 0.046875),
                        yPos        = mPostcardHeight - (int)(mPostcardWidth * 0.05) - mAdHeight - aspectHeight;

            final Rect  destRect    = new Rect(xPos, yPos, xPos + aspectWidth, yPos + aspectHeight);

            canvas.drawBitmap(stationLogoBitmap, bounds, destRect, mBitmapPaint);
        }
    }

    /**
     * Lays out view
     *
     * @param view    View to lay out
     * @param width   Width of View to be laid out
     * @param height  Height of View to be laid out
     */
    private void layoutView(View view, int width, int height) {

        // A view inflated without a parent has no usable size and is never measured by the system,
        // so exact measure specs and an explicit layout are needed before it can draw.
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        final int   measuredWidth   = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    measuredHeight  = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        view.measure(measuredWidth, measuredHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Draws view at xPos, yPos on Canvas
     *
     * @param view    View to draw
     * @param xPos    x pos to draw View
     * @param yPos    y pos to draw View
     * @param canvas  Canvas to draw on
     */
    private void drawViewAt(View view, int xPos, int yPos, Canvas canvas) {
        // view.draw paints at the view's own origin, so the canvas is shifted to the target spot
        // and then shifted back for the drawing that follows.
        canvas.translate(xPos, yPos);
        view.draw(canvas);
        canvas.translate(-xPos, -yPos);
    }
}
