package com.tencent.liteav.basic.egl;

/** A frame's rotation, clockwise. */
public enum Orientation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
