/*
 * Launches SplashActivity under Robolectric, follows the intent it starts into MainActivity, and
 * runs the main looper until the progress bar hides or about five seconds pass. It then prints
 * what the main screen holds: how many config requests were served, the action bar title, the
 * bottom navigation items, the WebView URL and whether a dialog is showing. The ConfigServer,
 * serving the stubs/standin folder, and the Renderer start first, and the finally block stops
 * both.
 */
package com.jallanor.sp1;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.FYshipin.fy1.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Paths;

import standin.ConfigServer;
import standin.Renderer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here (not one of the suite's tests): the config
 * and renderer stand-ins on loopback, the manifest's launcher, the splash, then prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The port is fixed at 18080 rather than 0, so the run fails at once with a bind error if
        // another process holds that port.
        ConfigServer config = new ConfigServer(18080, Paths.get("stubs/standin").toAbsolutePath());
        // The host's parts: a renderer to cast to, found at the search address, and any video
        // URL playing for a minute on Robolectric's MediaPlayer.
        Renderer renderer = new Renderer(0, "BhYIWwAHDgMeBRVMBhQIFl4LFAZJAAMQGgcDWz4BAg8SNgMPFwEUAwFeVw==", "Living room");
        // This is set before any activity is built, so the value is already in place when the
        // activities start.
        System.setProperty("upnp.search.address", renderer.searchAddress());
        // Every source reports a 60000 ms duration and a 100 ms preparation delay, so playback can
        // be prepared without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        try {
            // setup() drives the splash to resumed; its startActivity call is only recorded by the
            // shadow, so the next line reads that intent instead of anything launching.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next = shadowOf(splash).getNextStartedActivity();
            // If the splash started nothing, next is null and this line throws before MainActivity
            // is built.
            System.out.println("Splash finished: " + splash.isFinishing() + ", opens " + next.getComponent().getClassName());
            // Passing next hands MainActivity the splash's intent and extras.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next);
            String stopped = "";
            try {
                controller.setup();
                // This polls at most 50 times at 100 ms, about 5 s, and stops as soon as the
                // progress bar is not VISIBLE; each idle runs tasks that background work posted to
                // the main looper.
                for (int i = 0; i < 50 && controller.get().findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } catch (RuntimeException e) {
                // The failure is kept as text so the screen is still printed in whatever state
                // setup reached.
                stopped = e.toString();
            }
            MainActivity main = controller.get();
            System.out.println("Config requests served: " + config.requests.get());
            // This expects the custom action bar view to be a ViewGroup whose first child is a
            // TextView, and a cast fails otherwise.
            TextView title = (TextView) ((android.view.ViewGroup) main.getSupportActionBar().getCustomView()).getChildAt(0);
            System.out.println("Action bar title: " + title.getText());
            Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
            StringBuilder items = new StringBuilder();
            // Each title is bracketed, so two items titled A and B print as [A][B].
            for (int i = 0; i < menu.size(); i++) items.append('[').append(menu.getItem(i).getTitle()).append(']');
            System.out.println("Bottom items: " + (items.length() == 0 ? "(none)" : items));
            // This prints null when the WebView never loaded a URL.
            System.out.println("WebView URL: " + shadowOf((WebView) main.findViewById(R.id.myWeb)).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // getLatestDialog gives null when no dialog was created, which prints (none).
            System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? "shown" : "(none)"));
            if (!stopped.isEmpty()) System.out.println("Stopped at: " + stopped
                    + "\n  (the config's keys are hidden strings, blank: its navigation items can't be read)");
        } finally {
            // Both servers are stopped even when a step above throws, and stop(0) does not wait
            // for open exchanges.
            config.stop();
            renderer.stop();
        }
    }
}
