/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A device found by a search, from its description document. */
public class Device {
    private final Node deviceNode;
    private final URL location;
    private final List<Service> services = new ArrayList<>();

    public Device(Node root, URL location) {
        this.deviceNode = root.getNode("device");
        this.location = location;
        Node list = deviceNode.getNode("serviceList");
        if (list != null) {
            for (Node service : list.children) services.add(new Service(this, service));
        }
    }

    public String getDeviceType() {
        return deviceNode.getNodeValue("deviceType");
    }

    public String getFriendlyName() {
        return deviceNode.getNodeValue("friendlyName");
    }

    /** The service of that type or id, or null. */
    public Service getService(String name) {
        for (Service service : services) {
            if (service.getServiceType().equals(name) || service.getServiceID().equals(name)) return service;
        }
        return null;
    }

    URL resolve(String path) throws java.net.MalformedURLException {
        return new URL(location, path);
    }
}
