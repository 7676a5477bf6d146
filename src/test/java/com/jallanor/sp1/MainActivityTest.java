/*
 * Tests the main WebView activity. It checks that the config is fetched from a list of URLs,
 * falling back down the list and offering a retry dialog, and that bottom navigation is built from
 * the config items. It also checks the WebView's progress bar, title, error overlay, downloads,
 * full-screen video, back key and options menu. Each test runs a local ConfigServer that counts
 * requests, and the URL list is set through the system property StringTable reads. Most tests give
 * only a refused URL, so no config loads and the views can be driven directly. The last test calls
 * the JavaScript bridge as the page would.
 */
package com.jallanor.sp1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.FYshipin.fy1.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.internal.LinkedTreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

import player.bridge.JsBridge;
import player.bridge.ListenerHolder;
import standin.ConfigServer;

import static com.jallanor.sp1.AppTestSupport.mainController;
import static com.jallanor.sp1.AppTestSupport.refusedUrl;
import static com.jallanor.sp1.AppTestSupport.startMain;
import static com.jallanor.sp1.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Serves files from a test directory and counts the requests it answers.
     */
    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        server = new ConfigServer(0, Paths.get("stubs/standin").toAbsolutePath());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The latest dialog only while it is still showing, so a dismissed error dialog counts as
     * none.
     */
    private static AlertDialog shownDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void configFallsBackPastRefusedAndNon2xxUrlsToTheOneThatAnswers() throws Exception {
        // Refused, then a 404, then the real config: the refused URL never reaches the server, so
        // a count of 2 shows the fallback stopped at the third URL.
        System.setProperty("player.config.urls", String.join(",", refusedUrl(), server.url("missing.json"), server.url("config.json")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent());
        try {
            controller.setup();
            ProgressBar loading = controller.get().findViewById(R.id.progressBar);
            // The loading bar leaving VISIBLE marks the end of the config fetch.
            waitFor(() -> loading.getVisibility() != View.VISIBLE);
        } catch (NullPointerException stoppedByHiddenKeys) {
            // The config keys are hidden strings (blank): no navigation items can be read.
        }
        ProgressBar progress = controller.get().findViewById(R.id.progressBar);
        assertEquals(2, server.requests.get());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertNull(shownDialog());
    }

    @Test
    public void allUrlsFailingShowsTheErrorDialogWhoseButtonRetries() throws Exception {
        // A source file stands for an answer that is not JSON.
        MainActivity main = startMain(refusedUrl(), server.url("ConfigServer.java"), server.url("missing.json"));
        // Waits for the error dialog once every URL has failed.
        waitFor(() -> shownDialog() != null);
        // The refused URL never reaches the server, so one pass over the list costs 2 requests.
        assertEquals(2, server.requests.get());
        // The positive button starts a second pass over all three URLs, which brings the count to
        // 4 and shows the dialog again.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.requests.get() == 4 && shownDialog() != null);
        assertEquals(4, server.requests.get());
        assertTrue(shownDialog() != null);
    }

    /**
     * A navigation item shaped like an entry Gson parsed from the config, holding only the page
     * URL.
     */
    private static LinkedTreeMap<String, Object> navItem(String url) {
        LinkedTreeMap<String, Object> item = new LinkedTreeMap<>();
        item.put("", url);
        return item;
    }

    @Test
    public void navigationIsBuiltFromTheItemsAndSelectingOneLoadsItsPage() throws Exception {
        // Only a refused URL, so no config loads and the items set below are the whole navigation.
        MainActivity main = startMain(refusedUrl());
        main.navItems = new ArrayList<>();
        main.navItems.add(navItem("http://127.0.0.1:1/home"));
        main.navItems.add(navItem("http://127.0.0.1:1/list"));
        // Builds the menu from navItems as if the config had loaded.
        main.showNavigationOrError(false);
        // A condition that never holds makes waitFor idle the looper for the full five seconds.
        waitFor(() -> false);
        BottomNavigationView navigation = main.findViewById(R.id.nav_view);
        assertEquals(2, navigation.getMenu().size());
        // Each item's title is its URL.
        assertEquals("http://127.0.0.1:1/list", navigation.getMenu().getItem(1).getTitle());
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.myWeb));
        // The first item's page loads at once.
        assertEquals("http://127.0.0.1:1/home", web.getLastLoadedUrl());
        // Item ids follow list order, so id 1 is the second page.
        navigation.setSelectedItemId(1);
        assertEquals("http://127.0.0.1:1/list", web.getLastLoadedUrl());
    }

    @Test
    public void pageProgressTitleAndErrorOverlay() throws Exception {
        MainActivity main = startMain(refusedUrl());
        WebView webView = main.findViewById(R.id.myWeb);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ProgressBar bar = main.findViewById(R.id.progressBar2);
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        chrome.onProgressChanged(webView, 40);
        // The bar shows while the page loads and is gone at 100.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onReceivedTitle(webView, "Page title");
        assertEquals("Page title", main.titleView.getText().toString());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "http://127.0.0.1:1/", null);
        // A main-frame error shows the overlay once the page finishes.
        client.onReceivedError(webView, request(true), error());
        client.onPageFinished(webView, "http://127.0.0.1:1/");
        assertEquals(View.VISIBLE, main.findViewById(R.id.error_container).getVisibility());
        // The overlay's retry button reloads the page.
        main.findViewById(R.id.refresh_error).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void subframeErrorsLeaveTheOverlayHidden() throws Exception {
        MainActivity main = startMain(refusedUrl());
        WebView webView = main.findViewById(R.id.myWeb);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "http://127.0.0.1:1/", null);
        client.onReceivedError(webView, request(false), error());
        client.onPageFinished(webView, "http://127.0.0.1:1/");
        // A subframe error alone leaves the overlay at its starting INVISIBLE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.error_container).getVisibility());
    }

    @Test
    public void downloadsOpenOutsideTheApp() throws Exception {
        MainActivity main = startMain(refusedUrl());
        WebView webView = main.findViewById(R.id.myWeb);
        // A download hands its URL to an outside activity as the intent's data.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:1/f.apk", "", "", "", 1);
        assertEquals("http://127.0.0.1:1/f.apk", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void fullScreenVideoTurnsTheScreenAndComesBack() throws Exception {
        ActivityController<MainActivity> controller = mainController(refusedUrl());
        MainActivity main = controller.get();
        WebView webView = main.findViewById(R.id.myWeb);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A plain view plays the part of the page's full-screen video.
        View video = new View(main);
        boolean[] hidden = {false};
        // The callback sets the flag when the activity asks the page to leave full screen.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertTrue(video.getParent() instanceof FrameLayout);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // controller.get() still returns the same activity, so the rotation did not recreate it
        // and the video stays attached.
        assertSame(main, controller.get());
        assertTrue(video.getParent() instanceof FrameLayout);
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    public void backGoesBackInHistoryElseToBackground() throws Exception {
        MainActivity main = startMain(refusedUrl());
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.myWeb));
        // With history the back key goes back in the WebView; without it, the task moves to the
        // background.
        web.setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        web.setCanGoBack(false);
        main.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        // The go-back count stays 1, so the second press didn't go back.
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void optionsMenuRefreshesClearsLoadsHomeAndGoesUp() throws Exception {
        MainActivity main = startMain(refusedUrl());
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.myWeb));
        // Set by hand because no config loaded.
        main.homeUrl = "http://127.0.0.1:1/home";
        shadowOf(main).clickMenuItem(R.id.refresh);
        assertEquals(1, web.getReloadInvocations());
        shadowOf(main).clickMenuItem(R.id.clear);
        assertTrue(web.wasClearCacheCalled());
        // The about item loads homeUrl.
        shadowOf(main).clickMenuItem(R.id.about);
        assertEquals("http://127.0.0.1:1/home", web.getLastLoadedUrl());
        web.setCanGoBack(true);
        // Up goes back in history, as the back key does.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void pageBridgeOpensThePlayerOnceAndHearsItsProgressAndReturn() throws Exception {
        MainActivity main = startMain(refusedUrl());
        WebView webView = main.findViewById(R.id.myWeb);
        // Both bridges are given under one hidden (blank) name, so the page reaches the second.
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("");
        assertEquals("1.0", bridge.getVersion());
        bridge.fullScreen("http://127.0.0.1:1/v.mp4", 12);
        Intent play = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FullScreenPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/v.mp4", play.getStringExtra("AwgHGCYWCg=="));
        assertEquals(12, play.getIntExtra("AwgHGCMWCQEBARUS", 0));
        // A second request while the player is open starts nothing.
        bridge.fullScreen("http://127.0.0.1:1/v.mp4", 12);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // The player's progress is passed on to the page by evaluating script in the WebView.
        ListenerHolder.listener.onProgress(42);
        assertEquals("42", shadowOf(webView).getLastEvaluatedJavascript());
        // The player's result clears playerOpen and runs script in the page again.
        shadowOf(main).receiveResult(play, MainActivity.RESULT_OK, new Intent());
        assertEquals("", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(main.playerOpen);
    }

    /**
     * A minimal request whose one variable answer is whether it is for the main frame.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://127.0.0.1:1/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "unreachable"; }
        };
    }
}
