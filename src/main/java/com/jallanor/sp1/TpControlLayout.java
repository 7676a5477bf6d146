package com.jallanor.sp1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import player.bridge.DeviceSelectListener;
import player.bridge.TpControlListener;
import player.bridge.Decoder;
import player.bridge.RendererController;
import player.bridge.PlaybackListener;

import com.FYshipin.fy1.R;
import com.tencent.liteav.demo.superplayer.ui.StatusBar;

import org.cybergarage.upnp.Device;

public class TpControlLayout extends FrameLayout {

    public Activity     activity;
    public TextView     timeText;
    public TextView     maxTimeText;
    public Button       playButton;
    public LinearLayout lightContainer;
    public ProgressBar  lightProgress;
    public ImageView    lightImageView;
    public Button       centerSwitch;
    public Button       disconnectButton;
    public Button       bottomSwitch;
    public TextView     statusText;
    public TextView     deviceNameText;
    public SeekBar      seekBar;
    public ProgressBar  loadingBar;
    public StatusBar    statusBar;
    public Boolean      isPlaying;


    public boolean  prepared;
    public String   videoUrl;
    public Device   device;
    public long     startTime;
    public long     duration;
    public int      currentPosition;
    public boolean  started;
    public TpControlListener closeListener;


    public TpControlLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.tpcontrollayout, this);
        timeText = findViewById(R.id.tpc_timeText);
        maxTimeText = findViewById(R.id.tpc_maxTime);
        playButton = findViewById(R.id.tpc_playButton);
        lightContainer = findViewById(R.id.tpc_lightContainer);
        lightProgress = findViewById(R.id.tpc_lightProgress);
        lightImageView = findViewById(R.id.tpc_lightImageView);
        centerSwitch = findViewById(R.id.tpc_center_switch);
        bottomSwitch = findViewById(R.id.tpc_bottom_switch);
        disconnectButton = findViewById(R.id.tpc_disconnect);
        statusText = findViewById(R.id.tpc_d_status);
        deviceNameText = findViewById(R.id.tpc_d_name);
        loadingBar = findViewById(R.id.tpc_progressBar);
        isPlaying = false;
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlay();
            }
        });
        centerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDeviceDialog();
            }
        });
        bottomSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceDialog();
            }
        });
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitPlayer(true);
            }
        });
        seekBar = findViewById(R.id.tpc_seekBar);
        seekBar.setEnabled(true);
        findViewById(R.id.tp_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitPlayer(false);
            }
        });
        findViewById(R.id.tpc_addVoice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RendererController.getInstance().requestVolumeStep(true);
            }
        });
        statusBar = findViewById(R.id.statusbar);
        findViewById(R.id.tpc_subVoice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RendererController.getInstance().requestVolumeStep(false);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    updateProgress(progress, seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                System.out.println(Decoder.decode(""));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                System.out.println(Decoder.decode(""));
                RendererController.getInstance().seek(seekBar.getProgress());
            }
        });
    }

    public void exitPlayer(boolean ended) {
        RendererController.getInstance().endSession();
        closeListener.onControlChanged(this, this.started ? seekBar.getProgress() : startTime, this.prepared, ended);
    }

    public void release() {
    }

    public void setVoice(float progressValue) {
    }

    public void setVoice() {
    }

    public void setLight() {
    }

    public void togglePlay() {
        if (isPlaying) {
            RendererController.getInstance().pause();
        } else {
            RendererController.getInstance().play();
        }
    }

    public void showErrorDialog(final String message) {
        maxTimeText.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(Decoder.decode(""));
                builder.setMessage(message == null ? Decoder.decode("") : message);
                builder.setPositiveButton(Decoder.decode(""), null);
                builder.show();
            }
        });

    }

    public void playDevice(String videoUrl, Device device, long startTime, long duration) {
        if (device == null) return;
        this.videoUrl = videoUrl;
        this.device = device;
        this.startTime = startTime;
        this.duration = duration;
        deviceNameText.setText(device.getFriendlyName());
        loadingBar.setIndeterminate(false);
        loadingBar.setVisibility(VISIBLE);
        RendererController.getInstance().load(device, videoUrl, (int) startTime, new PlaybackListener() {
            @Override
            public void onStart() {
                isPlaying = true;
                started = true;
                statusText.post(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(Decoder.decode(""));
                        loadingBar.setIndeterminate(false);
                        loadingBar.setVisibility(GONE);
                        Drawable pauseImage = getResources().getDrawable(R.drawable.puash);
                        playButton.setBackground(pauseImage);
                        seekBar.setMax((int) TpControlLayout.this.duration);
                    }
                });
            }

            @Override
            public void onPause() {
                isPlaying = false;
                Drawable playImage = getResources().getDrawable(R.drawable.play);
                playButton.setBackground(playImage);
            }

            @Override
            public void onCompletion() {
                prepared = true;
                maxTimeText.post(new Runnable() {
                    @Override
                    public void run() {
                        exitPlayer(true);
                    }
                });
            }

            @Override
            public void onStop() {
                isPlaying = false;
                maxTimeText.post(new Runnable() {
                    @Override
                    public void run() {
                        exitPlayer(false);
                    }
                });
            }

            @Override
            public void onError(int what, int extra, String msg) {
                if (what == 1) {
                    showErrorDialog(msg);
                }
            }

            @Override
            public void onProgress(long progress, long total) {
                updateProgress(progress, total);
            }
        });
    }

    public void showDeviceDialog() {
        new DevicesSelectDialog(activity, device, new DeviceSelectListener() {
            @Override
            public void onDeviceSelected(DevicesSelectDialog dialog, Device target) {
                if (!device.equals(target))
                    playDevice(videoUrl, target, startTime, duration);
            }
        }).show();
    }


    public String formatTime(int secondsIn) {
        int hours;
        int minutes;
        int seconds;
        minutes = (secondsIn % 3600) / 60;
        hours = secondsIn / 3600;
        seconds = secondsIn % 60;
        if (hours == 0) {
            return String.format(Decoder.decode(""), minutes) + Decoder.decode("") + String.format(Decoder.decode(""), seconds);
        } else
            return String.format(Decoder.decode(""), hours) + Decoder.decode("") + String.format(Decoder.decode(""), minutes) + Decoder.decode("") + String.format(Decoder.decode(""), seconds);
    }

    public void updateProgress(final long progress, final long total) {
        duration = (int) total;
        currentPosition = (int) progress;
        maxTimeText.post(new Runnable() {
            @Override
            public void run() {
                maxTimeText.setText(formatTime((int) total));
                timeText.setText(formatTime((int) progress));
                seekBar.setMax((int) total);
                seekBar.setProgress((int) progress);
            }
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        statusBar.setActivity(activity);
    }
}
