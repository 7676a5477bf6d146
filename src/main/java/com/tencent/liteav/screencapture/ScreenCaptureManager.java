package com.tencent.liteav.screencapture;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import player.bridge.Decoder;

import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.basic.util.SafeHandler;
import com.tencent.liteav.basic.util.TimeoutTimer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 屏幕录制管理器，负责：
 * <ol>
 * <li>管理录屏权限（{@link MediaProjection}）；</li>
 * <li>管理多个 {@link VirtualDisplay} 实例；</li>
 * <li>监控屏幕转动事件；</li>
 * </ol>
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCaptureManager {

    private static volatile ScreenCaptureManager      instance;
    private                 boolean                   portrait;
    private                 TimeoutTimer              timer;
    private                 MediaProjection           projection;
    private                 boolean                   stopped      = false;
    private final           Context                   appContext;
    private final           Map<Surface, VirtualDisplayEntry> displays     = new HashMap<>();

    // 主线程 Handler
    private final Handler handler;

    public static ScreenCaptureManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScreenCaptureManager.class) {
                if (instance == null) {
                    instance = new ScreenCaptureManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 虚拟显示状态回调接口。
     */
    public interface DisplayListener {
        /**
         * 虚拟显示创建成功或无法创建时被回调。
         */
        void onDisplayUpdated(boolean drawable, boolean blank);

        /**
         * 当屏幕方向变化时被回调。
         *
         * @param portrait 是否为竖屏
         */
        void onOrientationChanged(boolean portrait);

        /**
         * 已创建的虚拟显示因录屏权限停止而结束时被回调。
         */
        void onDisplayStopped();
    }

    public static class VirtualDisplayEntry {
        public VirtualDisplay virtualDisplay;
        public DisplayListener listener;
        public Surface         surface;
        public int             width;
        public int             height;

        private VirtualDisplayEntry() {
        }
    }

    public ScreenCaptureManager(Context context) {
        appContext = context.getApplicationContext();
        handler = new SafeHandler(Looper.getMainLooper());
        portrait = checkPortrait(context);
    }

    private void createVirtualDisplays() {
        for (VirtualDisplayEntry entry : this.displays.values()) {
            if (entry.virtualDisplay != null) {
                continue;
            }
            entry.virtualDisplay = this.projection.createVirtualDisplay(Decoder.decode(""),
                    entry.width, entry.height,
                    1,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    entry.surface, null, null);
            TXCLog.i(Decoder.decode(""), Decoder.decode("") + entry.virtualDisplay);
            if (entry.listener != null) {
                entry.listener.onDisplayUpdated(true, false);
            }
        }
    }

    private void releaseIfUnused(boolean delay) {
        if (!this.displays.isEmpty()) {
            return;
        }
        if (delay) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseIfUnused(false);
                }
            }, TimeUnit.SECONDS.toMillis(1));
            return;
        }
        // 释放录制权限
        TXCLog.i(Decoder.decode(""), Decoder.decode("") + this.projection);
        if (this.projection != null) {
            this.projection.unregisterCallback(this.projectionCallback);
            this.projection.stop();
            this.projection = null;
        }
        if (this.timer != null) {
            this.timer.stop();
            this.timer = null;
        }
    }

    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // MediaProjection 已停止
            TXCLog.e(Decoder.decode(""), Decoder.decode(""));
            Map<Surface, VirtualDisplayEntry> copied = new HashMap<>(displays);
            displays.clear();
            for (VirtualDisplayEntry entry : copied.values()) {
                if (entry.listener == null) {
                    continue;
                }
                if (entry.virtualDisplay != null) {
                    entry.listener.onDisplayStopped();
                } else {
                    entry.listener.onDisplayUpdated(false, false);
                }
            }
            releaseIfUnused(false);
        }
    };

    private TimeoutTimer.TimeoutListener timeoutListener = new TimeoutTimer.TimeoutListener() {
        @Override
        public void onTimeout() {
            boolean isPortrait = checkPortrait(appContext);
            if (portrait == isPortrait) {
                return;
            }
            portrait = isPortrait;
            for (VirtualDisplayEntry displayEntry : displays.values()) {
                if (displayEntry.listener == null) {
                    continue;
                }
                displayEntry.listener.onOrientationChanged(isPortrait);
            }
        }
    };

    private boolean checkPortrait(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Decoder.decode(""));
        if (wm == null) {
            return true;
        }
        int rotation = wm.getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    public void setMediaProjection(MediaProjection aProjection) {
        this.stopped = false;
        if (aProjection == null) {
            Map<Surface, VirtualDisplayEntry> copied = new HashMap<>(displays);
            displays.clear();
            for (VirtualDisplayEntry entry : copied.values()) {
                if (entry.listener == null) {
                    continue;
                }
                entry.listener.onDisplayUpdated(false, true);
            }
            return;
        }

        TXCLog.i(Decoder.decode(""), Decoder.decode("") + aProjection);

        // 全局唯一的 MediaProjection，需要注册 onStop 回调
        if (this.projection != null && this.projection != aProjection) {
            this.projection.unregisterCallback(this.projectionCallback);
            this.projection.stop();
        }
        if (this.timer != null) {
            this.timer.stop();
        }
        this.projection = aProjection;
        this.projection.registerCallback(this.projectionCallback, this.handler);

        // 已注册的 VirtualDisplay 将生效
        createVirtualDisplays();

        // 创建定时器，用于监控屏幕转动
        this.timer = new TimeoutTimer(Looper.getMainLooper(), this.timeoutListener);
        this.timer.start(50, 50);

        // 1s后检查如果没有新的 displays 则释放录制权限
        releaseIfUnused(true);

    }
}
