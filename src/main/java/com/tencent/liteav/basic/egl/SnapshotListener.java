/*
 * A callback that receives a captured frame as a Bitmap.
 */
package com.tencent.liteav.basic.egl;

import android.graphics.Bitmap;

public interface SnapshotListener {
    void onSnapshot(Bitmap bitmap);
}
