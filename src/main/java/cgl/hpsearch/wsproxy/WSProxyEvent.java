/*
 * An event value with text round-tripping through JDOM. toXML writes one WSProxyEvent element
 * carrying eventType as an attribute and one child element per field that is not null; fromXML
 * parses such text back into a new event. A field that was null stays null across the round trip,
 * because its child is never written and a missing child reads back as null.
 */
package cgl.hpsearch.wsproxy;

import java.io.StringReader;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * An event about a proxied service (type 0: an exception, 1: its completion), sent as XML to the
 * service's error stream or to a processEvent callback.
 */
public class WSProxyEvent {
    static Logger log = Logger.getLogger("WSProxyEvent");
    /**
     * The closing tag of the element toXML writes.
     */
    public static final String END_TAG = "</WSProxyEvent>";
    private int eventType;
    private String serviceName, serviceID, exception, message;

    public void setEventType(int eventType) { this.eventType = eventType; }
    public int getEventType() { return eventType; }
    public void setServiceName(String serviceName) { this.serviceName = serviceName; }
    public void setServiceID(String serviceID) { this.serviceID = serviceID; }
    public void setException(String exception) { this.exception = exception; }
    public String getException() { return exception; }
    public void setMessage(String message) { this.message = message; }
    public String getMessage() { return message; }

    /** One element, no XML declaration, so events can follow one another on a stream. */
    public String toXML() {
        Element root = new Element("WSProxyEvent");
        root.setAttribute("eventType", "" + eventType);
        add(root, "serviceName", serviceName);
        add(root, "serviceID", serviceID);
        add(root, "exception", exception);
        add(root, "message", message);
        return new XMLOutputter().outputString(root);
    }

    /**
     * Skipping null values keeps them absent rather than empty, so fromXML returns null and not
     * "".
     */
    private static void add(Element root, String name, String value) {
        if (value != null) {
            root.addContent(new Element(name).setText(value));
        }
    }

    public static WSProxyEvent fromXML(String xml) throws Exception {
        // The whole string must be one well-formed document.
        Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
        WSProxyEvent e = new WSProxyEvent();
        // eventType is required: without the attribute parseInt gets null and throws
        // NumberFormatException.
        e.eventType = Integer.parseInt(root.getAttributeValue("eventType"));
        // getChildText returns null for a missing child, restoring fields that were null when
        // written.
        e.serviceName = root.getChildText("serviceName");
        e.serviceID = root.getChildText("serviceID");
        e.exception = root.getChildText("exception");
        e.message = root.getChildText("message");
        return e;
    }
}
