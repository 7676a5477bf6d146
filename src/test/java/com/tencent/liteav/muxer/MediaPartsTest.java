/*
 * Tests the recording and muxing classes under Robolectric. MuxerSelector picks a writer from its
 * type and from a saved retry count. MediaMuxerWriter holds samples until it starts, then rebases
 * their times. SoftwareMuxer refuses to start when it is missing inputs. VideoRecorder runs start
 * to completion on pass-through codecs. ScreenCaptureManager releases a projection that goes
 * unused. The RecordingMuxer shadow logs every written sample as "track@time" into a static list,
 * which the writer test clears before it uses it.
 */
package com.tencent.liteav.muxer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.os.Looper;

import com.tencent.liteav.basic.util.MediaUtils;
import com.tencent.liteav.recorder.VideoRecorder;
import com.tencent.liteav.screencapture.ScreenCaptureManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaPartsTest.RecordingMuxer.class)
public class MediaPartsTest {
    /** Robolectric's MediaMuxer (the host's), also noting each sample's track and time. */
    @Implements(MediaMuxer.class)
    public static class RecordingMuxer extends ShadowMediaMuxer {
        /**
         * The list is static and outlives each test, so any test that reads it has to clear it
         * first.
         */
        static final List<String> samples = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf, int offset, int size, long presentationTimeUs, int flags) {
            // The sample is logged before it is handed to Robolectric's muxer, so the list keeps
            // the write order.
            samples.add(trackIndex + "@" + presentationTimeUs);
            ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs, flags);
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static Object chosen(MuxerSelector selector) {
        // The selector's choice is read from its private "muxer" field, so renaming that field
        // breaks these checks.
        return ReflectionHelpers.getField(selector, "muxer");
    }

    @Test
    public void selectorPicksByTypeAndBySavedConfig() {
        assertTrue(chosen(new MuxerSelector(context(), 0)) instanceof SoftwareMuxer);
        assertTrue(chosen(new MuxerSelector(context(), 1)) instanceof MediaMuxerWriter);
        assertTrue(chosen(new MuxerSelector(context(), 2)) instanceof MediaMuxerWriter);
        // commit() writes synchronously, so the next selector already sees retry_count 1. Type 2
        // then falls back to SoftwareMuxer, where two lines above it gave MediaMuxerWriter.
        context().getSharedPreferences("liteav_config", Context.MODE_PRIVATE).edit().putInt("retry_count", 1).commit();
        assertTrue(chosen(new MuxerSelector(context(), 2)) instanceof SoftwareMuxer);
    }

    @Test
    public void mediaMuxerWriterQueuesUntilStartThenRebasesOnTheEarliestSample() throws Exception {
        RecordingMuxer.samples.clear();
        MediaMuxerWriter writer = new MediaMuxerWriter();
        File out = new File(context().getFilesDir(), "out/clip.mp4");
        writer.setOutputPath(out.getPath());
        // With a path but no formats, start gives -2.
        assertEquals(-2, writer.start());
        writer.setVideoFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64));
        // A failed start leaves nothing behind: samples still queue until a start that works.
        writer.setAudioFormat(new MediaFormat());
        // A video format paired with an empty audio format gives -7.
        assertEquals(-7, writer.start());
        writer.setAudioFormat(MediaUtils.createAudioFormat(44100, 1, 2));
        byte[] data = {1, 2, 3, 4};
        // Samples written before start are held. The earliest of them, 1_000_500 µs, later becomes
        // time zero.
        writer.writeAudio(data, 0, 4, 1_000_500, 0);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(2, 4, 1_001_000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        // Offset 2 and size 4 pick out the bytes 1, 2, 3 and 4, which skips the two leading 9s.
        writer.writeVideoBuffer(ByteBuffer.wrap(new byte[]{9, 9, 1, 2, 3, 4}), info);
        assertTrue(writer.isConfigured());
        assertEquals(0, writer.start());
        writer.writeVideo(data, 0, 4, 1_002_000, 0);
        writer.writeAudio(data, 0, 4, 1_000_000, 0);
        writer.writeAudio(data, 0, 4, 1_003_000, 0);
        writer.writeVideo(data, 0, 4, 1_001_500, 0);
        // With the base at 1_000_500, the times map as follows: 1_001_000 to 500, 1_002_000 to
        // 1500, 1_000_500 to 0, 1_003_000 to 2500 and 1_001_500 to 1000. The audio at 1_000_000
        // falls before the base and is logged nowhere.
        assertEquals(0, writer.stop());
        // Video track 0, audio track 1; times from the earliest queued sample; a late audio
        // sample is dropped and a late video one is written as it is.
        assertEquals(Arrays.asList("0@500", "0@1500", "1@0", "1@2500", "0@1000"), RecordingMuxer.samples);
        // The file holds five samples of the same four bytes, which is 20 bytes, and nothing else.
        assertEquals("[1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4]", Arrays.toString(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void softwareMuxerNeedsAPathAndAVideoFormat() {
        SoftwareMuxer muxer = new SoftwareMuxer();
        // Without a path, start gives -1. With a path but no video format, it gives -2, and stop
        // still reports 0 on a muxer that never started.
        assertEquals(-1, muxer.start());
        muxer.setOutputPath(new File(context().getFilesDir(), "sw.bin").getPath());
        assertEquals(-2, muxer.start());
        assertFalse(muxer.isConfigured());
        assertEquals(0, muxer.stop());
    }

    @Test
    public void recorderStartsEncodesStopsAndCompletes() throws Exception {
        // The host's AAC encoder: Robolectric's codec, passing bytes through.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        String path = VideoRecorder.createOutputPath(context(), "clip.mp4");
        // createOutputPath puts the bare file name into the app's external Movies directory.
        assertEquals(new File(context().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "clip.mp4").getPath(), path);
        VideoRecorder recorder = new VideoRecorder(context());
        List<String> done = new ArrayList<>();
        recorder.setListener(new VideoRecorder.RecordListener() {
            public void onRecordProgress(long value) { }
            public void onRecordComplete(int result, String details, String outputPath, String coverPath) { done.add(result + " " + outputPath); }
        });
        VideoRecorder.RecordConfig config = new VideoRecorder.RecordConfig();
        config.outputPath = path;
        config.audioChannels = 1;
        config.audioSampleRate = 44100;
        recorder.start(config);
        recorder.pushAudioData(new byte[32], 10);
        recorder.pushVideoFrame(3, 40);
        recorder.stop();
        // Completion is checked only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one completion is expected, with result 0 and the path that was configured.
        assertEquals(Arrays.asList("0 " + path), done);
    }

    @Test
    public void anUnusedProjectionIsReleasedAfterASecond() {
        List<String> calls = new ArrayList<>();
        // The proxy answers every IMediaProjection call by logging the method name and returning
        // false, 0 or null according to the return type. That lets the test see whether stop was
        // ever called.
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                });
        // MediaProjection is built through its non-public (Context, IMediaProjection) constructor
        // by reflection.
        MediaProjection projection = ReflectionHelpers.callConstructor(MediaProjection.class,
                ReflectionHelpers.ClassParameter.from(Context.class, context()),
                ReflectionHelpers.ClassParameter.from(IMediaProjection.class, impl));
        ScreenCaptureManager.getInstance(context()).setMediaProjection(projection);
        // After 900 ms of looper time stop has not been called yet, and after 1100 ms it has,
        // which places the release delay between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(calls.contains("stop"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(calls.contains("stop"));
    }
}
