package com.tencent.liteav.muxer;

import android.content.Context;
import android.media.MediaFormat;

import player.bridge.Decoder;

import com.tencent.liteav.basic.config.ConfigCache;
import com.tencent.liteav.basic.log.TXCLog;

public class MuxerSelector implements Muxer {

    private Muxer muxer;
    private int muxerType = 0; //  0：SoftwareMuxer   1：MediaMuxer

    public MuxerSelector(Context context, int muxerType) {
        switch (muxerType) {
            case 0:
                this.muxerType = 0;
                muxer = new SoftwareMuxer();
                TXCLog.i(Decoder.decode(""), Decoder.decode(""));
                break;
            default:
                if (isSystemMuxerSupported(context)) {
                    this.muxerType = 0;
                    muxer = new SoftwareMuxer();
                    TXCLog.i(Decoder.decode(""), Decoder.decode(""));
                } else {
                    this.muxerType = 1;
                    muxer = new MediaMuxerWriter();
                    TXCLog.i(Decoder.decode(""), Decoder.decode(""));
                }
                break;
            case 1:
                this.muxerType = 1;
                muxer = new MediaMuxerWriter();
                TXCLog.i(Decoder.decode(""), Decoder.decode(""));
                break;
        }
    }

    public static boolean isSystemMuxerSupported(Context context) {
        ConfigCache.getInstance().init(context);
        return ConfigCache.getInstance().getRetryCount() == 1;
    }

    @Override
    public void setOutputPath(String path) {
        muxer.setOutputPath(path);
    }

    @Override
    public void setAudioFormat(MediaFormat format) {
        muxer.setAudioFormat(format);
    }

    @Override
    public void setVideoFormat(MediaFormat format) {
        muxer.setVideoFormat(format);
    }

    @Override
    public void writeVideo(byte[] buffer, int offset, int length, long pts, int flags) {
        muxer.writeVideo(buffer, offset, length, pts, flags);
    }

    @Override
    public void writeAudio(byte[] buffer, int offset, int length, long pts, int flags) {
        muxer.writeAudio(buffer, offset, length, pts, flags);
    }

    @Override
    public boolean isConfigured() {
        return muxer.isConfigured();
    }

    @Override
    public int start() {
        return muxer.start();
    }

    @Override
    public int stop() {
        return muxer.stop();
    }
}
