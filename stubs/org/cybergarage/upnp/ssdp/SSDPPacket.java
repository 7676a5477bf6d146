/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.upnp.ssdp;

import java.util.Locale;

/** One SSDP message: its first line and headers (names in lower case). */
public class SSDPPacket {
    private final String text;

    public SSDPPacket(String text) {
        this.text = text;
    }

    public String getHeader(String name) {
        for (String line : text.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    public String getLocation() {
        return getHeader("LOCATION");
    }
}
