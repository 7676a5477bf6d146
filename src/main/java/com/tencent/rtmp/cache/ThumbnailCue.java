package com.tencent.rtmp.cache;

/** One WebVTT cue: its time range in seconds and its region of a sprite image. */
public class ThumbnailCue {
    public float startTime;
    public float endTime;
    public String text;
    public String imagePath;
    public int x;
    public int y;
    public int width;
    public int height;
}
