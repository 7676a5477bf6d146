/*
 * A process-wide singleton holding one value, the retry count, which init loads from the private
 * preferences file. It reads 0 until init runs or when the key is absent.
 */
package com.tencent.liteav.basic.config;

import android.content.Context;

/** The SDK's saved settings, read from the app's preferences. */
public class ConfigCache {
    private static final ConfigCache instance = new ConfigCache();
    private int retryCount;

    public static ConfigCache getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        retryCount = context.getSharedPreferences("liteav_config", Context.MODE_PRIVATE).getInt("retry_count", 0);
    }

    public synchronized int getRetryCount() {
        return retryCount;
    }
}
