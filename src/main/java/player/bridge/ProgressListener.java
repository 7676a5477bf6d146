/*
 * Gets playback progress; the full-screen player reports positions in seconds through it.
 */
package player.bridge;

public interface ProgressListener {
    public void onProgress(long progress);
}
