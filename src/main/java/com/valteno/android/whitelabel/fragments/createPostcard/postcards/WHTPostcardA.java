/*
 * Renders style-A postcards in one of two ways. It either draws straight onto a photo bitmap the
 * caller supplies, or it builds a new bitmap and decodes the photo from a URI into it. Both paths
 * store the target size in the shared width and height fields, which every drawing helper reads.
 * They then paint the header overlays (band, conditions icon, temperature, date, greeting,
 * location), the bottom branding (gradient, ad, caption, logo) and finally the border on top. Each
 * text or image element is inflated from a layout, forced to an exact size, and drawn by
 * translating the canvas to its spot. The ad step records its height so that the caption and logo
 * drawn after it sit above the ad.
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
import com.valteno.android.whitelabel.R;

/**
 * Postcard implemtation, stype A
 */
public class WHTPostcardA extends WHTPostcard {

    /**
     * Postcard Style A Constructor
     */
    public WHTPostcardA(Context inContext, WHTPostcardData inData) {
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

        // Every helper below reads these fields, so they must be set before any drawing; they
        // persist between calls on the same instance.
        mPostcardWidth = inPixelWidth;
        mPostcardHeight = inPixelHeight;

        // The context is held weakly; once it has been collected no inflater can be obtained, so
        // the method returns null and leaves the photo untouched.
        final Context   context         = mContextRef == null ? null : mContextRef.get();
        final Bitmap    resultBitmap    = context == null ? null : inPhoto;

        if(context != null) {

            final LayoutInflater    inflater    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The canvas wraps inPhoto itself, so the caller's bitmap is changed in place and is
            // also the returned object; Android only lets a Canvas wrap a mutable bitmap.
            final Canvas            canvas      = new Canvas(inPhoto);
            final Paint             blackPaint  = new Paint();

            blackPaint.setColor(Color.BLACK);
            // The black fill goes behind the photo, so it only shows where the photo is transparent.
            blackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvas.drawRect(0, 0, mPostcardWidth, mPostcardHeight, blackPaint);

            // The call order sets the stacking: header overlays first, then the branding, then the
            // border over everything.
            drawOverlays(inflater, canvas);
            drawStationLogoAndBranding(inflater, canvas, inStationLogoBitmap, inBrandingBitmap);
            drawBorder(canvas);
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

        final Context   context = mContextRef == null ? null : mContextRef.get();
        Bitmap          resultBitmap;

        if(context == null) {
            resultBitmap = null;

        } else {

            final LayoutInflater    inflater    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final Paint             orangePaint = new Paint();

            // The result is a fresh bitmap of the requested size; if the helper yields null, that
            // null is returned and nothing is drawn.
            resultBitmap = WDTBitmapUtils.createBitmap(inPixelWidth, inPixelHeight);

            if (resultBitmap != null) {

                final Canvas canvas = new Canvas(resultBitmap);
                orangePaint.setColor(Color.RED);
                // This red fill stays visible wherever the photo does not cover the canvas, for
                // example when the URI decodes to null and drawPhoto draws nothing.
                canvas.drawRect(0, 0, mPostcardWidth, mPostcardHeight, orangePaint);

                drawPhoto(inflater, canvas, inPhotoUriString);
                drawOverlays(inflater, canvas);
                drawStationLogoAndBranding(inflater, canvas, inStationLogoBitmap, inBrandingBitmap);
                drawBorder(canvas);
            }
        }

        return resultBitmap;
    }

    /**
     * Draws a photo
     *
     * @param photoUriString     String URI of photo to draw
     */
    private void drawPhoto(LayoutInflater inflater, Canvas canvas, String photoUriString) {

        Uri         imageUri  = Uri.parse(photoUriString);
        // The photo is decoded with the postcard size as its target; a null result skips this step
        // and leaves the background fill showing.
        Bitmap      photo     = WDTBitmapUtils.decodeUri(imageUri, mPostcardWidth, mPostcardHeight);

        if(photo != null) {

            final Rect sourceRect = WDTBitmapUtils.getBounds(photo);
            final Rect destRect = WDTBitmapUtils.aspectFillRect(sourceRect, mPostcardWidth, mPostcardHeight);
            final RectF postcardRectF = new RectF(0, 0, mPostcardWidth, mPostcardHeight);

            // The rect from aspectFillRect is passed as the source region, so that part of the
            // photo is scaled onto the whole postcard rectangle.
            canvas.drawBitmap(photo, destRect, postcardRectF, mBitmapPaint);

            // The decoded photo is local to this method, so it is recycled right after drawing to
            // release its pixel memory.
            photo.recycle();
        }
    }

    /**
     * Draws overlays ontop of photo
     */
    private void drawOverlays(LayoutInflater inflater, Canvas canvas) {
        // The header band is drawn first so the icon and text that follow land on top of it.
        drawHeaderBackground(inflater, canvas);
        drawConditionsIcon(inflater, canvas);
        drawTemperature(inflater, canvas);
        drawDateTime(inflater, canvas);
        drawGreeting(inflater, canvas);
        drawLocationName(inflater, canvas);
    }

    /**
     * Draws header background
     */
    private void drawHeaderBackground(LayoutInflater inflater, Canvas canvas) {

        ImageView view          = (ImageView)inflater.inflate(R.layout.postcard_a_headerbg, null);
        // The band spans the full width and 15.625% of the height, so a 640x1024 postcard gets a
        // 640x160 band at the top-left corner.
        int       headerWidth   = mPostcardWidth,
                  headerHeight  = (int)(0.15625 * mPostcardHeight),
                  xPos          = 0,
                  yPos          = 0;

        layoutView(view, headerWidth, headerHeight);
        drawViewAt(view, xPos, yPos, canvas);
    }

    /**
     * Draws conditions icon
     */
    private void drawConditionsIcon(LayoutInflater inflater, Canvas canvas) {

        ImageView   view        = (ImageView)inflater.inflate(R.layout.postcard_a_conditionsicon, null);
        int         resId       = mPostcardData.getConditionIconResId();

        // A resource id of 0 means no icon, so nothing is drawn and the inflated view is
        // discarded.
        if(resId != 0) {

            // Size and offset are fractions of the postcard: at 640x1024 the icon is 80x128 at
            // (32, 30), because 0.03 * 1024 = 30.72 truncates to 30.
            int iconWidth   = (int)(mPostcardWidth * 0.125),
                iconHeight  = (int)(mPostcardHeight * 0.125),
                xPos        = (int)(mPostcardWidth * 0.05),
                yPos        = (int)(mPostcardHeight * 0.03);

            view.setImageResource(resId);

            layoutView(view, iconWidth, iconHeight);
            drawViewAt(view, xPos, yPos, canvas);
        }
    }

    /**
     * Draws temperature
     */
    private void drawTemperature(LayoutInflater inflater, Canvas canvas) {

        TextView    view            = (TextView)inflater.inflate(R.layout.postcard_a_temperature, null);
        String      text            = mPostcardData.getTemperature().toString().concat("\u00B0");

        view.setText(text);

        Rect textBounds = new Rect();
        view.getPaint().getTextBounds(text, 0, text.length(), textBounds);

        // The box is the measured text width plus 10 px, right-aligned with a 20 px margin. Text
        // bounds 90 px wide on a 640 px card give a 100 px box at x = 520, and at 1024 high the
        // box is 192 px tall and placed at y = 18.
        int tempWidth   = textBounds.width() + 10,
            tempHeight  = (int)(mPostcardHeight * 0.1875),
            xPos        = mPostcardWidth - tempWidth - 20,
            yPos        = (int)(mPostcardHeight * 0.018 );

        layoutView(view, tempWidth, tempHeight);
        drawViewAt(view, xPos, yPos, canvas);
    }

    /**
     * Draws date and time
     */
    private void drawDateTime(LayoutInflater inflater, Canvas canvas) {

        TextView    view         = (TextView)inflater.inflate(R.layout.postcard_a_datetime, null);
        // The stamp is taken from the current time when the postcard is rendered, not from the
        // postcard data.
        String      dateTimeText = new WDTDateFormatter("LLLL d, yyyy h:mm a").stringFromDate(WDTDate.now());
        // Date, greeting and location share one column (x at 20%, width 50%) and stack down the
        // header at 3%, 5.8% and 10% of the height.
        int         dateWidth   = (int)(mPostcardWidth * 0.5),
                    dateHeight  = (int)(mPostcardHeight * 0.03),
                    xPos        = (int)(mPostcardWidth * 0.2),
                    yPos        = (int)(mPostcardHeight * 0.03);

        view.setText(dateTimeText);

        layoutView(view, dateWidth, dateHeight);
        drawViewAt(view, xPos, yPos, canvas);
    }

    /**
     * Greeting to user.
     */
    private void drawGreeting(LayoutInflater inflater, Canvas canvas) {
        TextView    view = (TextView)inflater.inflate(R.layout.postcard_a_greetingsfrom, null);
        int         dateWidth   = (int)(mPostcardWidth * 0.5),
                    dateHeight  = (int)(mPostcardHeight * 0.05),
                    xPos        = (int)(mPostcardWidth * 0.2),
                    yPos        = (int)(mPostcardHeight * 0.058);

        // Only the box is set for the greeting; its text comes entirely from the layout.
        layoutView(view, dateWidth, dateHeight);
        drawViewAt(view, xPos, yPos, canvas);
    }

    /**
     * Draws location name
     */
    private void drawLocationName(LayoutInflater inflater, Canvas canvas) {

        TextView view = (TextView)inflater.inflate(R.layout.postcard_a_locationname, null);
        view.setText(mPostcardData.getLocationName());

        int locationWidth   = (int)(mPostcardWidth * 0.5),
            locationHeight  = (int)(mPostcardHeight * 0.05),
            xPos            = (int)(mPostcardWidth * 0.2),
            yPos            = (int)(mPostcardHeight * 0.1);

        layoutView(view, locationWidth, locationHeight);
        drawViewAt(view, xPos, yPos, canvas);
    }

    /**
     * Draws gradient, ad, caption and station logo
     */
    private void drawStationLogoAndBranding(LayoutInflater inflater, Canvas canvas, Bitmap stationLogoBitmap, Bitmap brandingBitmap) {

        // The ad must be drawn before the caption and logo because it sets mAdHeight, which both
        // read to stay above it.
        drawGradient(canvas);
        drawAd(canvas, brandingBitmap);
        drawCaption(inflater, canvas);
        drawStationLogo(canvas, stationLogoBitmap);
    }

    /**
     * Draws gradient over photo
     */
    private void drawGradient(Canvas canvas) {

        // The gradient covers the full width and about 27% of the height: 1024 / 3.64 = 281.3
        // truncates to 281, so on a 1024-high card it spans y = 743 to 1024.
        final int   gradientWidth   = mPostcardWidth,
                    gradientHeight  = (int)(mPostcardHeight / 3.64);

        Bitmap gradientBitmap = WDTBitmapUtils.decodeResourceById(R.drawable.postcard_1_gradient, gradientWidth, gradientHeight);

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

        // With no branding bitmap nothing is drawn and mAdHeight keeps its current value, which is
        // 0 on a new instance.
        if(brandingBitmap != null) {

            final Rect  bounds      = WDTBitmapUtils.getBounds(brandingBitmap);
            // The ad is drawn unscaled at its own pixel size, flush with the left and bottom
            // edges; a 640x100 ad on a 1024-high card covers y = 924 to 1024.
            final int   adWidth     = bounds.width(),
                        xPos        = 0;

            mAdHeight = bounds.height();
            int yPos = mPostcardHeight - mAdHeight;
            final Rect destRect = new Rect(xPos, yPos, xPos + adWidth, yPos + mAdHeight);

            canvas.drawBitmap(brandingBitmap, bounds, destRect, mBitmapPaint);
        }
    }

    /**
     * Draws caption
     */
    private void drawCaption(LayoutInflater inflater, Canvas canvas) {

        TextView    view            = (TextView)inflater.inflate(R.layout.postcard_a_caption, null);
        // The caption box runs from 28.125% of the width to the right edge (0.28125 + 0.71875 =
        // 1), and its bottom sits 5% of the width above the ad. At 640x1024 with a 100 px ad it is
        // 204 px tall at y = 1024 - 32 - 100 - 204 = 688.
        int         captionWidth    = (int)(mPostcardWidth * 0.71875),
                    captionHeight   = (int)(mPostcardHeight * 0.2),
                    xPos            = (int)(mPostcardWidth * 0.28125),
                    yPos            = mPostcardHeight - (int)(mPostcardWidth * 0.05) - mAdHeight - captionHeight;

        view.setText(mPostcardData.getCaption());

        layoutView(view, captionWidth, captionHeight);
        drawViewAt(view, xPos, yPos, canvas);
    }

    /**
     * Draws station logo
     *
     * @param stationLogoBitmap   Bitmap of station logo
     */
    private void drawStationLogo(Canvas canvas, Bitmap stationLogoBitmap) {

        if(stationLogoBitmap != null) {

            final Rect  bounds      = WDTBitmapUtils.getBounds(stationLogoBitmap);
            // The logo keeps its aspect ratio: its width is fixed at 21.875% of the postcard and
            // the height follows, so a 200x100 logo on a 640 px wide card becomes 140x70.
            final float aspectRatio = (float)bounds.height() / (float)bounds.width();
            final int   aspectWidth = (int)(mPostcardWidth * 0.21875),
                        aspectHeight= (int)(aspectRatio * aspectWidth);
            // The logo runs from 4.6875% to 26.5625% of the width, left of the caption column at
            // 28.125%. Its bottom lines up with the caption's, e.g. y = 1024 - 32 - 100 - 70 =
            // 822.
            final int   xPos        = (int)(mPostcardWidth * 0.046875),
                        yPos        = mPostcardHeight - (int)(mPostcardWidth * 0.05) - mAdHeight - aspectHeight;
            final Rect  destRect     = new Rect(xPos, yPos, xPos + aspectWidth, yPos + aspectHeight);

            canvas.drawBitmap(stationLogoBitmap, bounds, destRect, mBitmapPaint);
        }
    }

    /**
     * Draws border
     */
    private void drawBorder(Canvas canvas) {

        final int   borderWidth     = mPostcardWidth,
                    borderHeight    = mPostcardHeight;

        // The border is decoded at full postcard size and stretched over the whole canvas; being
        // drawn last, it lies over every other element.
        Bitmap borderBitmap = WDTBitmapUtils.decodeResourceById(R.drawable.postcard_1_border, borderWidth, borderHeight);

        if(borderBitmap != null) {

            final RectF destRect = new RectF(0, 0, borderWidth, borderHeight);

            canvas.drawBitmap(borderBitmap, WDTBitmapUtils.getBounds(borderBitmap), destRect, mBitmapPaint);
            borderBitmap.recycle();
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

        // A view inflated with a null parent ignores its layout's root size, and a detached view
        // is never measured by the system, so exact specs are forced here; otherwise it would have
        // zero size and draw nothing.
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(measuredWidth, measuredHeight);
        // Layout is always at the origin; placement on the postcard comes from the canvas
        // translation in drawViewAt.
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

        // view.draw paints at the view's own (0, 0), so the canvas is shifted to the target spot
        // and shifted back afterwards so later drawing uses the untranslated origin.
        canvas.translate(xPos, yPos);
        view.draw(canvas);
        canvas.translate(-xPos, -yPos);
    }
}
