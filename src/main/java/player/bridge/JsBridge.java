package player.bridge;

import android.webkit.JavascriptInterface;

/**
 * The object the page calls; each call is handed on to the listener MainActivity sets.
 */
public class JsBridge {
    public SkipListener skipListener;
    public FullScreenHandler fullScreenHandler;

    @JavascriptInterface
    public void skip(String url) {
        skipListener.onSkip(url);
    }

    @JavascriptInterface
    public void fullScreen(String url, int currentPosition) {
        fullScreenHandler.onFullScreen(url, currentPosition);
    }

    @JavascriptInterface
    public String getVersion() {
        return fullScreenHandler.getVersion();
    }
}
