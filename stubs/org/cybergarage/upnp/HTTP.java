/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/** A plain HTTP/1.1 exchange over a socket, for GET, POST and GENA's SUBSCRIBE and UNSUBSCRIBE. */
public class HTTP {
    public int status;
    public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public String body = "";

    public static HTTP request(String method, URL url, Map<String, String> headers, String body) throws IOException {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // Only plain http is spoken here: an https URL gets a plain socket, on port 80 when it
        // names no port, where HTTPS would use TLS and default to 443.
        int port = url.getPort() < 0 ? 80 : url.getPort();
        try (Socket socket = new Socket(url.getHost(), port)) {
            socket.setSoTimeout(5000);
            StringBuilder head = new StringBuilder(method + " " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.1\r\n");
            head.append("HOST: ").append(url.getHost()).append(':').append(port).append("\r\nCONNECTION: close\r\n");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            head.append("CONTENT-LENGTH: ").append(content.length).append("\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            return read(socket.getInputStream(), true);
        }
    }

    /** Reads one message: its first line's status (for a response), headers and body. */
    public static HTTP read(InputStream in, boolean response) throws IOException {
        HTTP message = new HTTP();
        String first = line(in);
        if (response) {
            String[] parts = first.split(" ");
            message.status = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } else {
            message.headers.put(":request", first);
        }
        String line;
        while (!(line = line(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) message.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String length = message.headers.get("CONTENT-LENGTH");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (length != null) {
            byte[] buffer = new byte[Integer.parseInt(length)];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) break;
                read += n;
            }
            bytes.write(buffer, 0, read);
        } else if (response) {
            in.transferTo(bytes);
        }
        message.body = bytes.toString(StandardCharsets.UTF_8.name());
        return message;
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
