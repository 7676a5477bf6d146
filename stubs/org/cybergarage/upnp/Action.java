/* Part of a small replacement for the org.cybergarage UPnP library (not served): only the members the app calls. */
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One call of a service action over SOAP. */
public class Action {
    private final Service service;
    private final String name;
    private final List<Argument> arguments;
    private final ArgumentList outputs = new ArgumentList();
    private final UPnPStatus status = new UPnPStatus();

    Action(Service service, String name, List<Argument> arguments) {
        this.service = service;
        this.name = name;
        this.arguments = arguments;
    }

    public void setArgumentValue(String argumentName, String value) {
        for (Argument argument : arguments) {
            if (argument.getName().equals(argumentName)) argument.setValue(value);
        }
    }

    public void setArgumentValue(String argumentName, int value) {
        setArgumentValue(argumentName, String.valueOf(value));
    }

    /** Posts the call; true on success, with the output arguments filled, else the status says why. */
    public boolean postControlAction() {
        String type = service.getServiceType();
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + name + " xmlns:u=\"" + type + "\">");
        for (Argument argument : arguments) {
            if (!argument.isOutDirection()) {
                body.append('<').append(argument.getName()).append('>').append(HTTP.escape(argument.getValue()))
                        .append("</").append(argument.getName()).append('>');
            }
        }
        body.append("</u:").append(name).append("></s:Body></s:Envelope>");
        Map<String, String> headers = new HashMap<>();
        headers.put("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
        headers.put("SOAPACTION", "\"" + type + "#" + name + "\"");
        outputs.clear();
        try {
            HTTP response = HTTP.request("POST", service.device.resolve(service.url("controlURL")), headers, body.toString());
            Node result = UPnP.getXMLParser().parse(response.body).getNode("Body").children.get(0);
            if (response.status != 200) {
                Node error = result.getNode("detail") == null ? null : result.getNode("detail").getNode("UPnPError");
                status.set(error == null ? response.status : Integer.parseInt(error.getNodeValue("errorCode")),
                        error == null ? "HTTP " + response.status : error.getNodeValue("errorDescription"));
                return false;
            }
            for (Argument argument : arguments) {
                if (argument.isOutDirection()) {
                    argument.setValue(result.getNodeValue(argument.getName()));
                    outputs.add(argument);
                }
            }
            status.set(200, "OK");
            return true;
        } catch (Exception e) {
            status.set(-1, String.valueOf(e.getMessage()));
            return false;
        }
    }

    public ArgumentList getOutputArgumentList() {
        return outputs;
    }

    public UPnPStatus getStatus() {
        return status;
    }
}
