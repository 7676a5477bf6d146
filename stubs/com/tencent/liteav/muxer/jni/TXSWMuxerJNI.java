/*
 * Stand-in for the SDK's native software muxer (native code that can't be had). It writes a plain
 * record file: the video size, then per sample its track (1 video, 0 audio), flags, time in
 * microseconds, size and bytes, in the order given.
 */
package com.tencent.liteav.muxer.jni;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TXSWMuxerJNI {
    public static class AVOptions {
        public int videoWidth;
        public int videoHeight;
        public int videoGOP;
        public int audioChannels;
        public int audioSampleRate;
    }

    private AVOptions options;
    private String path;
    private DataOutputStream out;

    public void a(ByteBuffer sps, int spsSize, ByteBuffer pps, int ppsSize) {
    }

    public void a(ByteBuffer audioConfig, int size) {
    }

    public void a(AVOptions options) {
        this.options = options;
    }

    public void a(String path) {
        this.path = path;
    }

    /** Starts the file. */
    public void a() {
        try {
            out = new DataOutputStream(new FileOutputStream(path));
            out.writeInt(options.videoWidth);
            out.writeInt(options.videoHeight);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void a(ByteBuffer buffer, int track, int offset, int size, int flags, long pts) {
        try {
            out.writeInt(track);
            out.writeInt(flags);
            out.writeLong(pts);
            out.writeInt(size);
            byte[] bytes = new byte[size];
            buffer.position(offset);
            buffer.get(bytes);
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the file. */
    public void b() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Releases it. */
    public void c() {
        try {
            if (out != null) out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out = null;
    }
}
