/*
 * Owns an H.264 MediaCodec, an EglCore bound to the codec's input surface, and a TextureRenderer.
 * start creates all three; pushVideoFrame draws each texture into the surface and then drains
 * whatever output is ready. stop signals the end of the stream, drains it fully and releases
 * everything. Encoded frames reach the listener as TXSNALPacket objects with times in
 * milliseconds.
 */
package com.tencent.liteav.videoencoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;

import com.tencent.liteav.basic.egl.EglCore;
import com.tencent.liteav.basic.egl.TextureRenderer;
import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.basic.structs.TXSNALPacket;

import java.nio.ByteBuffer;

/**
 * Encodes GL textures as H.264 with MediaCodec: each texture pushed is drawn into the codec's
 * input surface, in a GL context that shares the caller's.
 */
public class VideoEncoder {
    private VideoEncoderListener listener;
    /**
     * Kbps applied at the next start; 1000 means 1 Mbps.
     */
    private int bitrate = 1000;
    private MediaCodec codec;
    private EglCore egl;
    private TextureRenderer renderer;
    /**
     * Counts the frames pushed since start, not the encoded outputs. stop reports it.
     */
    private int frames;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public void setListener(VideoEncoderListener listener) {
        this.listener = listener;
    }

    /** Bitrate in kbps. */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public synchronized void start(TXSVideoEncoderParam param) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, param.width, param.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, param.fps);
        // A key frame about every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // A glContext that is not an EGLContext, null included, leaves the new context
            // unshared, so the caller's textures are not visible in it.
            EGLContext shared = param.glContext instanceof EGLContext ? (EGLContext) param.glContext : null;
            egl = EglCore.create(null, shared, codec.createInputSurface(), param.width, param.height);
            codec.start();
            renderer = new TextureRenderer();
            renderer.init();
            frames = 0;
        } catch (Exception e) {
            TXCLog.e("VideoEncoder", "no H.264 encoder", e);
            // Any failure tears down whatever was built and leaves codec null, so pushVideoFrame
            // then ignores its frames.
            release();
        }
    }

    /** Draws the texture into the encoder at pts (milliseconds) and hands on what is encoded. */
    public synchronized void pushVideoFrame(int textureId, int width, int height, long pts) {
        if (codec == null) return;
        if (egl != null) {
            // The encoder's context must be current on this thread before drawing.
            egl.makeCurrent();
            renderer.drawTexture(textureId);
            // EGL presentation time is in nanoseconds, so 40 ms becomes 40000000.
            egl.setPresentationTime(pts * 1000000L);
            egl.swapBuffers();
        }
        frames++;
        drain(false);
    }

    private void drain(boolean end) {
        while (true) {
            // While streaming, this only polls; at the end of the stream it waits up to 10 ms for
            // each buffer.
            int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (listener != null) listener.onEncodeFormat(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && listener != null) {
                    TXSNALPacket packet = new TXSNALPacket();
                    packet.nalData = new byte[info.size];
                    output.position(info.offset);
                    output.get(packet.nalData);
                    packet.pts = info.presentationTimeUs / 1000;
                    packet.info = new MediaCodec.BufferInfo();
                    packet.info.set(0, info.size, info.presentationTimeUs, info.flags);
                    // Frame type 0 marks a key frame and 1 any other. pts is passed as both pts
                    // and dts.
                    listener.onEncodeFrameTime((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 0 : 1, packet.pts, packet.pts);
                    listener.onEncodeNAL(packet, 0);
                }
                codec.releaseOutputBuffer(index, false);
                // The end-of-stream buffer finishes the final drain.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
        }
    }

    public synchronized void stop() {
        if (codec == null) return;
        try {
            // Ending the input makes the codec flush its remaining frames, which drain(true) then
            // collects.
            codec.signalEndOfInputStream();
            drain(true);
        } catch (Exception e) {
            TXCLog.e("VideoEncoder", "stop failed", e);
        }
        release();
        if (listener != null) listener.onEncodeFinished(frames, "stop");
    }

    private void release() {
        if (renderer != null) renderer.release();
        if (egl != null) egl.release();
        if (codec != null) codec.release();
        renderer = null;
        egl = null;
        codec = null;
    }
}
