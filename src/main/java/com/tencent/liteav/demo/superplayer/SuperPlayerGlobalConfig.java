/*
 * A process-wide singleton of plain mutable fields. Only enableFloatWindow starts with a
 * non-default value.
 */
package com.tencent.liteav.demo.superplayer;

/** Settings shared by every player view. */
public class SuperPlayerGlobalConfig {
    private static final SuperPlayerGlobalConfig instance = new SuperPlayerGlobalConfig();

    public boolean enableFloatWindow = true;
    public int maxCacheItem;
    public boolean enableHWAcceleration;
    public int renderMode;

    public static SuperPlayerGlobalConfig getInstance() {
        return instance;
    }
}
