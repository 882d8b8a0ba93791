package com.valteno.android.media.graphics.utils;

import android.util.Log;

import static android.opengl.GLES20.*;

/**
 * Compiles shaders and links them into programs. Needs a current GL context.
 */
public class ShaderHelper {
    private static final String TAG = "ShaderHelper";

    /**
     * @param inShaderType GL_VERTEX_SHADER or GL_FRAGMENT_SHADER
     * @return the handle of the compiled shader
     * @throws RuntimeException if the shader can't be created or compiled
     */
    public static int compileShader(int inShaderType, String inShaderSource) {
        int shaderHandle = glCreateShader(inShaderType);
        if (shaderHandle != 0) {
            glShaderSource(shaderHandle, inShaderSource);
            glCompileShader(shaderHandle);

            final int[] compileStatus = new int[1];
            glGetShaderiv(shaderHandle, GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                Log.e(TAG, "Error compiling shader: " + glGetShaderInfoLog(shaderHandle));
                glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }
        if (shaderHandle == 0) {
            throw new RuntimeException("Error creating shader.");
        }
        return shaderHandle;
    }

    /**
     * Links the two shaders into a program, binding each attribute name to its index first.
     * @return the handle of the linked program
     * @throws RuntimeException if the program can't be created or linked
     */
    public static int createAndLinkProgram(int inVertexShaderHandle, int inFragmentShaderHandle, String[] inAttributes) {
        int programHandle = glCreateProgram();
        if (programHandle != 0) {
            glAttachShader(programHandle, inVertexShaderHandle);
            glAttachShader(programHandle, inFragmentShaderHandle);
            if (inAttributes != null) {
                for (int i = 0; i < inAttributes.length; i++) {
                    glBindAttribLocation(programHandle, i, inAttributes[i]);
                }
            }
            glLinkProgram(programHandle);

            final int[] linkStatus = new int[1];
            glGetProgramiv(programHandle, GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                Log.e(TAG, "Error linking program: " + glGetProgramInfoLog(programHandle));
                glDeleteProgram(programHandle);
                programHandle = 0;
            }
        }
        if (programHandle == 0) {
            throw new RuntimeException("Error creating program.");
        }
        return programHandle;
    }
}
