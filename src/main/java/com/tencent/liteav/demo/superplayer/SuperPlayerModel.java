package com.tencent.liteav.demo.superplayer;

/** What to play: a title and the media URL. */
public class SuperPlayerModel {
    public String title;
    public String url;
}
