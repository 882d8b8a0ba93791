/*
 * Checks that a sprite's vertex and fragment shader sources declare the position and texture
 * coordinate attributes, the MVP matrix and a texture sampler, and that the sprite accepts a
 * bitmap and draws without throwing.
 */
package com.valteno.android.media.graphics;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.valteno.android.utils.WDTResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WDTOpenGLSpriteTest {
    @Test
    public void buildsTexturedQuadFromRawShaders() {
        // The resource helper is set up before the sprite reads its shader sources.
        WDTResourceUtils.initialize(RuntimeEnvironment.getApplication());
        WDTOpenGLSprite sprite = new WDTOpenGLSprite(64, 64);
        String vertexShader = sprite.getVertexShader();
        assertTrue(vertexShader.contains("attribute vec4 a_Position;") && vertexShader.contains("attribute vec2 a_TexCoordinate;")
                && vertexShader.contains("uniform mat4 u_MVPMatrix;"));
        assertTrue(sprite.getFragmentShader().contains("uniform sampler2D u_Texture;"));
        sprite.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // There is no assertion here: the test passes if onDraw runs without throwing.
        sprite.onDraw();
    }
}
