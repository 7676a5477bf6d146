/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

import java.util.ArrayList;
import java.util.List;

/** A device's service; its actions come from its SCPD document, fetched on first use. */
public class Service {
    final Device device;
    private final Node serviceNode;
    private Node scpd;
    String sid;

    Service(Device device, Node serviceNode) {
        this.device = device;
        this.serviceNode = serviceNode;
    }

    public String getServiceType() {
        return serviceNode.getNodeValue("serviceType");
    }

    public String getServiceID() {
        return serviceNode.getNodeValue("serviceId");
    }

    String url(String name) {
        return serviceNode.getNodeValue(name);
    }

    /** A new call of the named action, or null when the service has none of that name. */
    public Action getAction(String name) {
        try {
            if (scpd == null) {
                scpd = UPnP.getXMLParser().parse(HTTP.request("GET", device.resolve(url("SCPDURL")), null, null).body);
            }
        } catch (Exception e) {
            return null;
        }
        Node actions = scpd.getNode("actionList");
        if (actions == null) return null;
        for (Node action : actions.children) {
            if (action.getNodeValue("name").equals(name)) {
                List<Argument> arguments = new ArrayList<>();
                Node list = action.getNode("argumentList");
                if (list != null) {
                    for (Node argument : list.children) arguments.add(new Argument(copy(argument)));
                }
                return new Action(this, name, arguments);
            }
        }
        return null;
    }

    private static Node copy(Node node) {
        Node copy = new Node(node.name);
        copy.value = node.value;
        for (Node child : node.children) copy.children.add(copy(child));
        return copy;
    }
}
