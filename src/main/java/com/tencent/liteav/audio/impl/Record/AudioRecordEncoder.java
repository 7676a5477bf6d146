/*
 * Wraps one MediaCodec AAC-LC encoder. start builds it, pushPcm queues a block and then drains
 * every ready output to the listener, and stop releases it. Every access to codec happens inside a
 * synchronized method, because drain is reached only from pushPcm. When no encoder can be created,
 * codec stays null and pushPcm drops its input.
 */
package com.tencent.liteav.audio.impl.Record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.tencent.liteav.audio.AudioDataListener;
import com.tencent.liteav.basic.log.TXCLog;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/** Encodes the PCM pushed to it as AAC with MediaCodec and hands each frame to its listener. */
public class AudioRecordEncoder {
    private MediaCodec codec;
    /**
     * The listener is held weakly, so once it has been collected, encoded frames are simply not
     * delivered.
     */
    private WeakReference<AudioDataListener> listener;
    private int sampleRate;
    private int channels;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    /** Bitrate in kbps; times of the PCM pushed are in milliseconds. */
    public synchronized void start(int frameMs, int sampleRate, int channels, int bitrate, WeakReference<AudioDataListener> listener) {
        // Any earlier codec is released first, so start can be called again with new settings.
        stop();
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.listener = listener;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate * 1000);
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            TXCLog.e("AudioRecordEncoder", "no AAC encoder", e);
            codec = null;
        }
    }

    public synchronized void pushPcm(byte[] data, long pts) {
        if (codec == null) return;
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            // A block larger than the free input space is cut to that space.
            input.put(data, 0, Math.min(data.length, input.remaining()));
            // pts arrives in milliseconds but MediaCodec takes microseconds, so 40 ms becomes
            // 40000.
            codec.queueInputBuffer(index, 0, input.position(), pts * 1000, 0);
        }
        drain();
    }

    private void drain() {
        while (true) {
            // A timeout of 0 polls without waiting. A format change is skipped and polling
            // continues, while any other negative code ends the drain.
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
            if (index < 0) return;
            ByteBuffer output = codec.getOutputBuffer(index);
            AudioDataListener target = listener.get();
            // Codec-config buffers are not passed on, so only audio frames reach the listener,
            // with their time converted back to milliseconds.
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && target != null) {
                byte[] frame = new byte[info.size];
                output.position(info.offset);
                output.get(frame);
                target.onEncodedAudio(frame, info.presentationTimeUs / 1000, sampleRate, channels, 0);
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    public synchronized void stop() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}
