package com.tencent.liteav.videoencoder;

/** The video encoder's settings; glContext is the GL context that owns the input textures. */
public class TXSVideoEncoderParam {
    public int width;
    public int height;
    public int fps;
    public Object glContext;
    public boolean annexb;
    public boolean appendSpsPps;
}
