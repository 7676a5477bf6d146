/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.upnp;

import java.util.Vector;

public class ArgumentList extends Vector<Argument> {
    public Argument getArgument(String name) {
        for (Argument argument : this) {
            if (argument.getName().equals(name)) return argument;
        }
        return null;
    }

    @Override
    public synchronized String toString() {
        StringBuilder text = new StringBuilder();
        for (Argument argument : this) {
            text.append(argument.getName()).append('=').append(argument.getValue()).append(' ');
        }
        return text.toString().trim();
    }
}
