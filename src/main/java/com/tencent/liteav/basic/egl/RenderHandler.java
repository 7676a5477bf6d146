package com.tencent.liteav.basic.egl;

import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.basic.util.SafeHandler;

import player.bridge.Decoder;

public class RenderHandler extends SafeHandler {
    public interface Listener {
        public void onSurfaceCreated();
        public void onSurfaceDestroyed();
        public void onRenderDone();
    }

    // 输出Surface对象
    public int       width = 720;
    public int       height = 1280;
    public Surface   surface = null;
    private Listener listener = null;

    // EGL渲染器
    public boolean      useAltEgl = false;
    public EglCore      altRenderer = null;
    public EGLContext   sharedEglContext = null;

    public EglHelper    eglRenderer = null;
    public javax.microedition.khronos.egl.EGLContext   javaEglContext = null;

    public RenderHandler(Looper looper) {
        super(looper);
    }

    public static void quitHandler(final Handler targetHandler, final HandlerThread targetThread) {
        if (targetHandler != null && targetThread != null) {
            final Message message = new Message();
            message.what = 101;
            message.obj = new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (targetHandler != null) {
                                targetHandler.removeCallbacksAndMessages(null);
                            }
                            if (targetThread != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    targetThread.quitSafely();
                                } else {
                                    targetThread.quit();
                                }
                            }

                        }
                    });
                }
            };
            targetHandler.sendMessage(message);
        }
    }

    private void handleInit(Message msg) {
        try {
            initRenderer();
        } catch (Exception e) {
            TXCLog.e(Decoder.decode(""),
                    Decoder.decode("") + surface);
            surface = null;
        }
    }

    private void handleRelease(Message msg) {
        releaseRenderer();
    }

    private void handleRenderDone(Message msg) {
        try {
            if(listener != null) {
                listener.onRenderDone();
            }
        } catch (Exception e) {
            TXCLog.e(Decoder.decode(""),
                    Decoder.decode("") + e.getMessage());
        }
    }

    /**
     * 初始化EGL渲染器
     */
    private boolean initRenderer() {
        TXCLog.i(Decoder.decode(""),
                String.format(Decoder.decode(""), width, height));
        if (!useAltEgl) {
            eglRenderer = EglHelper.create(null, javaEglContext, surface, width, height);
        } else {
            altRenderer = EglCore.create(null, sharedEglContext, surface, width, height);
        }
        if ((eglRenderer == null) && (altRenderer == null)) {
            return false;
        }
        TXCLog.w(Decoder.decode(""),
                Decoder.decode("") + surface);
        if (listener != null) {
            listener.onSurfaceCreated();
        }
        return true;
    }

    /**
     * 释放EGL渲染器
     */
    private void releaseRenderer() {
        TXCLog.w(Decoder.decode(""),
                Decoder.decode("") + surface);
        if (listener != null) {
            listener.onSurfaceDestroyed();
        }
        if(null != eglRenderer){
            eglRenderer.release();
            eglRenderer = null;
        }
        if(null != altRenderer){
            altRenderer.release();
            altRenderer = null;
        }
        surface = null;
    }

    public Surface getSurface() {
        return  surface;
    }

    public void setListener(Listener listener) {
        this.listener  = listener;
    }

    public void renderFrame() {
        if(null != eglRenderer){
            eglRenderer.swapBuffers();
        }
        if(null != altRenderer){
            altRenderer.swapBuffers();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }

        switch (msg.what) {
            case 100:
                handleInit(msg);
                break;
            case 101:
                handleRelease(msg);
                break;
            case 102:
                handleRenderDone(msg);
                break;
        }

        Runnable task = (Runnable)msg.obj;
        if (task != null) {
            task.run();
        }
    }
}
