package com.tencent.rtmp.cache;

import android.graphics.Bitmap;

import java.util.List;

/** Gives the preview picture for a playback position in seconds. */
public interface ThumbnailProvider {
    void setVTTUrlAndImageUrls(String vttUrl, List<String> imageUrls);

    Bitmap getThumbnail(float position);

    void release();
}
