/*
 * Tests the splash screen: with no ads saved it opens MainActivity at once, and with a saved ad
 * list it counts down five seconds first. Back during the countdown cancels it. Tapping the ad
 * opens a link, and coming back then goes straight to MainActivity, with nothing started later by
 * the countdown.
 */
package com.jallanor.sp1;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.FYshipin.fy1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * A JSON array holding one ad image URL; once saved, it makes the splash show the countdown.
     */
    private static final String ADS = "[\"http://127.0.0.1:1/ad.png\"]";

    @Test
    public void withoutSavedAdsOpensMainAtOnce() {
        // No saved ads, so MainActivity starts during setup and the splash finishes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private static void saveAds() {
        // The preference names are hidden strings (blank), so the list and the ad link share one key.
        RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("", ADS).commit();
    }

    @Test
    public void savedAdsCountDownFromFiveThenOpenMain() {
        saveAds();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The count starts at 5, and nothing has started yet.
        assertEquals("5", ((TextView) splash.findViewById(R.id.textView)).getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4", ((TextView) splash.findViewById(R.id.textView)).getText().toString());
        // Five more seconds, six in all, end the count and open MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheCountdownOpensNothing() {
        saveAds();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // Six seconds would pass the end of the count, yet nothing starts after back and teardown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void tappingTheAdOpensItsLinkAndComingBackOpensMain() {
        saveAds();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        splash.findViewById(R.id.adImageView).performClick();
        // The link opened is the saved ADS text itself.
        assertEquals(ADS, shadowOf(splash).getNextStartedActivity().getDataString());
        // Returning from the link, with pause then resume, goes straight to MainActivity.
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Ten more seconds start nothing else, so the countdown no longer runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
