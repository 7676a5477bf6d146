package com.tencent.liteav.basic.egl;

import android.opengl.EGL14;
import android.view.Surface;

import static player.bridge.Decoder.decode;

import com.tencent.liteav.basic.log.TXCLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EglHelper class for egl init, choose egl config and so on
 */
public class EglHelper
{
    private static final String TAG = "";
    private EGL10 egl;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLDisplay eglDisplay;
    private EGLSurface eglSurface;
    // for init egl 10
    private int width  = 0;
    private int height = 0;
    private boolean configChosen;
    private boolean hasSharedContext;

    private int[] version = new int[2];

    private static int[] pbufferConfigAttribs = new int[]{
            EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
            EGL10.EGL_NONE
    };
    private static int[] windowConfigAttribs = new int[]{
            EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
            EGL10.EGL_NONE
    };

    private EglHelper()
    {
    }

    public static EglHelper create(EGLConfig config, EGLContext context, Surface surface, int width, int height)
    {
        EglHelper eglHelper = new EglHelper();
        eglHelper.width = width;
        eglHelper.height = height;
        if (eglHelper.init(config, context, surface))
        {
            return eglHelper;
        }
        return null;
    }

    // create an egl context with the given gles version
    private EGLContext createContext(EGLDisplay display, EGLConfig config, int glesVersion, EGLContext shareContext) throws EglException
    {
        EGLContext context = egl.eglCreateContext(display, config, (shareContext == null) ? EGL10.EGL_NO_CONTEXT : shareContext, new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, glesVersion,
                EGL10.EGL_NONE
        });
        checkEglError();
        return context;
    }

    private boolean init(EGLConfig config, EGLContext shareContext, Surface surface)
    {
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(eglDisplay, version);

        if (config == null)
        {
            // No config is set: choose one for a pbuffer or window surface
            int[] numConfigs = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            egl.eglChooseConfig(eglDisplay,
                    surface == null ? pbufferConfigAttribs : windowConfigAttribs,
                    configs, configs.length, numConfigs);
            eglConfig = configs[0];
            configChosen = true;
        } else
        {
            eglConfig = config;
        }
        if (shareContext != null)
        {
            hasSharedContext = true;
        }

        try
        {
            // try to create a gles 2.0 egl context
            eglContext = createContext(eglDisplay, eglConfig, 2, shareContext);
        } catch (EglException e)
        {
            // if create a gles 2.0 egl context failed, try to create a gles 3.0 egl context
            TXCLog.i(TAG, decode(""));
            try
            {
                eglContext = createContext(eglDisplay, eglConfig, 3, shareContext);
            } catch (EglException e2)
            {
                TXCLog.e(TAG, decode("") + e2);
                return false;
            }
        }

        // create egl window(fake) surface through pbuffer or real window surface
        int[] attribs = new int[]{
                EGL10.EGL_WIDTH, width,
                EGL10.EGL_HEIGHT, height,
                EGL10.EGL_NONE
        };
        eglSurface = surface == null ? egl.eglCreatePbufferSurface(eglDisplay, eglConfig, attribs) :
                egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null);
        if (eglSurface == EGL10.EGL_NO_SURFACE)
        {
            logEglError();
            release();
            return false;
        }
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
        {
            logEglError();
            release();
            return false;
        }
        return true;
    }

    private void checkEglError() throws EglException
    {
        int error = egl.eglGetError();
        if (error != EGL10.EGL_SUCCESS)
        {
            throw new EglException(error);
        }
    }

    public boolean swapBuffers()
    {
        boolean ret = egl.eglSwapBuffers(eglDisplay, eglSurface);
        logEglError();
        return ret;
    }

    public void makeCurrent()
    {
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        logEglError();
    }

    public void release()
    {
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (eglSurface != null)
        {
            egl.eglDestroySurface(eglDisplay, eglSurface);
        }
        if (eglContext != null)
        {
            egl.eglDestroyContext(eglDisplay, eglContext);
        }
        egl.eglTerminate(eglDisplay);
        logEglError();

        eglDisplay = null;
        eglSurface = null;
        eglContext = null;
    }

    public EGLContext getEglContext()
    {
        return eglContext;
    }

    public void logEglError()
    {
        int eglError = egl.eglGetError();
        if (eglError != EGL10.EGL_SUCCESS)
        {
            TXCLog.e(TAG, decode("") + Integer.toHexString(eglError));
        }
    }

}
