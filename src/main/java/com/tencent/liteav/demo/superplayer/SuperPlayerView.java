/*
 * A FrameLayout that creates its own SurfaceView and a top bar of three buttons, and drives one
 * MediaPlayer at a time through the state field. playWithModel resets, then prepares
 * asynchronously; the prepared listener starts playback and applies any seek saved while loading,
 * and completion or an error moves to END. setState is the one place that relabels the play button
 * and starts or stops the once-a-second progress tick, which runs on the main-thread Handler.
 */
package com.tencent.liteav.demo.superplayer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.liteav.basic.log.TXCLog;

/**
 * A video view that plays a model's URL with Android's MediaPlayer, with back, play/pause and cast
 * controls, and reports its state and its progress in seconds to the callback.
 */
public class SuperPlayerView extends FrameLayout {
    public interface OnSuperPlayerViewCallback {
        void onStartFullScreenPlay();

        void onStopFullScreenPlay();

        void onClickFloatCloseBtn();

        void onClickSmallReturnBtn();

        void onStartFloatWindowPlay();

        void onComplete(Boolean isForcedToHorizontal);

        void onPause();

        void onStart();

        void onStop();

        void onShowToolBar(Boolean showSelect);

        void onToupingTapped();

        void onProgressUpdate(long progress, long total);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    private final Button playButton;
    private OnSuperPlayerViewCallback callback;
    private Activity activity;
    private MediaPlayer player;
    /**
     * The current surface holder, kept so that a player created later can be attached. It is null
     * while the surface is destroyed.
     */
    private SurfaceHolder display;
    /**
     * END means no media. LOADING lasts from playWithModel until the prepared callback.
     */
    private SuperPlayerDef.PlayerState state = SuperPlayerDef.PlayerState.END;
    /**
     * A seek target in seconds, saved until playback starts; -1 means none.
     */
    private int pendingSeek = -1;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // Reports whole seconds, so 65400 of 120000 ms becomes 65 of 120. It reposts itself
            // only while still playing.
            if (player != null && state == SuperPlayerDef.PlayerState.PLAYING) {
                reportProgress(player.getCurrentPosition() / 1000, player.getDuration() / 1000);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public SuperPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                display = holder;
                // A player created before the surface existed is given the display now.
                if (player != null) player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                display = null;
                // Detaching on destruction stops the player from drawing into a surface that is
                // gone.
                if (player != null) player.setDisplay(null);
            }
        });
        LinearLayout bar = new LinearLayout(context);
        Button back = addButton(bar, "Back");
        playButton = addButton(bar, "Pause");
        Button cast = addButton(bar, "Cast");
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        back.setOnClickListener(v -> {
            if (callback != null) callback.onStopFullScreenPlay();
        });
        playButton.setOnClickListener(v -> {
            // From PLAYING this button pauses. From any other state it calls onResume, which acts
            // only from PAUSE.
            if (state == SuperPlayerDef.PlayerState.PLAYING) {
                onPause();
            } else {
                onResume();
            }
        });
        cast.setOnClickListener(v -> {
            if (callback != null) callback.onToupingTapped();
        });
    }

    private static Button addButton(LinearLayout bar, String text) {
        Button button = new Button(bar.getContext());
        button.setText(text);
        bar.addView(button);
        return button;
    }

    public void setPlayerViewCallback(OnSuperPlayerViewCallback callback) {
        this.callback = callback;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void playWithModel(SuperPlayerModel model) {
        // The previous player is released and any pending seek is cleared, so seekTo must come
        // after playWithModel to take effect at start.
        resetPlayer();
        player = new MediaPlayer();
        state = SuperPlayerDef.PlayerState.LOADING;
        try {
            player.setDataSource(model.url);
        } catch (Exception e) {
            TXCLog.e("SuperPlayerView", "cannot play " + model.url, e);
            state = SuperPlayerDef.PlayerState.END;
            // With a bad data source, state returns to END and no listeners are attached.
            return;
        }
        if (display != null) player.setDisplay(display);
        player.setOnPreparedListener(mp -> {
            // MediaPlayer seeks in milliseconds, so a saved 30 becomes 30000.
            if (pendingSeek >= 0) mp.seekTo(pendingSeek * 1000);
            pendingSeek = -1;
            mp.start();
            setState(SuperPlayerDef.PlayerState.PLAYING);
            if (callback != null) callback.onStart();
        });
        player.setOnCompletionListener(mp -> {
            // The tick has already stopped, so the final report sends the total as the progress,
            // for example 120 of 120.
            int total = mp.getDuration() / 1000;
            setState(SuperPlayerDef.PlayerState.END);
            reportProgress(total, total);
            if (callback != null) callback.onComplete(true);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            TXCLog.e("SuperPlayerView", "player error " + what + "/" + extra);
            setState(SuperPlayerDef.PlayerState.END);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        player.prepareAsync();
    }

    private void reportProgress(long progress, long total) {
        if (callback != null) callback.onProgressUpdate(progress, total);
    }

    private void setState(SuperPlayerDef.PlayerState newState) {
        state = newState;
        playButton.setText(newState == SuperPlayerDef.PlayerState.PLAYING ? "Pause" : "Play");
        // Removing the tick before posting keeps at most one pending. The first report comes a
        // second after playback starts.
        handler.removeCallbacks(progressTick);
        if (newState == SuperPlayerDef.PlayerState.PLAYING) handler.postDelayed(progressTick, 1000);
    }

    /** Seeks to a position in seconds; before the media is ready, it is kept for the start. */
    public void seekTo(int seconds) {
        // Only a player in PLAYING or PAUSE seeks directly. In LOADING or END the target is stored
        // for the next prepared callback.
        if (player != null && (state == SuperPlayerDef.PlayerState.PLAYING || state == SuperPlayerDef.PlayerState.PAUSE)) {
            player.seekTo(seconds * 1000);
        } else {
            pendingSeek = seconds;
        }
    }

    public void onPause() {
        // Acts only while PLAYING, so repeated calls report onPause just once.
        if (player != null && state == SuperPlayerDef.PlayerState.PLAYING) {
            player.pause();
            setState(SuperPlayerDef.PlayerState.PAUSE);
            if (callback != null) callback.onPause();
        }
    }

    public void onResume() {
        if (player != null && state == SuperPlayerDef.PlayerState.PAUSE) {
            player.start();
            setState(SuperPlayerDef.PlayerState.PLAYING);
            if (callback != null) callback.onStart();
        }
    }

    public SuperPlayerDef.PlayerState getPlayerState() {
        return state;
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
            setState(SuperPlayerDef.PlayerState.END);
            // onStop is reported only when an activity has been set.
            if (callback != null && activity != null) callback.onStop();
        }
    }

    public void resetPlayer() {
        release();
        // The pending seek is cleared after release so that the next model does not inherit the
        // old target.
        pendingSeek = -1;
    }
}
