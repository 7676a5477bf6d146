/*
 * Static GL ES 2.0 helpers that need a current GL context on the calling thread. createProgram
 * compiles both shaders through loadShader and links them. On any failure it logs the info log and
 * returns 0. createTexture allocates an empty texture and leaves GL_TEXTURE_2D unbound afterwards.
 */
package com.tencent.liteav.basic.egl;

import android.opengl.GLES20;

import com.tencent.liteav.basic.log.TXCLog;

/** Builds GL programs and textures. */
public class TextureUtil {
    /** Compiles and links the two shaders; 0 when either fails. */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // Both shaders are compiled before this check, so a failing vertex shader does not stop
        // the fragment shader's errors from being logged too.
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Attached shaders are only flagged for deletion here; GL frees them when the program
        // itself is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (linked[0] == 0) {
            TXCLog.e("TextureUtil", "link failed: " + GLES20.glGetProgramInfoLog(program));
            // A program that failed to link is deleted, so a return of 0 leaves no program object
            // behind.
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            TXCLog.e("TextureUtil", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** An empty 2D texture of the given size, linear and clamped. */
    public static int createTexture(int width, int height, int internalFormat, int format) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Null pixels only allocate width by height storage with undefined contents. In GL ES 2.0,
        // internalFormat must equal format.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
        // Unbinding keeps later texture calls from changing the new texture by mistake.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }
}
