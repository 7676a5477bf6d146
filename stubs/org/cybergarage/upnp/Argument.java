/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.upnp;

import org.cybergarage.upnp.xml.ArgumentData;
import org.cybergarage.xml.Node;

/** An action argument, described by its node in the service description; the value rides on it. */
public class Argument {
    private final Node argumentNode;

    public Argument(Node argumentNode) {
        this.argumentNode = argumentNode;
        argumentNode.setUserData(new ArgumentData());
    }

    public String getName() {
        return argumentNode.getNodeValue("name");
    }

    public boolean isOutDirection() {
        return "out".equalsIgnoreCase(argumentNode.getNodeValue("direction"));
    }

    public Node getArgumentNode() {
        return argumentNode;
    }

    public String getValue() {
        return ((ArgumentData) argumentNode.getUserData()).getValue();
    }

    public void setValue(String value) {
        ((ArgumentData) argumentNode.getUserData()).setValue(value);
    }
}
