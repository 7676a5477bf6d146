/*
 * Handles the page's full-screen requests and supplies the version string the page asks for.
 */
package player.bridge;

public interface FullScreenHandler {
    public void onFullScreen(String url, int currentPosition);
    public String getVersion();
}
