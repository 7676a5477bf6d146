package com.jallanor.sp1;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.FYshipin.fy1.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import standin.ConfigServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here (not one of the suite's tests): the config
 * stand-in on loopback, the manifest's launcher, the splash, then prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ConfigServer config = new ConfigServer(18080, Paths.get("stubs/standin").toAbsolutePath());
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("Splash finished: " + splash.isFinishing() + ", opens " + next.getComponent().getClassName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            String stopped = "";
            for (int i = 0; i < 50 && main.findViewById(R.id.progressBar).getVisibility() == android.view.View.VISIBLE; i++) {
                Thread.sleep(100);
                try {
                    shadowOf(Looper.getMainLooper()).idle();
                } catch (RuntimeException e) {
                    stopped = e.toString();
                    break;
                }
            }
            System.out.println("Config requests served: " + config.requests.get());
            TextView title = (TextView) ((android.view.ViewGroup) main.getSupportActionBar().getCustomView()).getChildAt(0);
            System.out.println("Action bar title: " + title.getText());
            Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) items.append('[').append(menu.getItem(i).getTitle()).append(']');
            System.out.println("Bottom items: " + (items.length() == 0 ? "(none)" : items));
            System.out.println("WebView URL: " + shadowOf((WebView) main.findViewById(R.id.myWeb)).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? "shown" : "(none)"));
            if (!stopped.isEmpty()) System.out.println("Stopped at: " + stopped);
        } finally {
            config.stop();
        }
    }
}
