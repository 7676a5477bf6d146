package com.tencent.liteav.basic.util;

import android.os.Handler;
import android.os.Looper;

/** A Handler on a given Looper. */
public class SafeHandler extends Handler {
    public SafeHandler(Looper looper) {
        super(looper);
    }
}
