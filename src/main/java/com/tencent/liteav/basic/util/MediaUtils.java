/*
 * Two static media helpers. One builds an AAC MediaFormat whose csd-0 is computed from the
 * profile, sample rate and channel count; the other saves a video's first frame as a JPEG cover.
 */
package com.tencent.liteav.basic.util;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class MediaUtils {
    /**
     * A rate's position in this array is the AAC sampling-frequency index written into the config.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** An AAC format of the given AAC profile, with its AudioSpecificConfig as csd-0. */
    public static MediaFormat createAudioFormat(int sampleRate, int channels, int profile) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
        // A rate not in the table falls back to index 4, which is 44100.
        int index = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) index = i;
        }
        // The bits are 5 for profile, 4 for rate index, 4 for channels and 3 zero. For example,
        // profile 2 at 44100 Hz in stereo gives 4096+512+16 = 0x1210, stored as bytes 0x12, 0x10.
        int config = (profile << 11) | (index << 7) | (channels << 3);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
        return format;
    }

    /** Writes the video's first frame to coverPath as a JPEG; false when that fails. */
    public static boolean generateCover(String videoPath, String coverPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (FileOutputStream out = new FileOutputStream(coverPath)) {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime(0);
            // Returns false when no frame can be decoded, without writing an image.
            return frame != null && frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
