package com.tencent.liteav.muxer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;

import player.bridge.Decoder;

import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.muxer.jni.TXSWMuxerJNI;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SoftwareMuxer implements Muxer {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                              成员变量
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = Decoder.decode("");

    public static float halfSpeed = 0.5f;
    public static float mildSlowSpeed = 0.8f;
    public static float fastSpeed = 1.25f;
    public static float doubleSpeed = 2.0f;

    private int playbackSpeedMode = 2; // 录制速度模式

    private TXSWMuxerJNI muxer;                       ///< 软件合成器
    private String      outputPath      = null;
    private MediaFormat videoFormat     = null;
    private MediaFormat audioFormat     = null;
    private int         frameCounter    = 0;
    private int         sampleCounter   = 0;
    private boolean     started         = false;
    private boolean     keyFrameWritten = false;

    // 通过队列对视频帧和音频帧按时间戳排序后交错送入合成器
    private ConcurrentLinkedQueue<PendingFrame> videoQueue   = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<PendingFrame> audioQueue   = new ConcurrentLinkedQueue<>();
    private long                                basePts      = -1;
    private long                                lastVideoPts = -1;
    private long                                lastAudioPts = -1;

    public static class PendingFrame {
        public ByteBuffer          buffer;
        public MediaCodec.BufferInfo info;

        public PendingFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            this.buffer = buffer;
            this.info = info;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public MediaCodec.BufferInfo getInfo() {
            return info;
        }
    }

    /**
     * 把指定时间之前的音频帧全部合成
     */
    private void drainAudioBefore(long ts) {
        while (audioQueue.size() > 0) {
            long pooledAudioTimeUs = 0;
            if (audioQueue.peek().getInfo() == null) {
                TXCLog.e(TAG, Decoder.decode(""));
                audioQueue.remove();
                continue;
            } else {
                pooledAudioTimeUs = audioQueue.peek().getInfo().presentationTimeUs;
            }
            if (pooledAudioTimeUs >= ts) {
                break;
            }
            PendingFrame audioFrame = audioQueue.poll();
            writeAudio(audioFrame.getBuffer(), audioFrame.getInfo());
        }
    }

    private void enqueueFrame(boolean isVideo, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (buffer == null || info == null) {
            return;
        }
        // 拷贝一份
        ByteBuffer bufferCopy = ByteBuffer.allocateDirect(buffer.capacity());
        buffer.rewind();
        if (info.size > 0) {
            buffer.limit(info.offset + info.size);
            buffer.position(info.offset);
        }
        bufferCopy.rewind();
        bufferCopy.put(buffer);

        MediaCodec.BufferInfo infoCopy = new MediaCodec.BufferInfo();
        infoCopy.set(0, info.size, info.presentationTimeUs, info.flags);
        PendingFrame frame = new PendingFrame(bufferCopy, infoCopy);
        ConcurrentLinkedQueue<PendingFrame> queue = null;
        if (isVideo) {
            if (videoQueue.size() >= 200) {
                TXCLog.e(TAG, Decoder.decode(""));
                return;
            }
            queue = videoQueue;
        } else {
            queue = audioQueue;
        }
        queue.add(frame);
    }

    private void writeVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        long presentationTimeUs = info.presentationTimeUs - basePts;

        // 当pts为负数时，取上一帧的pts
        if (presentationTimeUs < 0) {
            TXCLog.e(TAG, Decoder.decode("")
                    + basePts + Decoder.decode("")
                    + info.presentationTimeUs);
            presentationTimeUs = lastVideoPts > 0 ? (lastVideoPts) : 0;
        }

        if (presentationTimeUs < lastVideoPts) {
            TXCLog.w(TAG, Decoder.decode("")
                    + presentationTimeUs + Decoder.decode("") + lastVideoPts + Decoder.decode(""));
        } else {
            lastVideoPts = presentationTimeUs;
        }
        switch (playbackSpeedMode) {
            case 2: {
                break;
            }
            case 3:
                presentationTimeUs = (long) (presentationTimeUs * mildSlowSpeed);
                break;
            case 4:
                presentationTimeUs = (long) (presentationTimeUs * halfSpeed);
                break;
            case 1:
                presentationTimeUs = (long) (presentationTimeUs * fastSpeed);
                break;
            case 0:
                presentationTimeUs = (long) (presentationTimeUs * doubleSpeed);
                break;
            default:
                break;
        }

        info.presentationTimeUs = presentationTimeUs;
        try {
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            muxer.a(buffer, 1,
                    info.offset,
                    info.size,
                    (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 1 : 0,
                    info.presentationTimeUs);
            if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                this.keyFrameWritten = true;
            }
        } catch (IllegalStateException e) {
            TXCLog.e(TAG, Decoder.decode("") + e);
        } catch (IllegalArgumentException e) {
            TXCLog.e(TAG, Decoder.decode("") + e);
        }
    }

    private ByteBuffer getAudioCodecConfig() {
        ByteBuffer result = audioFormat.getByteBuffer(Decoder.decode(""));
        if (result != null) {
            result.position(0);
        }
        return result;
    }

    private void writeAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        long presentationTimeUs = info.presentationTimeUs - basePts;

        if (basePts < 0 || presentationTimeUs < 0) {
            TXCLog.w(TAG, Decoder.decode("") + basePts + Decoder.decode("")
                    + info.presentationTimeUs);
            return;
        }

        // 保证音频时间戳递增
        if (presentationTimeUs < lastAudioPts) {
            TXCLog.e(TAG, Decoder.decode("")
                    + presentationTimeUs + Decoder.decode("") + lastAudioPts + Decoder.decode(""));
            presentationTimeUs = lastAudioPts + 1;
        } else {
            lastAudioPts = presentationTimeUs;
        }
        switch (playbackSpeedMode) {
            case 2: {
                break;
            }
            case 3:
                presentationTimeUs = (long) (presentationTimeUs * mildSlowSpeed);
                break;
            case 4:
                presentationTimeUs = (long) (presentationTimeUs * halfSpeed);
                break;
            case 1:
                presentationTimeUs = (long) (presentationTimeUs * fastSpeed);
                break;
            case 0:
                presentationTimeUs = (long) (presentationTimeUs * doubleSpeed);
                break;
            default:
                break;
        }

        info.presentationTimeUs = presentationTimeUs;

        try {
            // 音频不存在I帧的概念
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            muxer.a(buffer, 0,
                    info.offset,
                    info.size,
                    info.flags,
                    info.presentationTimeUs);
        } catch (IllegalStateException e) {
            TXCLog.e(TAG, Decoder.decode("") + e);
        } catch (IllegalArgumentException e) {
            TXCLog.e(TAG, Decoder.decode("") + e);
        }
    }

    private ByteBuffer getVideoSps() {
        return videoFormat.getByteBuffer(Decoder.decode(""));
    }

    private ByteBuffer getVideoPps() {
        return videoFormat.getByteBuffer(Decoder.decode(""));
    }

    private long getEarliestQueuedPts() {
        long earliestPts = 0;
        if (videoQueue.size() > 0) {
            earliestPts = videoQueue.peek().getInfo().presentationTimeUs;
        }
        if (audioQueue.size() > 0) {
            PendingFrame pendingFrame = audioQueue.peek();
            if (pendingFrame != null && pendingFrame.getInfo() != null) {
                long audioPts = pendingFrame.getInfo().presentationTimeUs;
                if (earliestPts > audioPts) {
                    earliestPts = audioPts;
                }
            }
        }
        return earliestPts;
    }

    private void drainAll() {
        while (videoQueue.size() > 0) {
            PendingFrame videoFrame = videoQueue.poll();
            writeVideo(videoFrame.getBuffer(), videoFrame.getInfo());
        }
        while (audioQueue.size() > 0) {
            PendingFrame audioFrame = audioQueue.poll();
            writeAudio(audioFrame.getBuffer(), audioFrame.getInfo());
        }
    }

    private void drainVideoSynced() {
        while (videoQueue.size() > 0) {
            PendingFrame videoFrame = videoQueue.poll();
            drainAudioBefore(videoFrame.getInfo().presentationTimeUs);
            writeVideo(videoFrame.getBuffer(), videoFrame.getInfo());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    //                              外部接口
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    synchronized public int start() {
        if (outputPath == null || outputPath.isEmpty()) {
            TXCLog.e(TAG, Decoder.decode(""));
            return -1;
        }
        if (!isConfigured()) {
            TXCLog.e(TAG, Decoder.decode(""));
            return -2;
        }
        if (muxer != null) {
            TXCLog.w(TAG, Decoder.decode(""));
            return 0;
        }

        TXCLog.d(TAG, Decoder.decode(""));
        muxer = new TXSWMuxerJNI();
        TXSWMuxerJNI.AVOptions options = new TXSWMuxerJNI.AVOptions();

        if (videoFormat != null) {
            options.videoWidth = videoFormat.getInteger(Decoder.decode(""));
            options.videoHeight = videoFormat.getInteger(Decoder.decode(""));
            if (videoFormat.containsKey(Decoder.decode(""))) {
                options.videoGOP = videoFormat.getInteger(Decoder.decode(""));
            } else {
                options.videoGOP = 3;
            }
        }
        if (audioFormat != null) {
            options.audioChannels = audioFormat.getInteger(Decoder.decode(""));
            options.audioSampleRate = audioFormat.getInteger(Decoder.decode(""));
        }

        ByteBuffer videoSPS = getVideoSps();
        ByteBuffer videoPPS = getVideoPps();
        ByteBuffer audioCodecConfig = null;
        if (audioFormat != null) {
            audioCodecConfig = getAudioCodecConfig();
        }
        if (videoSPS == null || videoPPS == null) {
            TXCLog.e(TAG, Decoder.decode(""));
            return -3;
        }
        if (audioFormat != null && audioCodecConfig == null) {
            TXCLog.e(TAG, Decoder.decode(""));
            return -3;
        }

        muxer.a(videoSPS, videoSPS.capacity(), videoPPS, videoPPS.capacity());
        if (audioFormat != null) {
            muxer.a(audioCodecConfig, audioCodecConfig.capacity());
        }

        muxer.a(options);

        muxer.a(outputPath);

        muxer.a();
        basePts = -1;
        started = true;
        keyFrameWritten = false;

        lastVideoPts = -1;
        lastAudioPts = -1;

        return 0;
    }

    @Override
    synchronized public int stop() {
        if (muxer == null) {
            return 0;
        }

        // 把已缓存的所有音视频消息都合成了
        drainAll();

        TXCLog.d(TAG, Decoder.decode("") + started +
                Decoder.decode("") + keyFrameWritten);

        try {
            if (started && keyFrameWritten) {
                muxer.b();
            }
            muxer.c();
            muxer = null;
        } catch (Exception e) {
            TXCLog.e(TAG, Decoder.decode("") + e);
            return -1;
        } finally {
            started = false;
            muxer = null;
            keyFrameWritten = false;

            videoQueue.clear();
            audioQueue.clear();
            videoFormat = null;
            audioFormat = null;

            lastVideoPts = -1;
            lastAudioPts = -1;
        }

        return 0;
    }

    @Override
    synchronized public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;

        if (!TextUtils.isEmpty(outputPath)) {
            // 确保文件父目录存在
            File videoFile = new File(this.outputPath);
            File dir = videoFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }

            // 确保新文件一定出现（无论是存在或者不存在，都进行刷新）
            if (videoFile.exists()) {
                videoFile.delete();
            }

            try {
                videoFile.createNewFile();
            } catch (IOException e) {
                TXCLog.e(TAG, Decoder.decode(""), e);
            }
        }
    }

    @Override
    synchronized public void setVideoFormat(MediaFormat format) {
        TXCLog.d(TAG, Decoder.decode("") + format);
        videoFormat = format;
        videoQueue.clear();
    }

    @Override
    synchronized public boolean isConfigured() {
        return videoFormat != null;
    }

    @Override
    synchronized public void setAudioFormat(MediaFormat format) {
        TXCLog.d(TAG, Decoder.decode("") + format);
        audioFormat = format;
        audioQueue.clear();
    }

    synchronized public void writeVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (muxer == null) {
            enqueueFrame(true, buffer, info);
            TXCLog.w(TAG, Decoder.decode("") + info.presentationTimeUs);
            return;
        }
        if (basePts < 0) {
            // 以最早入队的帧时间戳为基准，使写入的时间戳从0开始
            enqueueFrame(true, buffer, info);
            basePts = getEarliestQueuedPts();
            TXCLog.d(TAG, Decoder.decode("") + basePts);
            drainVideoSynced();
        } else {
            drainAudioBefore(info.presentationTimeUs);
            writeVideo(buffer, info);
        }
    }

    @Override
    synchronized public void writeVideo(byte[] byteBuf, int offset, int size, long pts, int flags) {
        ByteBuffer videoBuf = ByteBuffer.allocateDirect(size);
        videoBuf.put(byteBuf, offset, size);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.presentationTimeUs = pts;
        info.offset = 0;
        info.size = size;
        info.flags = flags;
        writeVideoFrame(videoBuf, info);
    }

    synchronized public void writeAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        enqueueFrame(false, buffer, info);
    }

    @Override
    synchronized public void writeAudio(byte[] byteBuf, int offset, int size, long pts, int flags) {
        ByteBuffer audioBuf = ByteBuffer.allocateDirect(size);
        audioBuf.put(byteBuf, offset, size);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.presentationTimeUs = pts;
        info.offset = 0;
        info.size = size;
        info.flags = flags;

        writeAudioFrame(audioBuf, info);
    }
}
