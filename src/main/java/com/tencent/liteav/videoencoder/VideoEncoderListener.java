/*
 * Callbacks from VideoEncoder: the output format, each encoded packet with its frame type and
 * times, and a final frame count and cause.
 */
package com.tencent.liteav.videoencoder;

import android.media.MediaFormat;

import com.tencent.liteav.basic.structs.TXSNALPacket;

/** Receives what the video encoder gives. */
public interface VideoEncoderListener {
    void onEncodeFinished(int nTotalSendFrame, String nFinishCause);

    void onEncodeFrameTime(int frameType, long pts, long dts);

    void onEncodeFormat(MediaFormat videoFormat);

    void onEncodeNAL(TXSNALPacket packet, int nFinishCause);
}
