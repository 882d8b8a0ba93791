/*
 * Renders one textured quad with OpenGL ES 2.0, filling clip space from -1 to +1 because every
 * matrix stays identity. The constructor builds native-order vertex and texture-coordinate
 * buffers, links shaders read from raw resources, and resets the matrices. setBitmap uploads the
 * texture. Each onDraw clears the screen, binds the program and texture unit 0, looks up shader
 * locations, and then drawSprite feeds the attributes and matrices and draws six vertices.
 */
package com.valteno.android.media.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.valteno.android.media.R;
import com.valteno.android.media.graphics.utils.RawResourceReader;
import com.valteno.android.media.graphics.utils.ShaderHelper;
import com.valteno.android.media.graphics.utils.TextureHelper;
import com.valteno.android.utils.WDTResourceUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

/**
 * A single, textured square rendered in OpenGL
 */
public class WDTOpenGLSprite {

    /**
     * Draw data sizes
     */
    private final int bytesPerFloat;
    /**
     * Floats per vertex; with stride 0 the buffers must be tightly packed at these sizes.
     */
    private final int positionComponents;
    private final int texCoordComponents;
    private final Context appContext;

    /**
     * Direct, native-order buffers because GL reads them from native memory.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    private int program;
    /**
     * Replaced by setBitmap; drawing before the first setBitmap binds whatever id this holds.
     */
    private int textureId;

    /**
     * These locations are looked up again on every onDraw rather than once after linking.
     */
    private int mvpMatrixUniform;
    private int mvMatrixUniform;
    private int positionAttrib;
    private int texCoordAttrib;
    private int textureUniform;

    // matrices
    private float[] modelMatrix = new float[16];
    /**
     * All three stay identity, so vertices reach the screen unchanged.
     */
    private float[] viewMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private float[] mvpMatrix = new float[16];

    public WDTOpenGLSprite(int inSpriteWidth, int inSpriteHeight) {
        this.bytesPerFloat = 4;
        this.positionComponents = 3;    // x, y, z
        this.texCoordComponents = 2;    // s, t

        this.appContext = WDTResourceUtils.appContext();

        initBuffers();
        initProgram();
        initMatrices(inSpriteWidth, inSpriteHeight);
    }

    private void initBuffers() {
        // Two triangles at z = +1 sharing the diagonal; 6 vertices × 3 floats = 18 floats, or 72
        // bytes.
        final float[] vertexData = {
                // Front
                -1.0f, +1.0f, +1.0f,
                -1.0f, -1.0f, +1.0f,
                +1.0f, +1.0f, +1.0f,
                -1.0f, -1.0f, +1.0f,
                +1.0f, -1.0f, +1.0f,
                +1.0f, +1.0f, +1.0f,
        };

        // Matched to the vertices in order: the top-left vertex gets (0,0) and the bottom-left
        // gets (0,1).
        final float[] texCoordData = {
                // Front
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f,
        };

        // position(0) after put rewinds the buffer so GL reads from the first float.
        vertexBuffer = ByteBuffer
                .allocateDirect(vertexData.length * bytesPerFloat)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) vertexBuffer.put(vertexData)).position(0);

        texCoordBuffer = ByteBuffer
                .allocateDirect(texCoordData.length * bytesPerFloat)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) texCoordBuffer.put(texCoordData)).position(0);
    }

    /**
     * Overridable; replacement shaders must use a_Position, a_TexCoordinate, u_MVPMatrix,
     * u_MVMatrix and u_Texture, the names onDraw and initProgram refer to.
     */
    protected String getVertexShader() {
        return RawResourceReader.readTextFileFromRawResource(appContext, R.raw.stripped_vertex_shader);
    }

    protected String getFragmentShader() {
        return RawResourceReader.readTextFileFromRawResource(appContext, R.raw.stripped_fragment_shader);
    }

    private void initProgram() {
        final String vertexShader = getVertexShader();
        final String fragmentShader = getFragmentShader();

        final int vertexShaderHandle = ShaderHelper.compileShader(GL_VERTEX_SHADER, vertexShader);
        final int fragmentShaderHandle = ShaderHelper.compileShader(GL_FRAGMENT_SHADER, fragmentShader);

        // Binds the attribute names to locations before linking.
        program = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle,
                new String[]{"a_Position", "a_TexCoordinate"});
    }

    /**
     * Deletes the previous texture before loading the new one, so each sprite holds one texture.
     */
    public void setBitmap(Bitmap inBitmap) {
        TextureHelper.deleteTexture(textureId);
        textureId = TextureHelper.loadTexture(inBitmap);
    }

    private void initMatrices(int inSpriteWidth, int inSpriteHeight) {
        Matrix.setIdentityM(projectionMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
    }

    /**
     * Clear the display, draw sprite
     */
    public void onDraw() {
        // Clear the rendering surface.
        glClear(GL_COLOR_BUFFER_BIT);

        // Use the sprite's shader program.
        glUseProgram(program);

        mvpMatrixUniform = glGetUniformLocation(program, "u_MVPMatrix");
        mvMatrixUniform = glGetUniformLocation(program, "u_MVMatrix");
        textureUniform = glGetUniformLocation(program, "u_Texture");
        positionAttrib = glGetAttribLocation(program, "a_Position");
        texCoordAttrib = glGetAttribLocation(program, "a_TexCoordinate");

        // Set the active texture unit to texture unit 0.
        glActiveTexture(GL_TEXTURE0);

        // Bind the texture to this unit.
        glBindTexture(GL_TEXTURE_2D, textureId);

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        glUniform1i(textureUniform, 0);

        // The model matrix is reset every frame, so no transform carries over between draws.
        Matrix.setIdentityM(modelMatrix, 0);

        drawSprite();
    }

    private void drawSprite() {
        // Pass in the position information
        ((Buffer) vertexBuffer).position(0);
        glVertexAttribPointer(positionAttrib, positionComponents, GL_FLOAT, false,
                0, vertexBuffer);
        glEnableVertexAttribArray(positionAttrib);

        // Pass in the texture coordinate information
        ((Buffer) texCoordBuffer).position(0);
        glVertexAttribPointer(texCoordAttrib, texCoordComponents, GL_FLOAT, false,
                0, texCoordBuffer);
        glEnableVertexAttribArray(texCoordAttrib);

        // MV = view × model is sent as u_MVMatrix, and projection × MV becomes u_MVPMatrix.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);

        glUniformMatrix4fv(mvMatrixUniform, 1, false, mvpMatrix, 0);
        // Clone, because Matrix.multiplyMM gives undefined results when the output overlaps an
        // input.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix.clone(), 0);
        glUniformMatrix4fv(mvpMatrixUniform, 1, false, mvpMatrix, 0);

        // Draw the two triangles of the sprite.
        glDrawArrays(GL_TRIANGLES, 0, 6);
    }
}
