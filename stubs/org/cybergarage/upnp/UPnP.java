/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.upnp;

import org.cybergarage.xml.Parser;

public class UPnP {
    public static Parser getXMLParser() {
        return new Parser();
    }
}
