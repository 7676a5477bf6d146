/*
 * Handles the page's skip call, which JsBridge passes on with its URL.
 */
package player.bridge;

public interface SkipListener {
    public void onSkip(String url);
}
