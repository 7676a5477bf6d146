/*
 * A static helper for the activity's display cut-out. Before Android P, DisplayCutout does not
 * exist, so the Rect is returned untouched.
 */
package app.player.bridge;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

public class SafeAreaHelper {
    /** The display cut-out's safe insets of the activity's window; empty where there is none. */
    public static Rect getSafeArea(Activity activity) {
        Rect area = new Rect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            // Root insets are null while the decor view is not attached to a window, and the Rect
            // then stays all zero.
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                area.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            }
        }
        return area;
    }
}
