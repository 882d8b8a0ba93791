package com.valteno.android.whitelabel.fragments.createPostcard.postcards;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;

import com.valteno.android.whitelabel.managers.WHTConfigManager;

import java.lang.ref.WeakReference;

/**
 * Base class for all Postcard implemtations.
 */
public abstract class WHTPostcard {

    /**
     * A weak reference keeps the postcard from holding the context alive. Once it has been
     * cleared, the subclasses draw nothing and return null.
     */
    protected WeakReference<Context> mContextRef;
    protected Paint                  mBitmapPaint;
    protected WHTPostcardData        mPostcardData;

    /**
     * These are set at the start of every createPostcard call. Every size and position in the
     * subclasses is a fraction of them.
     */
    protected int mPostcardWidth;
    protected int mPostcardHeight;

    /**
     * Only drawAd sets this, and only when a branding bitmap is given. Caption and logo are placed
     * above it, so drawAd has to run before them.
     */
    protected int mAdHeight;

    /**
     * Creates a postcard subclass based on data and the config manager's postcardStyle
     *
     * @param inActivity   Context to use for postcard creation
     * @param inData       Data with which to create the postcard
     *
     * @return WHTPostcard WHTPostcard subclass based on config manager postcardStyle
     */
    public static WHTPostcard postcardFromData(Activity inActivity, WHTPostcardData inData) {

        WHTPostcard postcard;

        // Style 2 selects B. Any other value, including an unknown one, falls back to A.
        switch (WHTConfigManager.postcardStyle()) {

            case 2: {
                postcard = new WHTPostcardB(inActivity, inData);
            } break;

            default: {
                postcard = new WHTPostcardA(inActivity, inData);
            } break;
        }

        return postcard;
    }

    /**
     * Constructor
     */
    public WHTPostcard(Context inContext, WHTPostcardData inData) {

        mContextRef = new WeakReference<>(inContext);

        // This one paint is shared by every bitmap draw in the subclasses.
        mBitmapPaint = new Paint();

        mPostcardData = inData;
    }

    /**
     * Creates a postcard from a Bitmap using specified sizes and overlays.
     * Overlays may be different for each postcard type.
     *
     * Bitmap returned will be of width inPixelWidth and height inPixelHeight
     *
     * @param inPhoto                   Bitmap to use in postcard creation
     * @param inPixelWidth              Width of postcard to create
     * @param inPixelHeight             Height of posstcard to create
     * @param inStationLogoBitmap       Bitmap of station logo for branding
     * @param inBrandingBitmap          Bitmap of station ad for branding
     *
     * @return Bitmap
     */
    public abstract Bitmap createPostcard(Bitmap inPhoto, int inPixelWidth, int inPixelHeight,
                                          Bitmap inStationLogoBitmap, Bitmap inBrandingBitmap);

    /**
     * Overloaded creates a postcard from a URI using specified sizes and overlays.
     * Overlays may be different for each postcard type.
     *
     * Bitmap returned will be of width inPixelWidth and height inPixelHeight
     *
     * @param inPhotoUriString          String URI of the image to use
     * @param inPixelWidth              Width of postcard to create
     * @param inPixelHeight             Height of posstcard to create
     * @param inStationLogoBitmap       Bitmap of station logo for branding
     * @param inBrandingBitmap          Bitmap of station ad for branding
     *
     * @return Bitmap
     */
    public abstract Bitmap createPostcard(String inPhotoUriString, int inPixelWidth, int inPixelHeight,
                                          Bitmap inStationLogoBitmap, Bitmap inBrandingBitmap);
}
