/*
 * Writes both fields as attributes of one empty element and parses them back into a new instance.
 */
package cgl.hpsearch.wsproxy;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * What WSSConnector.init answers: the id of the new service instance and its ProxyWebService init
 * status.
 */
public class WSSConnectorInitStatus {
    public String id;
    public int status;

    public String serialize() {
        Element root = new Element("WSSConnectorInitStatus");
        root.setAttribute("id", id);
        root.setAttribute("status", "" + status);
        return new XMLOutputter().outputString(root);
    }

    public static WSSConnectorInitStatus deserialize(String xml) throws Exception {
        Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
        WSSConnectorInitStatus is = new WSSConnectorInitStatus();
        is.id = root.getAttributeValue("id");
        // A missing or non-integer status throws NumberFormatException.
        is.status = Integer.parseInt(root.getAttributeValue("status"));
        return is;
    }
}
