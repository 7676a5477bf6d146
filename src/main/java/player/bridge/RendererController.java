package player.bridge;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.xml.ArgumentData;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class RendererController extends ControlPoint {
  public Device device; 
  public Service service;
  public Service renderingControlService;
  public SearchResponseListener searchResponseListener;
  public String uri;
  public Handler handler;
  public static RendererController instance;
  public DeviceChangeListener deviceChangeListener;
  public PlaybackListener playbackListener;
  public EventListener eventListener;

  public long duration = 0;
  public long position = 0;
  @SuppressWarnings("unused")
  public String statusText = "";
  @SuppressWarnings("unused")
  public long lastUpdate = 0;
  public boolean playing = false;
  public boolean started = false;
  public boolean trackingPosition = false;
  public boolean stopped = false;

  public TimerTask positionTask;
  public Timer positionTimer;
  public int sessionId = -1;


  public List<Device> devices = new ArrayList<Device>();

  public static RendererController getInstance() {
    if (instance == null){
        instance = new RendererController();
    }
    return instance;
  }

  public void initialize() {   
    handler.sendEmptyMessage(0);
  }

  public void release() {
    if (!stopped) {
      stopped = true;
      duration = 0;
      position = 0;

      removeEventListener(eventListener);
      unsubscribe(service);
      uri = null;
      if (positionTimer != null) positionTimer.cancel();
    }
  }

  public void requestVolumeStep(boolean up) {
    Message msg = new Message();
    msg.what = 6;
    msg.arg1 = up ? 1 : 0;
    handler.sendMessage(msg); 
  }

  public int parseTime(String stamp) {
    String[] parts = stamp.split(Decoder.decode(""));
    String h = parts.length >= 1 && parts[0] != null && parts[0].length() != 0 ? parts[0] : Decoder.decode("");
    String m = parts.length >= 2 && parts[1] != null && parts[1].length() != 0 ? parts[1] : Decoder.decode("");
    String s = parts.length >= 3 && parts[2] != null && parts[2].length() != 0 ? parts[2] : Decoder.decode("");

    return Double.valueOf(h).intValue() * 3600 + Double.valueOf(m).intValue() * 60 + Double.valueOf(s).intValue();
  }

  public String formatTime(int time) {
    String s = Decoder.decode("");

    if (time < 0) {
      return s;
    }

    long hours = time / 3600;
    long minutes = time % 3600 / 60;
    long seconds = time % 60;

    if (hours > 0) {
      s = (hours < 10 ? (Decoder.decode("") + hours) : hours) + Decoder.decode("");
    } else {
      s = Decoder.decode("");
    }

    s += (minutes < 10 ? (Decoder.decode("") + minutes) : minutes) + Decoder.decode("");
    s += seconds < 10 ? (Decoder.decode("") + seconds) : seconds;
    
    return s;
  }

  public long queryPosition() {
    String instanceId = Decoder.decode("");

    Action action = this.service.getAction(Decoder.decode(""));
    
    action.setArgumentValue(Decoder.decode(""), instanceId);

    if (action.postControlAction()) {
      Log.d(Decoder.decode(""), action.getOutputArgumentList().toString());

      String position = action.getOutputArgumentList().getArgument(Decoder.decode("")).getValue();

      return this.parseTime(position);
    }

    return -1;
  }

  public long getDuration() {
    if (this.duration != 0) {
      return this.duration;
    }

    String instanceId = Decoder.decode("");

    Action action = this.service.getAction(Decoder.decode(""));

    action.setArgumentValue(Decoder.decode(""), instanceId);
    
    if (action.postControlAction()) {
      String duration = action.getOutputArgumentList().getArgument(Decoder.decode("")).getValue();
      this.duration = this.parseTime(duration);
    }

    return this.duration;
  }

  public void requestPositionUpdate(int sessionId) {
    if (!trackingPosition) {
      return;
    }

    String instanceId = Decoder.decode("");

    Action action = this.service.getAction(Decoder.decode(""));

    action.setArgumentValue(Decoder.decode(""), instanceId);

    if (action.postControlAction()){
      Argument time = action.getOutputArgumentList().getArgument(Decoder.decode(""));
      Argument uri = action.getOutputArgumentList().getArgument(Decoder.decode(""));

      if (time != null && uri != null) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Decoder.decode(""), time.getValue());
        params.put(Decoder.decode(""), uri.getValue());

        Message msg = new Message();
        msg.arg1 = 1;
        msg.what = 7;
        msg.obj = params;
        msg.arg2 = sessionId;

        handler.sendMessage(msg);
      }
    } else {
      Log.e(Decoder.decode(""), action.getStatus().getDescription());
    }

  }


  public void pause(){ 
    handler.sendEmptyMessage(3);
  }

  public void play(){
    handler.sendEmptyMessage(2);
  }

  public void adjustVolume(boolean up) {
      Action action = renderingControlService.getAction(Decoder.decode(""));
      action.setArgumentValue(Decoder.decode(""), Decoder.decode(""));
      action.setArgumentValue(Decoder.decode(""), Decoder.decode(""));
      action.postControlAction();
      
      if(action.postControlAction()){        
          Vector vars = action.getOutputArgumentList();
          if(vars.size() ==  1){
        	  ArgumentData data = (ArgumentData)((Argument)vars.get(0)).getArgumentNode().getUserData();
           
        	  action = renderingControlService.getAction(Decoder.decode(""));
        	  action.setArgumentValue(Decoder.decode(""), Decoder.decode(""));
        	  action.setArgumentValue(Decoder.decode(""), Decoder.decode(""));
        	  int volumeLevel = Integer.parseInt(data.getValue()) + (up ? 2 : -2);
        	  volumeLevel = volumeLevel >= 0 ? volumeLevel : 0;
        	  volumeLevel = volumeLevel <= 100 ? volumeLevel : 100;
        	  
        	  Log.d(Decoder.decode(""), String.valueOf(volumeLevel));
        	  action.setArgumentValue(Decoder.decode(""), volumeLevel);
        	  action.postControlAction();
                          
              action.postControlAction();
              Log.e(Decoder.decode(""), action.getStatus().getDescription());
          }
          Log.d(Decoder.decode(""), action.getStatus().getDescription());
      }else{
          Log.e(Decoder.decode(""), action.getStatus().getDescription());
      }

      action = renderingControlService.getAction(Decoder.decode(""));
  }

  public void seek(int time) {
    Message msg = new Message();
    msg.arg1 = time;
    msg.what = 5;

    handler.sendMessage(msg);
  }

  public void load(Device device, String uri, int startTime, PlaybackListener listener) {
    Message endMessage = new Message();
    endMessage.what = 4;
    endMessage.arg1 = 1;
    handler.sendMessage(endMessage);

    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put(Decoder.decode(""), uri);
    params.put(Decoder.decode(""), device);
    params.put(Decoder.decode(""), listener);

    Message msg = new Message();
    msg.what = 1;
    msg.obj = params;
    handler.sendMessage(msg);
  }

  public void endSession() {
    handler.sendEmptyMessage(4);
  }

  public void registerDeviceListener(){
    if(deviceChangeListener == null){
      deviceChangeListener = new DeviceChangeListener(){
        public void deviceAdded(final Device dev) {
          if (Decoder.decode("BhYIWwAHDgMeBRVMBhQIFl4LFAZJAAMQGgcDWz4BAg8SNgMPFwEUAwFeVw==").equals(dev.getDeviceType())){
            Device d = null;
            // avoid duplicates!
            for (Device left : RendererController.this.devices){
              if (left.getFriendlyName().equals(dev.getFriendlyName())){
                d = left;
                break;
              }
            }
            if (d != null) {
              devices.remove(d);
            }
            devices.add(dev);
            if (searchResponseListener != null){
              searchResponseListener.deviceSearchResponseReceived(null);
            }
          }        
        }
        public void deviceRemoved(final Device dev) {
          if (Decoder.decode("BhYIWwAHDgMeBRVMBhQIFl4LFAZJAAMQGgcDWz4BAg8SNgMPFwEUAwFeVw==").equals(dev.getDeviceType())){
            Device d = null;
            for (Device left : RendererController.this.devices) {
              if (left.getFriendlyName().equals(dev.getFriendlyName())){
                d = left;
                break;
              }
            }
            if (d != null) {
              devices.remove(d);
            }
            if (searchResponseListener != null){
              searchResponseListener.deviceSearchResponseReceived(null);
            }
            
          }        
        }
      };
      addDeviceChangeListener(deviceChangeListener);
    }
  }

  public void setSearchResponseListener(SearchResponseListener listener) {
    searchResponseListener = listener;
    if (devices.size() > 0) {
      searchResponseListener.deviceSearchResponseReceived(null);
    }
  }

  public void removeSearchResponseListener(SearchResponseListener listener) {
    if (listener == searchResponseListener) {
      searchResponseListener = null;
    }
  }

  public RendererController(){
    HandlerThread handlerThread = new HandlerThread(Decoder.decode(""));
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper()){

      @Override
      public void handleMessage(Message msg) { 
        super.handleMessage(msg);
        switch (msg.what) {
          case 0: {
            if(!RendererController.this.started){
              RendererController.this.registerDeviceListener();
              RendererController.instance.start();
              RendererController.this.started = true;
            }   
            break;
          }
          case 1: {
            String instanceId = Decoder.decode("");
            final HashMap<String, Object> params = (HashMap<String, Object>)msg.obj;
            if (RendererController.this.service != null) RendererController.this.release();
            RendererController.this.uri = (String)params.get(Decoder.decode(""));
            RendererController.this.device = (Device)params.get(Decoder.decode(""));
            RendererController.this.playbackListener = (PlaybackListener)params.get(Decoder.decode(""));
            RendererController.this.service = RendererController.this.device.getService(Decoder.decode(""));
            RendererController.this.sessionId = RendererController.this.service.hashCode();
            boolean subscribed = RendererController.this.subscribe(RendererController.this.service);
            final int currentSessionId = RendererController.this.service.hashCode();

            if (subscribed) {
              RendererController.this.eventListener = new EventListener() {
                private int sessionId;
                public EventListener init(int sessionId) {
                  this.sessionId = sessionId;
                  return this;
                }

                public void eventNotifyReceived(String uuid, long seq, String var, String val) {

                  HashMap<String, Object> data = new HashMap<String, Object>();

                  Parser p = UPnP.getXMLParser();
                  
                  try{
                      Node root = p.parse(val);
                      Node n = root.getNode(Decoder.decode(""));
                      if (n != null) {
                        Node meta = n.getNode(Decoder.decode(""));
                        if (meta != null) {
                          data.put(Decoder.decode(""), meta.getAttribute(Decoder.decode("")).getValue());
                        }

                        Node uri = n.getNode(Decoder.decode(""));
                        Node duration = n.getNode(Decoder.decode(""));
                        if (uri != null && duration != null) {
                          data.put(Decoder.decode(""), uri.getAttribute(Decoder.decode("")).getValue());
                          data.put(Decoder.decode(""), duration.getAttribute(Decoder.decode("")).getValue());
                          data.put(Decoder.decode(""), this.sessionId);
                        }

                        Message msg = new Message();
                        msg.what = 7;
                        msg.obj = data;
                        msg.arg2 = sessionId;


                        RendererController.this.handler.sendMessage(msg);
                      }
                  } catch(ParserException e) {
                      e.printStackTrace();
                  }
                }
              }.init(currentSessionId);
              RendererController.this.addEventListener(RendererController.this.eventListener);
            }
            

            RendererController.this.renderingControlService = RendererController.this.device.getService(Decoder.decode(""));

            Action action = RendererController.this.service.getAction(Decoder.decode(""));
            
            RendererController.this.playbackListener.onProgress(0, RendererController.this.duration);

            if(action != null){
              action.setArgumentValue(Decoder.decode(""), instanceId);
              action.setArgumentValue(Decoder.decode(""), uri);
              if(action.postControlAction()){

                action = RendererController.this.service.getAction(Decoder.decode(""));
                if(action != null){
                  action.setArgumentValue(Decoder.decode(""), instanceId);
                  action.setArgumentValue(Decoder.decode(""), Decoder.decode(""));
                  if(action.postControlAction()){

                    RendererController.this.trackingPosition = true;
                    RendererController.this.stopped = false;
                    RendererController.this.duration = 0;
                    RendererController.this.position = 0;
                    final Timer timer = new Timer();
                    RendererController.this.positionTimer = timer;
                    RendererController.this.positionTask = new TimerTask() {
                      private int sessionId;

                      public TimerTask init(int id) {
                        this.sessionId = id;
                        return this;
                      }

                      @Override
                      public void run() {
                        if (this.sessionId != RendererController.this.sessionId) {
                          this.cancel();
                          timer.cancel();
                          timer.purge();

                        } else {
                          long position = RendererController.this.queryPosition();
                          long duration = RendererController.this.getDuration();
                          RendererController.this.requestPositionUpdate(sessionId);
                          RendererController.this.position = position;

                          if (position >=0 && duration >= 0) {
                            RendererController.this.playbackListener.onProgress(position, duration);
                            Log.d(Decoder.decode(""), Decoder.decode("")  + position + Decoder.decode("") + duration);    
                          }
                        }
                      }
                    }.init(currentSessionId);
                    RendererController.this.positionTimer.scheduleAtFixedRate(RendererController.this.positionTask, 1000L, 1000L);

                  }else{
                    RendererController.this.playbackListener.onError(1, 2, action.getStatus().getDescription());
                    Log.e(Decoder.decode(""), action.getStatus().getDescription());
                  }
                }
              }else{
                RendererController.this.playbackListener.onError(1, 1, action.getStatus().getDescription());
                Log.e(Decoder.decode(""), action.getStatus().getDescription());
              }
            }
            break;
          }
          case 2: {
            String instanceId = Decoder.decode("");
            Action action = RendererController.this.service.getAction(Decoder.decode(""));
            action.setArgumentValue(Decoder.decode(""), instanceId);
            action.setArgumentValue(Decoder.decode(""), Decoder.decode(""));
            if(action.postControlAction()){
              RendererController.this.playbackListener.onStart();
            }
            Log.e(Decoder.decode(""), action.getStatus().getDescription());
            break;
          }
          case 3: {
            String instanceId = Decoder.decode("");
            Action action = RendererController.this.service.getAction(Decoder.decode(""));
            action.setArgumentValue(Decoder.decode(""), instanceId);
            if (action.postControlAction()) {
              RendererController.this.playbackListener.onPause();
            }
            Log.e(Decoder.decode(""), action.getStatus().getDescription());
            break;
          }
          case 4: {
            if(RendererController.this.service != null) {
              String instanceId = Decoder.decode("");
              Action action = RendererController.this.service.getAction(Decoder.decode(""));

              if (action != null) {
                action.setArgumentValue(Decoder.decode(""), instanceId);
                action.postControlAction();
                Log.e(Decoder.decode(""), action.getStatus().getDescription());
              }
            }
            if (RendererController.this.positionTimer != null) RendererController.this.positionTimer.cancel();
            RendererController.this.sessionId = msg.arg1 == 0 ? RendererController.this.sessionId : -1;
            break;
          }
          case 5: {
            String instanceId = Decoder.decode("");
            Action action = RendererController.this.service.getAction(Decoder.decode(""));
            action.setArgumentValue(Decoder.decode(""), instanceId);
            action.setArgumentValue(Decoder.decode(""), Decoder.decode(""));
            action.setArgumentValue(Decoder.decode(""), RendererController.this.formatTime(msg.arg1));
            action.postControlAction();
            Log.e(Decoder.decode(""), action.getStatus().getDescription());
            break;
          }
          case 6: {
            RendererController.this.adjustVolume(msg.arg1 != 0);
            break;
          }
          case 7: {
            final HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;

            if (RendererController.this.sessionId != msg.arg2) return;

            String duration = (String)data.get(Decoder.decode(""));
            String position = (String)data.get(Decoder.decode(""));
            String metaData = (String)data.get(Decoder.decode(""));

            if (metaData != null) {
              RendererController.this.duration = parseTime(metaData);
              Log.d(Decoder.decode(""), Decoder.decode("") + RendererController.this.duration);
            } else if (position != null && duration != null) {
                if (msg.arg1 == 0) {
                  RendererController.this.trackingPosition = false;
                }
              
                if (duration.equals(Decoder.decode(""))) {
                  if (position.equals(Decoder.decode(""))){
                    RendererController.this.playing = true;
                    RendererController.this.playbackListener.onStart();
                  }
                } else if (duration.equals(Decoder.decode(""))) {
                  if (position.equals(Decoder.decode(""))){
                    RendererController.this.playbackListener.onPause();
                  }
                } else if (duration.equals(Decoder.decode(""))) {
                  if (position.equals(Decoder.decode(""))){
                    if(RendererController.this.position >= RendererController.this.duration - 1 && RendererController.this.duration > 0 && RendererController.this.playing){
                      RendererController.this.playing = false;
                      RendererController.this.playbackListener.onCompletion();
                      RendererController.this.release();
                    } else if (RendererController.this.playing) {
                      RendererController.this.playing = false;
                      RendererController.this.playbackListener.onStop();
                      RendererController.this.release();
                    }
                    Log.d(Decoder.decode(""), String.valueOf(RendererController.this.position));
                    Log.d(Decoder.decode(""), String.valueOf(RendererController.this.duration));
                  }
                }

                Log.d(Decoder.decode(""), Decoder.decode("") + duration);
            }        

            break;
          }
          case 8: {
            RendererController.instance.stop();
            RendererController.this.started = false;
            break;
          }
        }
      }
    };   
  }
}
