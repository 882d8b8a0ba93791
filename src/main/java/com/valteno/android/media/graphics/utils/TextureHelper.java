package com.valteno.android.media.graphics.utils;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import static android.opengl.GLES20.*;

/**
 * Loads bitmaps into GL textures and deletes them. Needs a current GL context.
 */
public class TextureHelper {

    /**
     * @return the handle of a new 2D texture holding the bitmap; the bitmap stays the caller's
     * @throws RuntimeException if no texture can be made
     */
    public static int loadTexture(Bitmap inBitmap) {
        final int[] textureHandle = new int[1];
        glGenTextures(1, textureHandle, 0);
        if (textureHandle[0] == 0) {
            throw new RuntimeException("Error loading texture.");
        }
        glBindTexture(GL_TEXTURE_2D, textureHandle[0]);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, inBitmap, 0);
        return textureHandle[0];
    }

    /**
     * Deletes the texture; 0, no texture, is skipped.
     */
    public static void deleteTexture(int inTextureHandle) {
        if (inTextureHandle != 0) {
            glDeleteTextures(1, new int[]{inTextureHandle}, 0);
        }
    }
}
