/*
 * Stand-in for the SDK's native GL program loader (native code that can't be had): every mode
 * gets a plain pass-through program.
 */
package com.tencent.liteav.beauty;

import com.tencent.liteav.basic.egl.TextureUtil;

public class NativeLoad {
    private static final String VERTEX = "attribute vec4 position; attribute vec4 inputTextureCoordinate;"
            + " varying vec2 textureCoordinate;"
            + " void main() { gl_Position = position; textureCoordinate = inputTextureCoordinate.xy; }";
    private static final String FRAGMENT = "precision mediump float; varying vec2 textureCoordinate;"
            + " uniform sampler2D inputImageTexture;"
            + " void main() { gl_FragColor = texture2D(inputImageTexture, textureCoordinate); }";

    public static int nativeLoadGLProgram(int mode) {
        return TextureUtil.createProgram(VERTEX, FRAGMENT);
    }
}
