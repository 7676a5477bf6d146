/*
 * Tests the full-screen player activity on Robolectric's MediaPlayer shadow, moving time forward
 * by idling the main looper. The activity starts with a URL and a start position in seconds and
 * reports progress to ListenerHolder's listener. When it leaves, it returns the position in its
 * result: OK at the end of the video, CANCELED through the back control. Activity pause, resume
 * and destroy are checked to pause, resume and end playback.
 */
package com.jallanor.sp1;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.tencent.liteav.demo.superplayer.SuperPlayerDef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import player.bridge.ListenerHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullScreenPlayActivityTest {
    private static final String URL = "http://127.0.0.1:1/video.mp4";
    /**
     * Each position passed to ListenerHolder's listener, in order.
     */
    private final List<Long> reported = new ArrayList<>();

    @Before
    public void registerMedia() {
        // The host's part: Robolectric's MediaPlayer plays a 65 s video, ready after 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(65000, 100));
        ListenerHolder.listener = reported::add;
    }

    /**
     * Starts at position seconds, then idles 200 ms so the 100 ms preparation finishes and
     * playback begins.
     */
    private ActivityController<FullScreenPlayActivity> start(int position) {
        Intent intent = new Intent().putExtra("AwgHGCYWCg==", URL).putExtra("AwgHGCMWCQEBARUS", position);
        ActivityController<FullScreenPlayActivity> controller = Robolectric.buildActivity(FullScreenPlayActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return controller;
    }

    /**
     * The shadow player's position moves with the main looper's clock, so idling stands in for
     * watching.
     */
    private static void play(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playsFromThePositionReportsEvery30sAndFinishesOkWithThePosition() {
        FullScreenPlayActivity activity = start(10).get();
        assertEquals(SuperPlayerDef.PlayerState.PLAYING, activity.videoLayout.playerView.getPlayerState());
        play(1);
        // Started at 10 s, one second later the position is 11.
        assertEquals(11, activity.videoLayout.currentPosition);
        play(60);
        // Starting at 10 and running to the end at 65, reports fall only at 30 s and 60 s, not at
        // the start or the end.
        assertEquals(Arrays.asList(30L, 60L), reported);
        // Reaching the end at 65 s finishes the activity with RESULT_OK and the end position.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(65L, shadowOf(activity).getResultIntent().getLongExtra("AxYJBgEBFRU=", -1));
    }

    @Test
    public void theBackControlLeavesEarlyWithCanceledAndThePosition() {
        FullScreenPlayActivity activity = start(0).get();
        play(5);
        ViewGroup controls = (ViewGroup) activity.videoLayout.playerView.getChildAt(1);
        // The first child of the controls bar is the back control.
        controls.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Five seconds in, so the position returned is 5.
        assertEquals(5L, shadowOf(activity).getResultIntent().getLongExtra("AxYJBgEBFRU=", -1));
    }

    @Test
    public void pauseAndResumeFollowTheActivityAndDestroyReleases() {
        ActivityController<FullScreenPlayActivity> controller = start(0);
        VideoLayout layout = controller.get().videoLayout;
        controller.pause();
        assertEquals(SuperPlayerDef.PlayerState.PAUSE, layout.playerView.getPlayerState());
        // While paused, ten seconds of clock leave the position at 0.
        play(10);
        assertEquals(0, layout.currentPosition);
        controller.resume();
        assertEquals(SuperPlayerDef.PlayerState.PLAYING, layout.playerView.getPlayerState());
        play(2);
        assertEquals(2, layout.currentPosition);
        // Destroy ends playback but does not finish the activity.
        controller.pause().destroy();
        assertEquals(SuperPlayerDef.PlayerState.END, layout.playerView.getPlayerState());
        assertFalse(controller.get().isFinishing());
    }
}
