/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.xml;

public class ParserException extends Exception {
    public ParserException(Throwable cause) {
        super(cause);
    }
}
