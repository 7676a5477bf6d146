/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.xml.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds media devices and talks to them. The search goes only to the address the setting
 * "upnp.search.address" gives (host:port, by default this machine's loopback, port 1900), never to
 * a multicast group; GENA events come back to a small HTTP server on that same host.
 */
public class ControlPoint {
    private final List<DeviceChangeListener> deviceListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Device> found = new ConcurrentHashMap<>();
    private final Map<String, Service> subscriptions = new ConcurrentHashMap<>();
    private DatagramSocket ssdp;
    private ServerSocket events;

    public static InetSocketAddress searchAddress() {
        String[] address = System.getProperty("upnp.search.address", "127.0.0.1:1900").split(":");
        return new InetSocketAddress(address[0], Integer.parseInt(address[1]));
    }

    public synchronized boolean start() {
        stop();
        try {
            InetSocketAddress target = searchAddress();
            ssdp = new DatagramSocket(0, target.getAddress());
            events = new ServerSocket(0, 10, target.getAddress());
            final DatagramSocket socket = ssdp;
            final ServerSocket server = events;
            thread(() -> receiveResponses(socket));
            thread(() -> serveEvents(server));
            String search = "M-SEARCH * HTTP/1.1\r\nHOST: " + target.getHostString() + ":" + target.getPort()
                    + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: ssdp:all\r\n\r\n";
            byte[] bytes = search.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, target));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean stop() {
        if (ssdp != null) ssdp.close();
        try {
            if (events != null) events.close();
        } catch (IOException ignored) {
        }
        ssdp = null;
        events = null;
        return true;
    }

    private static void thread(Runnable task) {
        Thread thread = new Thread(task, "upnp");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only replies to this socket's own M-SEARCH are read here. The library also hears ssdp:alive
     * and ssdp:byebye NOTIFY messages, so a device that announces itself later is found there but
     * not in this stub.
     */
    private void receiveResponses(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                SSDPPacket response = new SSDPPacket(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                String location = response.getLocation();
                if (location == null || found.containsKey(location)) continue;
                URL url = new URL(location);
                Device device = new Device(UPnP.getXMLParser().parse(HTTP.request("GET", url, null, null).body), url);
                found.put(location, device);
                // Only deviceAdded is ever called, and entries never leave found. The library also
                // calls deviceRemoved when a device says byebye or its announcement expires.
                for (DeviceChangeListener listener : deviceListeners) listener.deviceAdded(device);
            } catch (Exception e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void serveEvents(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                HTTP notify = HTTP.read(client.getInputStream(), false);
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nCONTENT-LENGTH: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                String sid = notify.headers.get("SID");
                long seq = Long.parseLong(notify.headers.getOrDefault("SEQ", "0"));
                if (sid == null || !subscriptions.containsKey(sid)) continue;
                for (Node property : UPnP.getXMLParser().parse(notify.body).children) {
                    for (Node variable : property.children) {
                        for (EventListener listener : eventListeners) {
                            listener.eventNotifyReceived(sid, seq, variable.name, variable.value);
                        }
                    }
                }
            } catch (Exception e) {
                if (server.isClosed()) return;
            }
        }
    }

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        deviceListeners.add(listener);
    }

    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    /** Asks the service to send its events here; true when it accepts. */
    public boolean subscribe(Service service) {
        ServerSocket server = events;
        if (service == null || server == null) return false;
        Map<String, String> headers = new HashMap<>();
        InetAddress host = server.getInetAddress();
        headers.put("CALLBACK", "<http://" + host.getHostAddress() + ":" + server.getLocalPort() + "/>");
        headers.put("NT", "upnp:event");
        headers.put("TIMEOUT", "Second-1800");
        try {
            HTTP response = HTTP.request("SUBSCRIBE", service.device.resolve(service.url("eventSubURL")), headers, null);
            String sid = response.headers.get("SID");
            if (response.status != 200 || sid == null) return false;
            service.sid = sid;
            subscriptions.put(sid, service);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean unsubscribe(Service service) {
        if (service == null || service.sid == null) return false;
        Map<String, String> headers = new HashMap<>();
        headers.put("SID", service.sid);
        subscriptions.remove(service.sid);
        service.sid = null;
        try {
            return HTTP.request("UNSUBSCRIBE", service.device.resolve(service.url("eventSubURL")), headers, null).status == 200;
        } catch (IOException e) {
            return false;
        }
    }
}
