/*
 * Callback for a VideoLayout's playback outcome, with the media URL and position.
 */
package player.bridge;

import com.jallanor.sp1.VideoLayout;

public interface PlayChangeListener {
    public void onPlayChanged(VideoLayout layout, boolean success, String mediaurl, long position);
}
