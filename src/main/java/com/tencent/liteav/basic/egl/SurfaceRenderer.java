package com.tencent.liteav.basic.egl;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.tencent.liteav.basic.log.TXCLog;

import player.bridge.Decoder;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLContext;

public class SurfaceRenderer implements RenderHandler.Listener {
    private volatile HandlerThread   renderThread   = null;
    private volatile RenderHandler   handler        = null;
    private TextureRenderer          filter         = null;
    private Thread                   filterThread   = null;
    private int                      rotation       = 0;
    private boolean                  mirror         = false;
    private float                    scaleX         = 1.0f;
    private float                    scaleY         = 1.0f;
    private int                      renderMode     = 0;
    private int                      mirrorMode     = 0;
    private int                      width          = 0;
    private int                      height         = 0;
    private boolean                  snapshotPending = false;
    private SnapshotListener         snapshotListener = null;
    private boolean                  skipFrame       = false;

    private void sendMessage(int what) {
        synchronized (this) {
            if (handler != null) {
                handler.sendEmptyMessage(what);
            }
        }
    }

    private void readPixels(final int x, final int y) {
        if (!snapshotPending)
            return;
        if (width != 0 && height != 0) {
            boolean widescreen = false;
            if (width > height) {
                widescreen = true;
            }
            final int captureWidth = height >= width ? width : height;
            final int captureHeight = height >= width ? height : width;
            final int snapshotWidth = widescreen ? captureHeight : captureWidth;
            final int snapshotHeight = widescreen? captureWidth : captureHeight;
            final ByteBuffer buffer = ByteBuffer.allocate(snapshotWidth * snapshotHeight * 4);
            final Bitmap source = Bitmap.createBitmap(snapshotWidth, snapshotHeight, Bitmap.Config.ARGB_8888);
            buffer.position(0);
            GLES20.glReadPixels(x, y, snapshotWidth, snapshotHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            if (snapshotListener != null) {
                final SnapshotListener listener = snapshotListener;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        buffer.position(0);
                        source.copyPixelsFromBuffer(buffer);
                        Matrix matrix = new Matrix();
                        matrix.setScale(1f, -1f);
                        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, snapshotWidth, snapshotHeight, matrix, false);
                        listener.onSnapshot(bitmap);
                        source.recycle();
                    }
                }).start();
            }
        }
        snapshotListener = null;
        snapshotPending = false;
    }

    public static void renderFrame(SurfaceRenderer renderer, final int textureId, final boolean mirror, final int rotation, final int w, final int h, final int viewW, final int viewH, final boolean flush, final boolean useInverseY) {
        renderer.drawFrame(textureId, mirror, rotation, w, h, viewW, viewH, flush, useInverseY);
    }

    private int[] calcFitViewport(int inputW, int inputH, int screenW, int screenH) {
        int[] result = new int[4];
        int width = inputW;
        int height = inputH;
        int x = 0;
        int y = 0;

        float screenAspect = screenH / (float) screenW;
        float inputAspect = inputH / (float) inputW;
        if (inputAspect > screenAspect) {
            height = (int) (inputW * screenAspect);
            x = 0;
            y = (inputH - height) / 2;
        } else {
            width = (int) (inputH / screenAspect);
            x = (inputW - width) / 2;
            y = 0;
        }
        result[0] = width;
        result[1] = height;
        result[2] = x;
        result[3] = y;
        return result;
    }

    private void drawFrame(final int textureId, final boolean mirror, final int rotation, final int w, final int h, final int viewW, final int viewH, final boolean flush, final boolean useInverseY) {
        if (viewW == 0 || viewH == 0 || filter == null) return;
        // Only this thread's own handler swaps its surface; a frame left on a stopped thread does not.
        RenderHandler current = handler;
        if (current != null && current.getLooper() != Looper.myLooper()) current = null;
        // 清屏后跳过下一帧
        if (skipFrame) {
            skipFrame = false;
            return;
        }

        if (flush) {
            GLES20.glClearColor(0, 0, 0, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (current != null) {
                current.renderFrame();
            }
            skipFrame = true;
        }

        int dw = w == 0 ? viewW : w;
        int dh = h == 0 ? viewH : h;
        int x = 0;
        int y = 0;
        switch (renderMode) {
            case 0:
                x = 0;
                y = 0;
                break;
            case 1:
                int degree = (720 - rotation) % 360;
                boolean reverse = (degree == 90 || degree == 270);
                int screenWidth = reverse ? viewH : viewW;
                int screenHeight = reverse ? viewW : viewH;
                int[] viewport = calcFitViewport(dw, dh, screenWidth, screenHeight);
                dw = viewport[0];
                dh = viewport[1];
                x = viewport[2];
                y = viewport[3];
                break;
            default:
                break;
        }
        width = dw;
        height = dh;
        GLES20.glViewport(x, y, dw, dh);

        boolean reverseInverseY = false;
        if (mirrorMode == 1) {
            reverseInverseY = !useInverseY;
        } else if (mirrorMode == 2) {
            reverseInverseY = useInverseY;
        }
        boolean mirrorReverse = mirror ^ reverseInverseY;

        float scaleX = dh != 0 ? (dw / (float) dh) : 1.0f ;
        float scaleY = viewH != 0 ? (viewW / (float) viewH) : 1.0f;
        if (this.mirror != mirrorReverse ||this.rotation != rotation || this.scaleX != scaleX || this.scaleY != scaleY) {
            this.mirror = mirrorReverse;
            this.rotation = rotation;
            this.scaleX = scaleX;
            this.scaleY = scaleY;

            int degree = (720 - rotation) % 360;
            boolean reverse = (degree == 90 || degree == 270);
            int drawWidth = reverse ? dh : dw;
            int drawHeight = reverse ? dw : dh;
            float aspectRatio = drawWidth / (float) drawHeight;
            filter.setCoordinates(viewW, viewH, degree, TextureMatrix.getTextureCoords(Orientation.NORMAL, false, true), aspectRatio, !reverse && mirrorReverse, reverse && mirrorReverse);
            if (reverse) {
                filter.flipVertical();
            } else {
                filter.flipHorizontal();
            }
        }
        GLES20.glClearColor(0, 0, 0, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        filter.drawTexture(textureId);
        readPixels(x, y);
        if (current != null) {
            current.renderFrame();
        }
    }

    private void startThread(Object eglContext, Surface surface) {
        stopThread();
        synchronized (this) {
            renderThread = new HandlerThread(Decoder.decode(""));
            renderThread.start();
            handler = new RenderHandler(renderThread.getLooper());
            handler.setListener(this);
            if (eglContext != null && !(eglContext instanceof EGLContext)) {
                handler.useAltEgl = true;
                handler.sharedEglContext = (android.opengl.EGLContext) eglContext;
            } else {
                handler.useAltEgl = false;
                handler.javaEglContext = (EGLContext) eglContext;
            }
            handler.surface = surface;
            TXCLog.w(Decoder.decode(""),
                    Decoder.decode("") + renderThread.getName());
        }
        sendMessage(100);
    }

    private void stopThread() {
        synchronized (this) {
            if (handler != null) {
                RenderHandler.quitHandler(handler, renderThread);
                TXCLog.w(Decoder.decode(""),
                        Decoder.decode(""));
            }
            handler = null;
            renderThread = null;
        }
    }

    public void release() {
        TXCLog.i(Decoder.decode(""),
                Decoder.decode("") + this);
        stopThread();
    }

    public void queueFrame(final int textureId, final boolean mirror, final int rotation, final int w, final int h, final int viewW, final int viewH, final boolean flush, final boolean useInverseY) {
        GLES20.glFinish();
        synchronized (this) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            renderFrame(SurfaceRenderer.this, textureId, mirror, rotation, w, h, viewW, viewH, flush, useInverseY);
                        } catch (final Exception e) {
                            TXCLog.e(Decoder.decode(""),
                                    Decoder.decode("")
                                    + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    public void setSnapshotListener(SnapshotListener listener) {
        snapshotListener = listener;
        snapshotPending = true;
    }

    public void setSurface(Object eglContext, Surface surface) {
        TXCLog.i(Decoder.decode(""),
                Decoder.decode("") + surface + Decoder.decode("") + this);
        startThread(eglContext, surface);
    }

    public void post(Runnable task) {
        synchronized (this) {
            if (handler != null) {
                handler.post(task);
            }
        }
    }

    public Surface getSurface() {
        synchronized (this) {
            return (handler != null) ? handler.getSurface() : null;
        }
    }

    @Override
    public synchronized void onSurfaceCreated() {
        filter = new TextureRenderer();
        filterThread = Thread.currentThread();
        if (!filter.init()) {
            return;
        }
        filter.setBuffers(TextureMatrix.VERTEX_COORDS, TextureMatrix.getTextureCoords(Orientation.NORMAL, false, false));
    }

    @Override
    public synchronized void onSurfaceDestroyed() {
        if (filter != null && filterThread == Thread.currentThread()) {
            filter.release();
            filter = null;
        }
    }

    @Override
    public void onRenderDone() {
    }
}
