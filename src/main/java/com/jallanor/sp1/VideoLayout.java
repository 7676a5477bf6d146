package com.jallanor.sp1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import player.bridge.PlayChangeListener;
import player.bridge.ListenerHolder;
import player.bridge.DeviceSelectListener;
import player.bridge.TpControlListener;
import player.bridge.Decoder;
import player.bridge.RendererController;

import com.FYshipin.fy1.R;
import com.tencent.liteav.demo.superplayer.SuperPlayerDef;
import com.tencent.liteav.demo.superplayer.SuperPlayerGlobalConfig;
import com.tencent.liteav.demo.superplayer.SuperPlayerModel;
import com.tencent.liteav.demo.superplayer.SuperPlayerView;

import org.cybergarage.upnp.Device;

public class VideoLayout extends FrameLayout {
    public SuperPlayerView playerView;
    public Activity        activity;
    public PlayChangeListener listener;

    public Device                       device;
    public String                       videoUrl;
    public long                         currentPosition;
    public long                         duration;
    public long                         lastReportPosition;
    public TpControlLayout controlLayout;

    @SuppressLint("ClickableViewAccessibility")
    public VideoLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.viewlayout, this);
        currentPosition = 0;
        duration = 0;
        initPlayerView();
    }

    public final void initPlayerView() {
        playerView = findViewById(R.id.main_super_player_view);
        playerView.setPlayerViewCallback(new SuperPlayerView.OnSuperPlayerViewCallback() {
            @Override
            public void onStartFullScreenPlay() {
            }

            @Override
            public void onStopFullScreenPlay() {
                finishPlayback(currentPosition == duration && duration != 0, null);
            }

            @Override
            public void onClickFloatCloseBtn() {
            }

            @Override
            public void onClickSmallReturnBtn() {
            }

            @Override
            public void onStartFloatWindowPlay() {
            }

            @Override
            public void onComplete(Boolean isForcedToHorizontal) {
                finishPlayback(isForcedToHorizontal, null);
            }

            @Override
            public void onPause() {
                activity.getWindow().setFlags(~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onStart() {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            @Override
            public void onStop() {
                activity.getWindow().setFlags(~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }


            @Override
            public void onShowToolBar(Boolean showSelect) {
            }

            @Override
            public void onToupingTapped() {
                if (RendererController.getInstance().device != null) {
                    onDeviceChosen(VideoLayout.this, RendererController.getInstance().device);
                } else {
                    requestDeviceSelection(VideoLayout.this);
                }
            }

            @Override
            public void onProgressUpdate(long progress, long total) {
                // Report the position only once it has moved by at least 30
                final long passDiff = Math.abs(progress - lastReportPosition);
                if (passDiff >= 30) {
                    lastReportPosition = progress;
                    ListenerHolder.listener.onProgress(progress);
                }
                currentPosition = progress;
                duration = total;
                if (progress == total && progress > 0) {
                    finishPlayback(true, null);
                }
            }
        });
        SuperPlayerGlobalConfig config = SuperPlayerGlobalConfig.getInstance();
        config.enableFloatWindow = false;
        config.maxCacheItem = 5;
        config.enableHWAcceleration = true;
        config.renderMode = 1;
    }

    public void finishPlayback(boolean success, String message) {
        listener.onPlayChanged(this, success, message, currentPosition);
    }

    public final void setFullScreen(boolean full) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().getDecorView().getSystemUiVisibility();
        activity.getWindow().getDecorView().setSystemUiVisibility(full ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void releasePlayer() {
        playerView.release();
        playerView.resetPlayer();
    }

    public void pausePlayer() {
        playerView.onPause();
    }

    public void resumePlayer() {
        if (playerView.getPlayerState() == SuperPlayerDef.PlayerState.PAUSE) {
            if (playerView.getVisibility() == VISIBLE)
                playerView.onResume();
        }
        if (controlLayout != null) {
            controlLayout.release();
        }
    }

    public final void showDeviceSelector() {
        setFullScreen(true);
        new DevicesSelectDialog(activity, device, new DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DevicesSelectDialog dialog, Device target) {
                onDeviceChosen(VideoLayout.this, target);
            }
        }).show();
    }

    public final void startRemotePlayback(Device target) {
        playerView.onPause();
        playerView.setVisibility(INVISIBLE);

        controlLayout = new TpControlLayout(getContext(), null);
        controlLayout.device = target;
        controlLayout.setActivity(activity);
        controlLayout.closeListener = new TpControlListener() {
            @Override
            public void onControlChanged(TpControlLayout layout, long progress, boolean prepared, boolean ended) {
                currentPosition = progress;
                removeView(layout);
                if (ended) {
                    finishPlayback(prepared, null);
                } else {
                    playerView.seekTo((int) currentPosition);
                    playerView.onResume();
                    playerView.setVisibility(VISIBLE);
                }
            }
        };
        addView(controlLayout, new ViewGroup.LayoutParams(getWidth(), getHeight()));
        controlLayout.playDevice(videoUrl, target, currentPosition, duration);
    }
    public static void onDeviceChosen(VideoLayout layout, Device device) {
        layout.startRemotePlayback(device);
    }

    public static void requestDeviceSelection(VideoLayout layout) {
        layout.showDeviceSelector();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        playerView.setActivity(activity);
    }


    public void setVideoUrl(String url, int seekPosition) {
        videoUrl = url;
        SuperPlayerModel model = new SuperPlayerModel();
        model.title = Decoder.decode("");
        model.url = videoUrl;
        playerView.playWithModel(model);
        playerView.seekTo(seekPosition);
    }

}
