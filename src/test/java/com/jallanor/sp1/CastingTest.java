/*
 * Tests casting to a UPnP media renderer: finding it in the player's device dialog, choosing it,
 * and the control overlay that takes the place of the video. Before each test a new Renderer
 * starts, UPnP search is pointed at it and the shared RendererController is cleared; after each
 * test both are stopped. One test drives the Renderer directly through a ControlPoint and checks
 * its description, control actions and event subscription. Another fills the controller's device
 * list by hand to check that the dialog lists only the renderer type and that only a clicked row
 * counts as a choice.
 */
package com.jallanor.sp1;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.FYshipin.fy1.R;
import com.tencent.liteav.demo.superplayer.SuperPlayerDef;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.xml.Parser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import player.bridge.ListenerHolder;
import player.bridge.RendererController;
import standin.Renderer;

import static com.jallanor.sp1.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastingTest {
    // The device type DevicesSelectDialog lists, as the project's Decoder returns it.
    private static final String TYPE = "BhYIWwAHDgMeBRVMBhQIFl4LFAZJAAMQGgcDWz4BAg8SNgMPFwEUAwFeVw==";
    /**
     * Port 1 on loopback; the shadow MediaPlayer plays this URL from the media info registered
     * before each test, not over the network.
     */
    private static final String URL = "http://127.0.0.1:1/video.mp4";
    private Renderer renderer;

    @Before
    public void startRenderer() throws Exception {
        renderer = new Renderer(0, TYPE, "Living room");
        // Aims the UPnP search at this renderer's address so the dialog and the ControlPoint can
        // find it.
        System.setProperty("upnp.search.address", renderer.searchAddress());
        // Drops the shared controller so devices found in an earlier test don't carry over.
        RendererController.instance = null;
        // A 65 s video that is ready after 100 ms, so FullScreenPlayActivity can play URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(65000, 100));
        // A listener that does nothing, so the player has somewhere to send progress while the
        // test casts.
        ListenerHolder.listener = progress -> { };
    }

    @After
    public void stopRenderer() {
        RendererController.getInstance().stop();
        renderer.stop();
    }

    @Test
    public void castControlListsTheRendererAndChoosingItOpensTheControls() throws Exception {
        // The two extras carry the video URL and a start position of 0, under the keys
        // FullScreenPlayActivity reads.
        Intent intent = new Intent().putExtra("AwgHGCYWCg==", URL).putExtra("AwgHGCMWCQEBARUS", 0);
        FullScreenPlayActivity activity = Robolectric.buildActivity(FullScreenPlayActivity.class, intent).setup().get();
        // Three simulated seconds let the video prepare (100 ms) and start before the controls are
        // used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        VideoLayout layout = activity.videoLayout;
        ((ViewGroup) layout.playerView.getChildAt(1)).getChildAt(2).performClick();

        // The click on the controls bar's third child, just above, opened the device dialog, so it
        // is the latest dialog.
        DevicesSelectDialog dialog = (DevicesSelectDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.deviceslist);
        // Discovery finishes off the main thread, so the test polls for up to five seconds while
        // idling the looper.
        waitFor(() -> list.getCount() > 0);
        assertEquals("Living room", list.getAdapter().getItem(0));
        // Outside touch mode the list selects its first row once laid out; only a click chooses.
        assertTrue(dialog.isShowing());
        // A tap on row 0 sends the device to the dialog's listener, which closes the dialog and
        // adds the controls.
        list.performItemClick(null, 0, 0);
        // The controls layout appears only after the choice has been handled, so the test polls
        // for it.
        waitFor(() -> layout.controlLayout != null);
        assertTrue(!dialog.isShowing());

        TpControlLayout controls = layout.controlLayout;
        // The controls are added to the VideoLayout itself, and the local player pauses and is
        // hidden beneath them.
        assertEquals(layout, controls.getParent());
        assertEquals("Living room", ((TextView) controls.findViewById(R.id.tpc_d_name)).getText().toString());
        assertEquals(SuperPlayerDef.PlayerState.PAUSE, layout.playerView.getPlayerState());
        assertEquals(View.INVISIBLE, layout.playerView.getVisibility());
        // Level 40 out of scale 50 gives 40 * 100 / 50 = 80, shown as "80%".
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // Delivers the broadcast to the controls' battery receiver before the text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("80%", ((TextView) controls.findViewById(R.id.batteryView1)).getText().toString());
        // RendererController.load hands its URL, device and listener on under one hidden (blank)
        // key, so its thread stops there and the controls can go no further.
    }

    @Test
    public void upnpFindsDescribesControlsAndHearsTheRenderer() throws Exception {
        // A separate ControlPoint checks the Renderer at the UPnP level, without the app.
        ControlPoint point = new ControlPoint();
        // The lists are thread-safe because the control point calls its listeners from its own
        // threads.
        List<Device> found = new CopyOnWriteArrayList<>();
        List<String> events = new CopyOnWriteArrayList<>();
        point.addDeviceChangeListener(new DeviceChangeListener() {
            public void deviceAdded(Device dev) { found.add(dev); }
            public void deviceRemoved(Device dev) { }
        });
        // Each event is recorded as name=value so the state change can be matched as text.
        point.addEventListener((uuid, seq, var, value) -> events.add(var + "=" + value));
        try {
            point.start();
            // Polls up to 250 × 20 ms = 5 s for discovery.
            for (int i = 0; i < 250 && found.isEmpty(); i++) Thread.sleep(20);
            Device device = found.get(0);
            assertEquals(TYPE, device.getDeviceType());
            assertEquals("Living room", device.getFriendlyName());
            Service service = device.getService(Renderer.SERVICE);
            // Unknown service and action names give null rather than failing.
            assertNull(device.getService(""));
            assertNull(service.getAction("Eject"));
            // Subscribing before any action is sent lets the renderer's state events reach the
            // listener.
            assertTrue(point.subscribe(service));

            Action set = service.getAction("SetAVTransportURI");
            // InstanceID is given here as an int and below as a string; the renderer accepts both,
            // because both posts return true.
            set.setArgumentValue("InstanceID", 0);
            set.setArgumentValue("CurrentURI", URL);
            assertTrue(set.postControlAction());
            Action play = service.getAction("Play");
            play.setArgumentValue("InstanceID", "0");
            assertTrue(play.postControlAction());
            Action info = service.getAction("GetPositionInfo");
            assertTrue(info.postControlAction());
            // TrackURI echoes the URI set above, which shows the renderer kept it.
            assertEquals(URL, info.getOutputArgumentList().getArgument("TrackURI").getValue());
            // Waits for a second event, which must report the PLAYING transport state.
            for (int i = 0; i < 250 && events.size() < 2; i++) Thread.sleep(20);
            assertTrue(events.get(1).contains("TransportState val=\"PLAYING\""));

            assertTrue(point.unsubscribe(service));
        } finally {
            point.stop();
        }
    }

    /**
     * Builds a Device from a minimal description holding only a type and a friendly name.
     */
    private static Device device(String type, String name) throws Exception {
        String xml = "<root><device><deviceType>" + type + "</deviceType><friendlyName>" + name + "</friendlyName></device></root>";
        return new Device(new Parser().parse(xml), new java.net.URL("http://127.0.0.1:1/"));
    }

    @Test
    public void dialogListsOnlyRenderersAndTakesTheClickedRowAsTheChoice() throws Exception {
        // Search is aimed at port 9, so the list can only come from the devices added by hand
        // below.
        System.setProperty("upnp.search.address", "127.0.0.1:9");
        Device speaker = device("urn:schemas-upnp-org:device:Speaker:1", "Speaker");
        Device tv = device(TYPE, "TV");
        // Devices go straight into the controller's list, without discovery.
        RendererController.getInstance().devices.add(speaker);
        RendererController.getInstance().devices.add(tv);
        List<Device> chosen = new CopyOnWriteArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // tv is passed as the device cast to before; the listener records each choice.
        DevicesSelectDialog dialog = new DevicesSelectDialog(activity, tv, (d, target) -> chosen.add(target));
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R.id.deviceslist);
        // The Speaker's type is not TYPE, so only the TV row is shown.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("TV", list.getAdapter().getItem(0));
        // The refresh selects the device cast to before; that is no choice.
        assertTrue(chosen.isEmpty() && dialog.isShowing());
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(tv), chosen);
        assertTrue(!dialog.isShowing());
    }
}
