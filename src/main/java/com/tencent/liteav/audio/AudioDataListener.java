/*
 * A callback interface for latency figures, raw PCM blocks, processed frames and encoded frames.
 * AudioRecordEncoder calls onEncodedAudio with pts in milliseconds and a type of 0.
 */
package com.tencent.liteav.audio;

/** Receives audio from the recorder and the encoder. */
public interface AudioDataListener {
    void onLatencyChanged(int latency);

    void onPcmData(byte[] pcmData, long pts, int numSamples, int channelCount, int sampleRate);

    void onAudioFrame(byte[] data, long pts, int sampleRate, int channelCount, int errorType, boolean enabledAudioEffect);

    void onLatencyReport(int latency);

    void onEncodedAudio(byte[] data, long pts, int sampleRate, int channelCount, int type);
}
