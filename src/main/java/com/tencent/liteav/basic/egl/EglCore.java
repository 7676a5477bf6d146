package com.tencent.liteav.basic.egl;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import static player.bridge.Decoder.decode;

import com.tencent.liteav.basic.log.TXCLog;

/**
 * EGL14 Context
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class EglCore
{
    private static final String TAG = "";

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface;
    private EGLConfig eglConfig   = null;

    private static int glesVersion       = 2;
    private static int[] windowConfigAttribs = new int[]{
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_DEPTH_SIZE, 0,
            EGL14.EGL_STENCIL_SIZE, 0,
            EGL14.EGL_RENDERABLE_TYPE, glesVersion == 2 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES2_BIT | EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
    };
    private static int[] pbufferConfigAttribs = new int[]{
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };

    private int width             = 0;
    private int height            = 0;
    private int presentationTime  = -1;
    private boolean hasSharedContext;

    private EglCore()
    {
    }

    // create an egl context with the given gles version
    private static EGLContext createContext(EGLDisplay display, EGLConfig config, int glesVersion, EGLContext shareContext) throws EglException
    {
        EGLContext context = EGL14.eglCreateContext(display, config, shareContext, new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, glesVersion,
                EGL14.EGL_NONE
        }, 0);
        checkEglError();
        return context;
    }

    public static EglCore create(EGLConfig config, EGLContext shareContext, Surface surface, int width, int height)
    {
        // 创建一个EglCore的对象
        EglCore eglCore = new EglCore();
        eglCore.width = width;
        eglCore.height = height;

        // 调用init()函数对各个相关的egl对象进行初始化
        if (eglCore.init(config, shareContext, surface))
        {
            return eglCore;
        }
        return null;
    }

    private boolean init(EGLConfig shareConfig, EGLContext shareContext, Surface surface)
    {
        // 获取一个与不透明的显示系统相关联的idsplay变量
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY)
        {
            TXCLog.e(TAG, decode(""));
        }

        //记录API和显示系统支持的版本
        // get the version information, like, EGL version
        int[] version = new int[2];

        //初始化一个EGLDisplay连接
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1))
        {
            eglDisplay = null;
            TXCLog.e(TAG, decode(""));
        }

        //选择EGLConfig
        if (shareConfig == null)
        {
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(eglDisplay, surface == null ? pbufferConfigAttribs : windowConfigAttribs, 0,
                    configs, 0, configs.length, numConfigs, 0))
            {
                return false;
            }
            shareConfig = configs[0];
        }
        eglConfig = shareConfig;

        // 创建 EGLContext 上下文
        EGLContext finalShareContext = EGL14.EGL_NO_CONTEXT;
        if (shareContext != null)
        {
            hasSharedContext = true;
            finalShareContext = shareContext;
        }

        try
        {
            eglContext = createContext(eglDisplay, shareConfig, 2, finalShareContext);
        } catch (EglException e)
        {
            // create egl3.0.0 context if egl2.0.0 context create failed
            TXCLog.i(TAG, decode(""));
            try
            {
                eglContext = createContext(eglDisplay, shareConfig, 3, finalShareContext);
            } catch (EglException e2)
            {
                TXCLog.e(TAG, decode("") + e2);
                return false;
            }
        }

        int[] surfaceAttribs = new int[]{EGL14.EGL_NONE};
        if (surface == null)
        {
            // 创建一个与offscreen-surface相关联的EGLSurface系统对象
            int[] attribs = new int[]{
                    EGL14.EGL_WIDTH, width,
                    EGL14.EGL_HEIGHT, height,
                    EGL14.EGL_NONE
            };
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, shareConfig, attribs, 0);
        } else
        {
            // 创建一个与安卓系统相关联的EGLSurface系统对象
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, shareConfig, surface, surfaceAttribs, 0);
        }
        logEglError();

        // 连接上下文
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
        {
            logEglError();
            release();
            return false;
        }
        return true;
    }

    private static void checkEglError() throws EglException
    {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS)
        {
            throw new EglException(error);
        }
    }

    public void logEglError()
    {
        int eglError = EGL14.eglGetError();
        if (eglError != EGL14.EGL_SUCCESS)
        {
            TXCLog.e(TAG, decode("") + eglError);
        }
    }

    public void setPresentationTime(long nanoseconds)
    {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nanoseconds);
    }

    public void makeCurrent()
    {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY)
        {
            Log.d(TAG, decode(""));
        }
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
            TXCLog.e(TAG, decode(""));
    }

    public void release()
    {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY)
        {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            // 释放与 display 相关的EGLSurface系统资源
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            // 释放一个与display连接的EGLContext渲染上下文
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            eglContext = EGL14.EGL_NO_CONTEXT;

            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }

    public boolean swapBuffers()
    {
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    public EGLContext getEglContext()
    {
        return eglContext;
    }

}
