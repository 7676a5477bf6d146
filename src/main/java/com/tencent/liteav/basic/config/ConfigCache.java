package com.tencent.liteav.basic.config;

import android.content.Context;

/** The SDK's saved settings, read once from the app's preferences. */
public class ConfigCache {
    private static final ConfigCache instance = new ConfigCache();
    private int retryCount;
    private boolean loaded;

    public static ConfigCache getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (!loaded) {
            retryCount = context.getSharedPreferences("liteav_config", Context.MODE_PRIVATE).getInt("retry_count", 0);
            loaded = true;
        }
    }

    public synchronized int getRetryCount() {
        return retryCount;
    }
}
