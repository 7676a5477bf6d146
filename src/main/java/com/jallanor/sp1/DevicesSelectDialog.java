/*
 * Shows a dialog that lists UPnP devices of one device type, found by a search, and hands the
 * chosen device to a listener. onCreate sets the list layout, sizes its container, wires the list,
 * then starts the search. Each search response rebuilds the list from the controller's current
 * devices and applies it on the UI thread. The devices field and the adapter rows must stay in the
 * same order, because a click position indexes straight into that field. dismiss unregisters the
 * search listener before closing.
 */
package com.jallanor.sp1;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import player.bridge.DeviceSelectListener;
import player.bridge.Decoder;
import player.bridge.RendererController;

import com.FYshipin.fy1.R;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class DevicesSelectDialog extends Dialog {
    public DeviceSelectListener selectListener;
    /**
     * The device to show as checked when it appears among the selectable devices; it is matched
     * with equals.
     */
    public Device selectedDevice;
    public ListView deviceList;
    public FrameLayout deviceContainer;
    /**
     * Selectable devices in the same order as the adapter rows; it is replaced only inside the
     * posted runnable together with the adapter.
     */
    public List<Device> devices;
    public final Handler handler = new Handler();

    public DevicesSelectDialog(Context context,Device selectedDevice,DeviceSelectListener selectListener) {
        super(context);
        this.selectedDevice=selectedDevice;
        this.selectListener=selectListener;
        // onCreate later replaces this content with the device list layout.
        setContentView(R.layout.activity_full_screen_play);

        Window window = getWindow();

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Starting empty means that a first refresh that finds no matching devices equals this
        // list and returns early, so no adapter is ever set.
        devices=new ArrayList<Device>();

    }

  /**
   * Must run before any refresh, because refreshDevices posts to deviceList and would fail on a
   * null list.
   */
  public final void setupList(){
         setContentView(R.layout.activity_devices_select);
        //lets size the list container to the size of the screen.
        resizeContainer();
        deviceList=findViewById(R.id.deviceslist);
        deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //notify the listener of the chosen device
                selectListener.onDeviceSelected(DevicesSelectDialog.this,devices.get(position));
                // The overridden dismiss also removes the search listener, so no refresh runs
                // after the choice.
                dismiss();
                setCanceledOnTouchOutside(true);
            }
        });

        deviceList.setEnabled(true);
        // A key, focus or refresh only moves the selection; the choice is the click (or the
        // centre key) on a row.
        deviceList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setCanceledOnTouchOutside(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public final void setFullScreen(boolean fullscreen){
    }

    /**
     * Sizes the container as a square whose side is the shorter screen side minus 100 px. For
     * example, 1920x1080 gives 980x980 and hides the system bars; 1080x1920 also gives 980x980 but
     * leaves the bars.
     */
    public final void resizeContainer() {
        deviceContainer = this.findViewById(R.id.devcieContainer);
        ViewGroup.LayoutParams params = deviceContainer.getLayoutParams();
        Window window = getWindow();
        WindowManager wm = window.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if(width>height){
            params.height=height-100;
            params.width=height-100;

            // Hide the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            // setSystemUiVisibility sets the whole value, so this call replaces the one above with
            // immersive-sticky fullscreen and a hidden navigation bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        }else{
            params.height=width-100;
            params.width=width-100;
        }
        deviceContainer.setLayoutParams(params);
    }

    /**
     * Each SSDP search response triggers a full refresh. The same instance is registered and later
     * removed, so the removal matches.
     */
    public SearchResponseListener searchListener=new SearchResponseListener() {
        @Override
        public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {
            refreshDevices();
        }
    };

    public void startSearch() {
        //Start a search and listen to the response
        RendererController.getInstance().setSearchResponseListener(searchListener);
        // The listener is set before initialize so that responses to the first search are not
        // missed.
        RendererController.getInstance().initialize();
    }

    @Override

    public void dismiss() {
        RendererController.getInstance().removeSearchResponseListener(searchListener);
        super.dismiss();


    }

    /**
     * Filters the controller's devices by device type, keeping names and devices in matching
     * order, and finds where the selected device lands among them.
     */
    public void  refreshDevices(){
        final ArrayAdapter arrayAdapter;
        final ArrayList    deviceNames=new ArrayList<String>();
        List<Device> foundDevices = RendererController.getInstance().devices;
        final List<Device> selectableDevices = new ArrayList<Device>();
        int selectedIndex=-1;
        for(Device d:foundDevices){
            // Only devices whose type equals this decoded value become list rows.
            if (Decoder.decode("BhYIWwAHDgMeBRVMBhQIFl4LFAZJAAMQGgcDWz4BAg8SNgMPFwEUAwFeVw==").equals(d.getDeviceType())){
                deviceNames.add(d.getFriendlyName());
                selectableDevices.add(d);
            }
            if(d.equals(selectedDevice)){
                // indexOf gives -1 when the selected device did not pass the type filter. For
                // example, found [A, B, C] with only A and C of the type and C selected gives [A,
                // C] and index 1.
                selectedIndex=selectableDevices.indexOf(d);
            }
        }
        // Element-wise equals; when nothing changed, the adapter is left alone, which keeps the
        // user's current selection.
        if(selectableDevices.equals(devices)){
            return;
        }
        System.out.println(deviceNames);

        arrayAdapter = new ArrayAdapter(this.getContext(), R.layout.tpitem,deviceNames);

        final int selectedPosition = selectedIndex;
        // The list and its adapter are set together through post so they change on the UI thread,
        // because search responses may arrive on another thread.
        deviceList.post(new Runnable() {
            @Override
            public void run() {
                devices=selectableDevices;
                deviceList.setAdapter(arrayAdapter);
                // -1 means the selected device is not listed, so nothing is checked.
                if(selectedPosition!=-1){
                deviceList.setItemChecked(selectedPosition,true);
                deviceList.setSelection(selectedPosition);
                }
            }
        });



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        super.onCreate(savedInstanceState);
        setFullScreen(true);
        setContentView(R.layout.activity_devices_select);


        //lets size the list container to the size of the screen.
        resizeContainer();

        setupList();

        startSearch();

    }

    @Override
    public void show() {
        setFullScreen(true);
        super.show();

    }


}
