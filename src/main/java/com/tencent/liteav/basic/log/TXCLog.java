/*
 * Thin static wrappers over android.util.Log. The varargs form of i runs String.format first, so a
 * format that does not match its arguments throws before anything is logged.
 */
package com.tencent.liteav.basic.log;

import android.util.Log;

/** The SDK's log, written to Android's log. */
public class TXCLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
