package com.tencent.liteav.beauty.a;

import android.opengl.GLES20;

import app.strings.util.StringDecoder;

import com.tencent.liteav.basic.egl.f_2;
import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.beauty.NativeLoad;

public class a_2 extends f_2
{
    private static float[] C = {
            0.1826F, 0.6142F, 0.062F,
            -0.1006F, -0.3386F, 0.4392F,
            0.4392F, -0.3989F, -0.0403F
    };

    private static float[] D = {
            0.256816F, 0.504154F, 0.0979137F,
            -0.148246F, -0.29102F, 0.439266F,
            0.439271F, -0.367833F, -0.071438F
    };

    private static float[] E = {
            0.0625F,
            0.5F,
            0.5F
    };

    private int r = -1;
    private int s = -1;
    private int t = -1;
    private int u = -1;
    private int v = -1;
    private int w = -1;
    private int x = -1;
    private int y = -1;
    private int z = -1;

    private String A = StringDecoder.decode("");
    private int B = 1;

    public a_2(int programMode)
    {
        super(
                StringDecoder.decode(""),
                StringDecoder.decode("")
        );

        this.B = programMode;
    }

    @Override
    public void a(int width, int height)
    {
        if (width <= 0 || height <=0) {
            TXCLog.e(A, StringDecoder.decode(""));
            return;
        }

        if (f == height && e == width) {
            return;
        }

        super.a(width, height);
        TXCLog.i(A, StringDecoder.decode("") + width + StringDecoder.decode("") + height);
        a(r, (float) width);
        a(s, (float) height);

    }

    // picks the native GL program by mode; mode 2 falls back to the base program
    @Override
    public boolean a() {
        if (1 == B) {
            a = NativeLoad.nativeLoadGLProgram(8);
            TXCLog.i(A, StringDecoder.decode(""));
        } else if (3 == B) {
            TXCLog.i(A, StringDecoder.decode(""));
            a = NativeLoad.nativeLoadGLProgram(11);
        } else if (2 == B) {
            TXCLog.i(A, StringDecoder.decode(""));
            return super.a();
        } else {
            TXCLog.i(A, StringDecoder.decode("") + B + StringDecoder.decode(""));
            a = NativeLoad.nativeLoadGLProgram(8);
        }

        if (a == 0 || !b()) {
            g_2 = false;
        } else {
            g_2 = true;
        }

        c();
        return g_2;
    }

    @Override
    public boolean b()
    {
        super.b();
        r = GLES20.glGetUniformLocation(a, StringDecoder.decode(""));
        s = GLES20.glGetUniformLocation(a, StringDecoder.decode(""));
        return true;
    }

    @Override
    public void c() {

        super.c();
    }
}
