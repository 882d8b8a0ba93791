/*
 * Stand-in for the host's PDF engine: Robolectric runs android.graphics.pdf.PdfRenderer without the
 * native pdfium library it calls. This shadow reads the document's pages and their MediaBox sizes
 * from the file and renders each page as a plain white sheet of that size.
 */
package com.valteno.android.whitelabel.fragments.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * This matches a page dictionary, where /Type /Page is not followed by s, and its MediaBox of
     * four numbers found before any '>'. Groups 1 to 4 are the box's x0, y0, x1 and y1. A page
     * whose MediaBox is inherited or appears after a '>' is not counted.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b(?!s)[^>]*?/MediaBox\\s*\\[\\s*([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)");

    /**
     * This is the real renderer that Robolectric pairs with this shadow; openPage passes it to
     * each Page so the page's shadow can look up these sizes.
     */
    @RealObject private PdfRenderer realRenderer;
    /**
     * Holds the width and height of each page in document order, filled once in the constructor;
     * it is package-private so ShadowPage can read it.
     */
    final List<int[]> pageSizes = new ArrayList<>();

    /**
     * Reads the whole descriptor into memory until read returns 0 or less, then decodes it as
     * ISO-8859-1 so every byte maps to one char and binary content cannot fail the decode. Each
     * match adds a width of x1 - x0 and a height of y1 - y0, truncated to int; a MediaBox of [0 0
     * 400 200], for example, gives 400 by 200. When nothing matches, it throws IOException.
     */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor inInput) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(inInput.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        Matcher page = PAGE.matcher(bytes.toString("ISO-8859-1"));
        while (page.find()) {
            pageSizes.add(new int[]{(int) (Float.parseFloat(page.group(3)) - Float.parseFloat(page.group(1))),
                    (int) (Float.parseFloat(page.group(4)) - Float.parseFloat(page.group(2)))});
        }
        if (pageSizes.isEmpty()) {
            throw new IOException("not a PDF document");
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int inIndex) {
        // Builds a real Page through its non-public constructor so the page's shadow constructor
        // runs with this renderer and index; an index past the list throws from the list lookup in
        // ShadowPage.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, inIndex));
    }

    /**
     * There is nothing to release, since all the data sits in pageSizes.
     */
    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        /**
         * Records the thread of the latest render call across all pages; it is volatile because
         * the test reads it on the main thread after rendering elsewhere.
         */
        static volatile Thread renderThread;
        /**
         * This page's width and height entry from the renderer's pageSizes.
         */
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer inRenderer, int inIndex) {
            size = ((ShadowPdfRenderer) Shadow.extract(inRenderer)).pageSizes.get(inIndex);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap inBitmap, Rect inClip, Matrix inTransform, int inMode) {
            // Only records the calling thread and fills the bitmap white; the clip, transform and
            // mode are ignored.
            renderThread = Thread.currentThread();
            inBitmap.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
