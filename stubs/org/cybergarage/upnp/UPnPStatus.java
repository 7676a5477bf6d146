/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.upnp;

/** The outcome of the last control call: an HTTP or UPnP error code and its description. */
public class UPnPStatus {
    private int code;
    private String description = "";

    public void set(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
