/*
 * Callback for a TpControlLayout's state: progress, whether prepared, and whether ended.
 */
package player.bridge;

import com.jallanor.sp1.TpControlLayout;

public interface TpControlListener {
    public void onControlChanged(TpControlLayout layout, long progress, boolean prepared, boolean ended);
}
