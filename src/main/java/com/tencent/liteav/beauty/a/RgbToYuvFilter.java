/*
 * A GL filter built on TextureRenderer that picks its program from the mode passed to the
 * constructor. It runs either a natively loaded program, 8 or 11, or the base renderer's own
 * program. setSize feeds the width and height to two float uniforms, whose locations getLocations
 * reads after the base class's.
 */
package com.tencent.liteav.beauty.a;

import android.opengl.GLES20;

import player.bridge.Decoder;

import com.tencent.liteav.basic.egl.TextureRenderer;
import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.beauty.NativeLoad;

public class RgbToYuvFilter extends TextureRenderer
{
    private static float[] rgbToYuvBt709 = {
            0.1826F, 0.6142F, 0.062F,
            -0.1006F, -0.3386F, 0.4392F,
            0.4392F, -0.3989F, -0.0403F
    };

    private static float[] rgbToYuvBt601 = {
            0.256816F, 0.504154F, 0.0979137F,
            -0.148246F, -0.29102F, 0.439266F,
            0.439271F, -0.367833F, -0.071438F
    };

    private static float[] yuvOffsets = {
            0.0625F,
            0.5F,
            0.5F
    };

    private int widthLocation = -1;
    private int heightLocation = -1;
    private int t = -1;
    private int u = -1;
    private int v = -1;
    private int w = -1;
    private int x = -1;
    private int y = -1;
    private int z = -1;

    private String tag = Decoder.decode("");
    private int programMode = 1;

    public RgbToYuvFilter(int programMode)
    {
        super(
                Decoder.decode(""),
                Decoder.decode("")
        );

        this.programMode = programMode;
    }

    @Override
    public void setSize(int width, int height)
    {
        // Non-positive sizes are logged and ignored, leaving the previous size and uniforms as
        // they were.
        if (width <= 0 || height <=0) {
            TXCLog.e(tag, Decoder.decode(""));
            return;
        }

        // An unchanged size returns early, so repeated calls do not resend the uniforms.
        if (this.height == height && this.width == width) {
            return;
        }

        super.setSize(width, height);
        TXCLog.i(tag, Decoder.decode("") + width + Decoder.decode("") + height);
        // Before init has run, both locations are still -1.
        setFloatUniform(widthLocation, width);
        setFloatUniform(heightLocation, height);

    }

    // picks the native GL program by mode; mode 2 falls back to the base program
    @Override
    public boolean init() {
        if (1 == programMode) {
            programId = NativeLoad.nativeLoadGLProgram(8);
            TXCLog.i(tag, Decoder.decode(""));
        } else if (3 == programMode) {
            TXCLog.i(tag, Decoder.decode(""));
            programId = NativeLoad.nativeLoadGLProgram(11);
        } else if (2 == programMode) {
            TXCLog.i(tag, Decoder.decode(""));
            // Mode 2 returns the base init's result directly, skipping the program check and the
            // onInit call below.
            return super.init();
        } else {
            // Any unknown mode is logged and then treated like mode 1, loading native program 8.
            TXCLog.i(tag, Decoder.decode("") + programMode + Decoder.decode(""));
            programId = NativeLoad.nativeLoadGLProgram(8);
        }

        // getLocations always returns true here, so success depends only on a non-zero program id.
        if (programId == 0 || !getLocations()) {
            initialized = false;
        } else {
            initialized = true;
        }

        // onInit runs even when initialization has failed.
        onInit();
        return initialized;
    }

    @Override
    public boolean getLocations()
    {
        // The base locations are read first, then the two size uniforms from the same program.
        super.getLocations();
        widthLocation = GLES20.glGetUniformLocation(programId, Decoder.decode(""));
        heightLocation = GLES20.glGetUniformLocation(programId, Decoder.decode(""));
        return true;
    }

    @Override
    public void onInit() {

        super.onInit();
    }
}
