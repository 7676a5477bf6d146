/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An XML element: local name, text, attributes, children, and data a user hangs on it. */
public class Node {
    public final String name;
    public String value = "";
    public final Map<String, String> attributes = new LinkedHashMap<>();
    public final List<Node> children = new ArrayList<>();
    private Object userData;

    public Node(String name) {
        this.name = name;
    }

    /** The first child of that name, or null. */
    public Node getNode(String childName) {
        for (Node child : children) {
            if (child.name.equals(childName)) return child;
        }
        return null;
    }

    /** The text of the first child of that name, or "". */
    public String getNodeValue(String childName) {
        Node child = getNode(childName);
        return child == null ? "" : child.value;
    }

    public Attribute getAttribute(String attributeName) {
        String value = attributes.get(attributeName);
        return value == null ? null : new Attribute(value);
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }
}
