/*
 * An interface for writing audio and video samples, each given as a byte range with its pts and
 * flags, into the file at the output path. start and stop return int results.
 */
package com.tencent.liteav.muxer;

import android.media.MediaFormat;

/** Writes encoded audio and video samples into one file. */
public interface Muxer {
    void setOutputPath(String path);

    void setAudioFormat(MediaFormat format);

    void setVideoFormat(MediaFormat format);

    void writeVideo(byte[] buffer, int offset, int length, long pts, int flags);

    void writeAudio(byte[] buffer, int offset, int length, long pts, int flags);

    boolean isConfigured();

    int start();

    int stop();
}
