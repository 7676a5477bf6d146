package com.tencent.liteav.recorder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import static player.bridge.Decoder.decode;

import com.tencent.liteav.audio.AudioDataListener;
import com.tencent.liteav.audio.impl.Record.AudioRecordEncoder;
import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.basic.structs.TXSNALPacket;
import com.tencent.liteav.basic.util.MediaUtils;
import com.tencent.liteav.muxer.MuxerSelector;
import com.tencent.liteav.videoencoder.TXSVideoEncoderParam;
import com.tencent.liteav.videoencoder.VideoEncoder;
import com.tencent.liteav.videoencoder.VideoEncoderListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 视频录制功能实现类
 */
public class VideoRecorder implements VideoEncoderListener, AudioDataListener
{

    /**
     * 录制配置，由{@link #start(RecordConfig)}传入
     */
    private RecordConfig mConfig;
    private MuxerSelector mMuxer;
    private VideoEncoder mVideoEncoder;
    private AudioRecordEncoder mAudioEncoder;
    private long mLastReportPts = 0;
    private long mStartPts      = -1;
    private boolean mStarted    = false;
    private RecordListener mListener;

    public VideoRecorder(Context context)
    {
        mAudioEncoder = new AudioRecordEncoder();
        mVideoEncoder = new VideoEncoder();
        mMuxer = new MuxerSelector(context, 2);
    }

    public static RecordListener getListener(VideoRecorder instance)
    {
        return instance.mListener;
    }

