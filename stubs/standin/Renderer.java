/*
 * Stand-in for a media renderer (a device that can't be had here): answers an SSDP search sent
 * to its loopback address, serves its description and one AVTransport service (SCPD, SOAP control,
 * GENA events) over HTTP on loopback, and keeps the transport's state.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.cybergarage.upnp.HTTP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Renderer {
    public static final String SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";
    // Each action's in and out arguments; out values come from the state of the same name.
    private static final String[][] ACTIONS = {
            {"SetAVTransportURI", "InstanceID,CurrentURI,CurrentURIMetaData", ""},
            {"Play", "InstanceID,Speed", ""},
            {"Pause", "InstanceID", ""},
            {"Stop", "InstanceID", ""},
            {"Seek", "InstanceID,Unit,Target", ""},
            {"GetPositionInfo", "InstanceID", "TrackURI,TrackDuration,RelTime"},
            {"GetTransportInfo", "InstanceID", "TransportState"}};

    public final Map<String, String> state = new ConcurrentHashMap<>();
    private final Map<String, String> subscribers = new ConcurrentHashMap<>();
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final String deviceType;
    private final String name;
    private int seq;

    /** Listens for searches on the loopback port given (0 for any free one). */
    public Renderer(int ssdpPort, String deviceType, String name) throws IOException {
        this.deviceType = deviceType;
        this.name = name;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        state.put("TransportState", "STOPPED");
        state.put("RelTime", "00:00:00");
        state.put("TrackDuration", "00:00:00");
        state.put("TrackURI", "");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();
        ssdp = new DatagramSocket(ssdpPort, loopback);
        Thread thread = new Thread(this::answerSearches, "renderer-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    /** The search address ("host:port") that finds this renderer. */
    public String searchAddress() {
        return "127.0.0.1:" + ssdp.getLocalPort();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                if (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) continue;
                // Every M-SEARCH gets this answer, whatever its ST and with no MX delay, and the
                // answer's ST is always this device type; a UPnP device answers only searches for
                // ssdp:all, upnp:rootdevice, its UDN or a type it has.
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + base() + "/description.xml\r\nST: "
                        + deviceType + "\r\nUSN: uuid:" + name + "::" + deviceType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer = "";
        if (path.equals("/description.xml")) {
            answer = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>" + deviceType
                    + "</deviceType><friendlyName>" + name + "</friendlyName><UDN>uuid:" + name + "</UDN><serviceList><service>"
                    + "<serviceType>" + SERVICE + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                    + "<SCPDURL>/avt.xml</SCPDURL><controlURL>/avt/control</controlURL><eventSubURL>/avt/event</eventSubURL>"
                    + "</service></serviceList></device></root>";
        } else if (path.equals("/avt.xml")) {
            StringBuilder scpd = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>");
            for (String[] action : ACTIONS) {
                scpd.append("<action><name>").append(action[0]).append("</name><argumentList>");
                arguments(scpd, action[1], "in");
                arguments(scpd, action[2], "out");
                scpd.append("</argumentList></action>");
            }
            answer = scpd.append("</actionList></scpd>").toString();
        } else if (path.equals("/avt/control") && method.equals("POST")) {
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
            String name = soapAction.substring(soapAction.indexOf('#') + 1).replace("\"", "");
            try {
                answer = control(name, new Parser().parse(body).getNode("Body").getNode(name));
            } catch (Exception e) {
                status = 500;
                answer = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>"
                        + "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>");
            }
        } else if (path.equals("/avt/event") && method.equals("SUBSCRIBE")) {
            String callback = exchange.getRequestHeaders().getFirst("CALLBACK");
            // A subscription never expires, though TIMEOUT claims 1800 seconds, and no initial
            // event is sent; under UPnP eventing, a new subscriber gets the full state at once.
            String sid = "uuid:sub-" + subscribers.size();
            subscribers.put(sid, callback.substring(1, callback.length() - 1));
            exchange.getResponseHeaders().add("SID", sid);
            exchange.getResponseHeaders().add("TIMEOUT", "Second-1800");
        } else if (path.equals("/avt/event") && method.equals("UNSUBSCRIBE")) {
            status = subscribers.remove(exchange.getRequestHeaders().getFirst("SID")) == null ? 412 : 200;
        } else {
            status = 404;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static void arguments(StringBuilder scpd, String names, String direction) {
        if (names.isEmpty()) return;
        for (String name : names.split(",")) {
            scpd.append("<argument><name>").append(name).append("</name><direction>").append(direction).append("</direction></argument>");
        }
    }

    private String control(String action, Node call) {
        String[] spec = null;
        for (String[] known : ACTIONS) {
            if (known[0].equals(action)) spec = known;
        }
        if (spec == null) throw new IllegalArgumentException(action);
        // Play ignores Speed, and Seek stores Target as RelTime whatever its Unit; RelTime does
        // not advance while playing.
        switch (action) {
            case "SetAVTransportURI": state.put("TrackURI", call.getNodeValue("CurrentURI")); break;
            case "Play": state.put("TransportState", "PLAYING"); break;
            case "Pause": state.put("TransportState", "PAUSED_PLAYBACK"); break;
            case "Stop": state.put("TransportState", "STOPPED"); break;
            case "Seek": state.put("RelTime", call.getNodeValue("Target")); break;
            default: break;
        }
        if (!action.startsWith("Get")) notifySubscribers();
        StringBuilder out = new StringBuilder("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\">");
        if (!spec[2].isEmpty()) {
            // GetPositionInfo gives only TrackURI, TrackDuration and RelTime, where AVTransport's
            // action has eight out arguments; state is also shared by every InstanceID.
            for (String name : spec[2].split(",")) out.append('<').append(name).append('>').append(HTTP.escape(state.get(name))).append("</").append(name).append('>');
        }
        return envelope(out.append("</u:").append(action).append("Response>").toString());
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + content + "</s:Body></s:Envelope>";
    }

    /** Sends the transport state, as AVTransport's LastChange, to every subscriber. */
    private void notifySubscribers() {
        // LastChange carries only TransportState, not the other variables that changed.
        String lastChange = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\"><TransportState val=\""
                + state.get("TransportState") + "\"/></InstanceID></Event>";
        String body = "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><LastChange>" + HTTP.escape(lastChange)
                + "</LastChange></e:property></e:propertyset>";
        for (Map.Entry<String, String> subscriber : subscribers.entrySet()) {
            Map<String, String> headers = new ConcurrentHashMap<>();
            headers.put("NT", "upnp:event");
            headers.put("NTS", "upnp:propchange");
            headers.put("SID", subscriber.getKey());
            // SEQ comes from one counter shared by all subscribers, whereas UPnP counts each
            // subscription's events separately from 0.
            headers.put("SEQ", String.valueOf(seq++));
            try {
                HTTP.request("NOTIFY", new URL(subscriber.getValue()), headers, body);
            } catch (IOException ignored) {
                // A subscriber that is gone misses the event.
            }
        }
    }
}
