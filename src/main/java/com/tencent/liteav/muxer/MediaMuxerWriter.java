package com.tencent.liteav.muxer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.text.TextUtils;

import player.bridge.Decoder;

import com.tencent.liteav.basic.log.TXCLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 系统MediaMuxer封装
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaMuxerWriter implements Muxer {

    public static float speedHalf = 0.5f;
    public static float speedSlow = 0.8f;
    public static float speedFast = 1.25f;
    public static float speedDouble = 2.0f;

    private MediaMuxer        muxer;
    private int speedMode = 2;  // 0:2 1:1.25 2:1 3:0.8 4:0.5

    private String        outputPath      = null;
    private MediaFormat   videoFormat     = null;
    private MediaFormat   audioFormat     = null;
    private int           audioTrackIndex = 0;
    private int           videoTrackIndex = 0;
    private boolean       started         = false;
    private boolean       keyFrameWritten = false;

    private ConcurrentLinkedQueue<Sample> videoQueue = new ConcurrentLinkedQueue<Sample>();
    private ConcurrentLinkedQueue<Sample> audioQueue = new ConcurrentLinkedQueue<Sample>();
    private long                          baseTimestampUs;

    private long lastVideoTimestampUs = -1;
    private long lastAudioTimestampUs = -1;

    public MediaMuxerWriter() {
        baseTimestampUs = -1;
    }

    public static class Sample {
        public ByteBuffer bufferBytes;
        public MediaCodec.BufferInfo bufferInfo;

        public Sample(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
            this.bufferBytes = byteBuffer;
            this.bufferInfo = bufferInfo;
        }

        public ByteBuffer getBufferBytes() {
            return bufferBytes;
        }

        public MediaCodec.BufferInfo getBufferInfo() {
            return bufferInfo;
        }
    }
    private void enqueue(boolean isVideo, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (byteBuffer == null || bufferInfo == null) {
            return;
        }

        ByteBuffer saveBuffer = ByteBuffer.allocateDirect(byteBuffer.capacity());
        byteBuffer.rewind();
        if (bufferInfo.size > 0) {
            byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
            byteBuffer.position(bufferInfo.offset);
        }
        saveBuffer.rewind();
        saveBuffer.put(byteBuffer);

        MediaCodec.BufferInfo saveBufferInfo = new MediaCodec.BufferInfo();
        saveBufferInfo.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);

        Sample sample = new Sample(saveBuffer, saveBufferInfo);

        if (isVideo) {
            if (videoQueue.size() < 200) {
                videoQueue.add(sample);
            } else {
                TXCLog.e(Decoder.decode(""), Decoder.decode(""));
            }
        } else {
            if (audioQueue.size() < 600) {
                audioQueue.add(sample);
            } else {
                TXCLog.e(Decoder.decode(""), Decoder.decode(""));
            }
        }
    }

    private void writeVideoSample(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        long time = bufferInfo.presentationTimeUs - baseTimestampUs;
        if (time < 0) {
            TXCLog.e(Decoder.decode(""), Decoder.decode("") + baseTimestampUs + Decoder.decode("") + bufferInfo.presentationTimeUs);
            time = 0 <= lastVideoTimestampUs? lastVideoTimestampUs: 0;
        }

        // 如果视频时间小于上一帧的，只告警，这一帧仍然写入
        if (time < lastVideoTimestampUs) {
            TXCLog.w(Decoder.decode(""), Decoder.decode("") + time + Decoder.decode("") + lastVideoTimestampUs + Decoder.decode(""));
        } else {
            lastVideoTimestampUs = time;
        }

        time =  getSpeedTimestamp(time);

        bufferInfo.presentationTimeUs = time;

        try {
            byteBuffer.position(bufferInfo.offset);
            byteBuffer.limit(bufferInfo.offset + bufferInfo.size);

            muxer.writeSampleData(videoTrackIndex, byteBuffer, bufferInfo);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                keyFrameWritten = true;
            }
        } catch (IllegalStateException e) {
            TXCLog.e(Decoder.decode(""), Decoder.decode("") + e);
        } catch (IllegalArgumentException e) {
            TXCLog.e(Decoder.decode(""), Decoder.decode("") + e);
        }
    }

    private long peekEarliestTimestamp() {
        long videoTime = 0, audioTime = 0;
        if (videoQueue.size() > 0) {
            videoTime = videoQueue.peek().getBufferInfo().presentationTimeUs;
        }

        if (audioQueue.size() > 0) {
            Sample sample = audioQueue.peek();
            if (sample != null && sample.getBufferInfo() != null) {
                audioTime = sample.getBufferInfo().presentationTimeUs;
                if (videoTime > audioTime) {
                    return audioTime;
                }
            }
        }
        return videoTime;
    }

    private void writeAudioSample(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        long time = bufferInfo.presentationTimeUs - baseTimestampUs;
        if (baseTimestampUs < 0 || time < 0) {
            TXCLog.w(Decoder.decode(""), Decoder.decode("") + baseTimestampUs + Decoder.decode("") + bufferInfo.presentationTimeUs);
            return;
        }

        // 如果音频时间小于上一帧的，我们就要调整这一帧的时间
        if (time < lastAudioTimestampUs) {
            TXCLog.e(Decoder.decode(""), Decoder.decode("") + time + Decoder.decode("") + lastAudioTimestampUs + Decoder.decode(""));
            time = lastAudioTimestampUs + 1;
        } else {
            lastAudioTimestampUs = time;
        }

        time =  getSpeedTimestamp(time);

        bufferInfo.presentationTimeUs = time;
        try {
            muxer.writeSampleData(audioTrackIndex, byteBuffer, bufferInfo);
        } catch (IllegalStateException e) {
            TXCLog.e(Decoder.decode(""), Decoder.decode("") + e);
        } catch (IllegalArgumentException e) {
            TXCLog.e(Decoder.decode(""), Decoder.decode("") + e);
        }
    }

    private long getSpeedTimestamp(long time) {
        switch (speedMode) {
            case 0:
                time = (long)(speedDouble * time);
                break;
            case 1:
                time = (long)(speedFast * time);
                break;
            case 2:
                break;
            case 3:
                time = (long)(speedSlow * time);
                break;
            case 4:
                time = (long)(speedHalf * time);
                break;
        }
        return time;
    }

    private void flushQueues() {
        while (videoQueue.size() > 0) {
            Sample sample = videoQueue.poll();
            writeVideoSample(sample.getBufferBytes(), sample.getBufferInfo());
        }
        while (audioQueue.size() > 0) {
            Sample sample = audioQueue.poll();
            writeAudioSample(sample.getBufferBytes(), sample.getBufferInfo());
        }
    }

    /**
     * 添加视频缓冲区
     * @param byteBuffer 要写入的数据。
     * @param bufferInfo 要写入数据的信息
     */
    public synchronized void writeVideoBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (null == muxer) {
            enqueue(true, byteBuffer, bufferInfo);
            TXCLog.w(Decoder.decode(""), Decoder.decode("") + bufferInfo.presentationTimeUs);
            return;
        }

        if (baseTimestampUs < 0) {
            enqueue(true, byteBuffer, bufferInfo);
            baseTimestampUs = peekEarliestTimestamp();
            TXCLog.d(Decoder.decode(""), Decoder.decode("") + baseTimestampUs);
            flushQueues();
        } else {
            writeVideoSample(byteBuffer, bufferInfo);
        }
    }

    @Override
    public synchronized int start() {
        if (null == outputPath || outputPath.isEmpty()) {
            TXCLog.e(Decoder.decode(""), Decoder.decode(""));
            return -1;
        }

        if (!isConfigured()) {
            TXCLog.e(Decoder.decode(""), Decoder.decode(""));
            return -2;
        }

        if (null != muxer) {
            TXCLog.w(Decoder.decode(""), Decoder.decode(""));
            return 0;
        }

        TXCLog.d(Decoder.decode(""), Decoder.decode(""));

        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            TXCLog.e(Decoder.decode(""), Decoder.decode("") + e);
            return -4;
        }


        if (null != videoFormat) {
            try {
                videoTrackIndex = muxer.addTrack(videoFormat);
            } catch (IllegalArgumentException e) {
                TXCLog.e(Decoder.decode(""), Decoder.decode("") + e);
                muxer.release();
                muxer = null;
                return -5;
            } catch (IllegalStateException e) {
                TXCLog.e(Decoder.decode(""), Decoder.decode("") + e);
                muxer.release();
                muxer = null;
                return -6;
            }
        }

        if (null != audioFormat) {
            try {
                audioTrackIndex = muxer.addTrack(audioFormat);
            } catch (IllegalArgumentException e) {
                TXCLog.e(Decoder.decode(""), Decoder.decode("") + e);
                muxer.release();
                muxer = null;
                return -7;
            } catch (IllegalStateException e) {
                TXCLog.e(Decoder.decode(""), Decoder.decode("") + e);
                muxer.release();
                muxer = null;
                return -8;
            }
        }

        muxer.start();

        // Muxer开始后，将baseTimestampUs标记为负值，以待修正。
        baseTimestampUs = -1;
        started = true;
        keyFrameWritten = false;
        lastVideoTimestampUs = -1;
        lastAudioTimestampUs = -1;

        return 0;
    }

    @Override
    public synchronized void setVideoFormat(MediaFormat format) {
        TXCLog.d(Decoder.decode(""), Decoder.decode("") + format);
        videoFormat = format;
        videoQueue.clear();
    }

    @Override
    public synchronized void setOutputPath(String path) {
        outputPath = path;
        if (!TextUtils.isEmpty(path)) {
            File pathFile = new File(outputPath);
            File parentFile = pathFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            if (pathFile.exists()) {
                pathFile.delete();
            }

            try {
                pathFile.createNewFile();
            } catch (IOException e) {
                TXCLog.e(Decoder.decode(""), Decoder.decode(""), e);
            }
        }
    }

    @Override
    public synchronized void writeVideo(byte[] bytes, int offset, int length, long presentationTimeUs, int flags) {
        ByteBuffer byteBuffer =  ByteBuffer.allocateDirect(length);
        byteBuffer.put(bytes, offset, length);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.presentationTimeUs = presentationTimeUs;
        bufferInfo.offset = 0;
        bufferInfo.size = length;
        bufferInfo.flags = flags;

        writeVideoBuffer(byteBuffer, bufferInfo);
    }

    public synchronized void writeAudioBuffer(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        if (null == muxer || baseTimestampUs < 0) {
            TXCLog.d(Decoder.decode(""), Decoder.decode("") + bufferInfo.presentationTimeUs);
            enqueue(false, byteBuffer, bufferInfo);
            return;
        }

        writeAudioSample(byteBuffer, bufferInfo);
    }

    @Override
    public synchronized void writeAudio(byte[] bytes, int offset, int length, long presentationTimeUs, int flags) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(length);
        byteBuffer.put(bytes, offset, length);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.presentationTimeUs = presentationTimeUs;
        bufferInfo.offset = 0;
        bufferInfo.size = length;
        bufferInfo.flags = flags;

        writeAudioBuffer(byteBuffer, bufferInfo);
    }

    @Override
    public synchronized int stop() {
        if (null != muxer) {
            TXCLog.d(Decoder.decode(""), Decoder.decode("") + started + Decoder.decode("") + keyFrameWritten);

            try {
                if (started && keyFrameWritten) {
                    muxer.stop();
                }
                muxer.release();
            } catch (Exception e) {
                TXCLog.e(Decoder.decode(""), Decoder.decode("") + e);
                muxer.release();
                return -1;
            } finally {
                started = false;
                muxer = null;
                keyFrameWritten = false;
                videoQueue.clear();
                audioQueue.clear();
                videoFormat = null;
                audioFormat = null;

                lastVideoTimestampUs = -1;
                lastAudioTimestampUs = -1;
            }
        }

        return 0;
    }

    @Override
    public synchronized void setAudioFormat(MediaFormat format) {
        TXCLog.d(Decoder.decode(""), Decoder.decode("") + format);
        audioFormat = format;
        audioQueue.clear();
    }

    @Override
    public synchronized boolean isConfigured() {
        return null != videoFormat;
    }
}