    private static String getRecordDir(Context context)
    {
        if (context == null)
        {
            return null;
        }
        String outputDir;
        if (decode("").equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
        {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            outputDir = dir != null ? dir.getPath() : null;
        } else
        {
            outputDir = context.getFilesDir().getPath();
        }
        return outputDir;
    }

    public static String createOutputPath(Context context, String name)
    {
        if (context == null)
        {
            return null;
        }
        String ret;
        try
        {
            final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            final String formatTimeString = new SimpleDateFormat(decode("")).format(new Date(Long.valueOf(timestamp + decode(""))));

            final String dirPath = getRecordDir(context);
            if (TextUtils.isEmpty(dirPath))
            {
                return null;
            }

            String outputName = String.format(decode("") + name, formatTimeString);
            File targetFile = new File(dirPath, outputName);

            ret = targetFile.getAbsolutePath();
        } catch (Exception e)
        {
            TXCLog.e(decode(""), decode(""), e);
            ret = null;
        }

        return ret;
    }

    public static RecordConfig getConfig(VideoRecorder instance)
    {
        return instance.mConfig;
    }

    private String sendErrorMessage(int nCode)
    {
        String errMsg = "";
        switch (nCode) {
            case 10000002:
                errMsg = decode("");
                break;
            case 10000003:
                errMsg = decode("");
                break;
            case 10000004:
                errMsg = decode("");
                break;
            case 10000005:
                errMsg = decode("");
                break;
            default:
                break;
        }
        mHandler.sendMessage(Message.obtain(mHandler, 2, 1, 0, errMsg));
        return errMsg;
    }

    public void stop()
    {
        mStarted = false;
        mAudioEncoder.stop();
        mVideoEncoder.stop();
        if (mMuxer.stop() < 0)
        {
            mHandler.sendMessage(Message.obtain(mHandler, 2, 1, 0, decode("")));
        } else
        {
            mHandler.sendMessage(Message.obtain(mHandler, 2, 0, 0, ""));
        }
    }

    public void setListener(RecordListener listener)
    {
        mListener = listener;
    }

    public void pushVideoFrame(int textureId, long pts)
    {
        mVideoEncoder.pushVideoFrame(textureId, mConfig.width, mConfig.height, pts);
    }

    public void start(RecordConfig config)
    {
        this.mConfig = config;
        mLastReportPts = 0;
        mStartPts = -1;
        mMuxer.setOutputPath(config.outputPath);
        if (config.audioChannels > 0
            && config.audioSampleRate > 0
            && config.audioBitrate > 0)
        {
            mAudioEncoder.start(10, config.audioSampleRate, config.audioChannels, config.audioBitrate, new WeakReference<AudioDataListener>(this));

            MediaFormat audioFormat = MediaUtils.createAudioFormat(mConfig.audioSampleRate, mConfig.audioChannels, 2);
            mMuxer.setAudioFormat(audioFormat);

            mStarted = true;
        }

        mVideoEncoder.setListener(this);
        TXSVideoEncoderParam param = new TXSVideoEncoderParam();
        param.width = mConfig.width;
        param.height = mConfig.height;
        param.fps = mConfig.frameRate;
        param.glContext = mConfig.glContext;
        param.annexb = true;
        param.appendSpsPps = false;
        mVideoEncoder.setBitrate(mConfig.bitrate);
        mVideoEncoder.start(param);
    }

    public void pushAudioData(byte[] data, long audioPts)
    {
        if (mStarted)
        {
            mAudioEncoder.pushPcm(data, audioPts);
        } else
        {
            TXCLog.e(decode(""), decode(""));
        }
    }

    @Override
    public void onLatencyChanged(int latency)
    {
    }

    @Override
    public void onPcmData(byte[] pcmData, long pts, int numSamples, int channelCount, int sampleRate)
    {
    }

    @Override
    public void onAudioFrame(byte[] data, long pts, int sampleRate, int channelCount, int errorType, boolean enabledAudioEffect)
    {
    }

    @Override
    public void onLatencyReport(int latency)
    {
    }

    @Override
    public void onEncodedAudio(byte[] data, long pts, int sampleRate, int channelCount, int type)
    {
        mMuxer.writeAudio(data, 0, data.length, pts * 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
    }

    @Override
    public void onEncodeFinished(int nTotalSendFrame, String nFinishCause)
    {

    }

    @Override
    public void onEncodeFrameTime(int frameType, long pts, long dts)
    {
    }

    @Override
    public void onEncodeFormat(MediaFormat videoFormat)
    {
        mMuxer.setVideoFormat(videoFormat);

        if (mMuxer.isConfigured())
        {
            if (mMuxer.start() < 0)
            {
                mHandler.sendMessage(Message.obtain(mHandler, 2, 1, 0, decode("")));
            }
        }
    }

    @Override
    public void onEncodeNAL(TXSNALPacket packet, int nFinishCause)
    {
        if (nFinishCause == 0)
        {
            mMuxer.writeVideo(packet.nalData, 0, packet.nalData.length, packet.pts * 1000, packet.info.flags);
            if (mStartPts < 0)
            {
                mStartPts = packet.pts;
            }

            if (packet.pts > mLastReportPts + 500)
            {
                mHandler.sendMessage(Message.obtain(mHandler, 1, packet.pts-mStartPts));
                mLastReportPts = packet.pts;
            }
        } else
        {
            String errorMsg = sendErrorMessage(nFinishCause);
            TXCLog.e(decode(""), decode("") + errorMsg);
        }
    }

    private Handler mHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            RecordListener listener = mListener;
            if (listener != null)
            {
                switch (msg.what)
                {
                    case 1:
                        listener.onRecordProgress((Long) msg.obj);
                        break;
                    case 2:
                        TXCLog.d(decode(""), decode("") + msg.arg1 + decode("") + msg.obj
                                + decode("") + mConfig.outputPath + decode("") + mConfig.outputName);
                        if (msg.arg1 == 0 && mConfig.outputName != null && !mConfig.outputName.isEmpty())
                        {
                            if (!MediaUtils.generateCover(mConfig.outputPath, mConfig.outputName))
                            {
                                TXCLog.e(decode(""),
                                        decode("") + mConfig.outputPath + decode("") + mConfig.outputName);
                            }
                        }
                        if (msg.arg1 != 0)
                        {
                            try
                            {
                                File file = new File(mConfig.outputPath);
                                if (file.exists())
                                {
                                    file.delete();
                                }
                            } catch (Exception e)
                            {
                                TXCLog.e(decode(""), decode(""), e);
                            }
                        }
                        listener.onRecordComplete(msg.arg1, (String) msg.obj, mConfig.outputPath, mConfig.outputName);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    public interface RecordListener
    {

        /**
         * 通知录制进度
         */
        void onRecordProgress(long value);

        /**
         * @param result     结果码，0表示成功
         * @param details    错误信息
         * @param outputPath 视频输出路径
         * @param coverPath  配图输出路径
         */
        void onRecordComplete(int result, String details, String outputPath, String coverPath);

    }

    /**
     * 录制配置类
     */
    public static class RecordConfig
    {
        /**
         * 输出视频的宽度
         */
        public int width             = 544;
        /**
         * 输出视频的高度
         */
        public int height            = 960;
        /**
         * 视频帧率
         */
        public int frameRate         = 20;
        /**
         * 视频码率
         */
        public int bitrate           = 1000;
        public int audioChannels     = 0;
        public int audioSampleRate   = 0;
        public int audioBitrate      = 16;

        public Object glContext;

        public String outputName;
        /**
         * 输出文件路径
         */
        public String outputPath;

        @Override
        public String toString()
        {
            return decode("") + width +
                    decode("") + height +
                    decode("") + frameRate +
                    decode("") + bitrate +
                    decode("") + audioChannels +
                    decode("") + audioSampleRate +
                    decode("") + audioBitrate +
                    decode("") + glContext +
                    decode("") + outputName +
                    decode("") + outputPath + decode("");
        }
    }
}
