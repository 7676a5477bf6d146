package com.jallanor.sp1;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Helpers the app's tests share. */
final class AppTestSupport {
    /** A loopback URL on a port nothing listens on, so its connection is refused. */
    static String refusedUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/config.json";
        }
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** MainActivity as the splash starts it, reading its config from the given URLs. */
    static MainActivity startMain(String... urls) {
        return mainController(urls).get();
    }

    /** The controller of a MainActivity started as {@link #startMain} does, for configuration changes. */
    static ActivityController<MainActivity> mainController(String... urls) {
        System.setProperty("player.config.urls", String.join(",", urls));
        return Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    }
}
