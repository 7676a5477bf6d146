/*
 * Callback that gets the device a user picked and the DevicesSelectDialog it was picked in.
 */
package player.bridge;

import com.jallanor.sp1.DevicesSelectDialog;

import org.cybergarage.upnp.Device;

public interface DeviceSelectListener {
    public void onDeviceSelected(DevicesSelectDialog dialog, Device target);
}
