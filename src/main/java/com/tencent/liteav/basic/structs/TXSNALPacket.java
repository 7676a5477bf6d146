package com.tencent.liteav.basic.structs;

import android.media.MediaCodec;

/** One encoded video unit: its bytes, its time in milliseconds and the codec's buffer info. */
public class TXSNALPacket {
    public byte[] nalData;
    public long pts;
    public MediaCodec.BufferInfo info;
}
