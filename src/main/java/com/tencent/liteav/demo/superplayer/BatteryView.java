/*
 * A TextView that shows the battery charge as a percentage. listen registers a battery-broadcast
 * receiver on the activity and also shows the sticky value it returns, so the text is filled at
 * once.
 */
package com.tencent.liteav.demo.superplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows the battery level in percent, from the system's battery broadcast. */
public class BatteryView extends TextView {
    public Activity activity;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * activity must be set before this call, and each call registers one more receiver.
     */
    public void listen() {
        Intent sticky = activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                show(intent);
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            show(sticky);
        }
    }

    private void show(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The level is scaled to percent with integer division, so 37 of 50 shows 74%. A missing
        // level (-1) or a zero scale leaves the text unchanged.
        if (level >= 0 && scale > 0) {
            setText(level * 100 / scale + "%");
        }
    }
}
