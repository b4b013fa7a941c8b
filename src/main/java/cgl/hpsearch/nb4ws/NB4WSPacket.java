/*
 * A small message passed between clients, the factory and bridges, holding clientID, factoryID,
 * command and message strings. toXML writes them with JDOM as four child elements of an
 * NB4WSPacket root, and getFromString reads that form back. message may itself hold XML, such as
 * an OperationInfo, which is carried as escaped text.
 */
package cgl.hpsearch.nb4ws;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * What clients, the factory and the bridges send each other: who sent it, a command and its
 * message, as XML.
 */
public class NB4WSPacket {
    /**
     * Empty defaults give each element text even when a setter was never called.
     */
    private String clientID = "";
    private String factoryID = "";
    private String command = "";
    private String message = "";

    public String getClientID() { return clientID; }
    public void setClientID(String id) { clientID = id; }
    /**
     * factoryID has no getter; only getFromString sets it from XML.
     */
    public void setNB4WSFactoryId(String id) { factoryID = id; }
    public String getCommand() { return command; }
    public void setCommand(String cmd) { command = cmd; }
    public String getMessage() { return message; }
    public void setMessage(String msg) { message = msg; }

    public String toXML() {
        Element root = new Element("NB4WSPacket");
        root.addContent(new Element("clientID").setText(clientID));
        root.addContent(new Element("factoryID").setText(factoryID));
        root.addContent(new Element("command").setText(command));
        root.addContent(new Element("message").setText(message));
        return new XMLOutputter().outputString(new Document(root));
    }

    /**
     * Returns null for text that is no packet.
     */
    public static NB4WSPacket getFromString(String xml) {
        try {
            // Any parse error, including malformed XML, is caught below and gives null.
            Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
            if (!root.getName().equals("NB4WSPacket")) {
                return null;
            }
            NB4WSPacket p = new NB4WSPacket();
            // getChildText gives null for a missing child, so a packet with no command element
            // gets a null command.
            p.clientID = root.getChildText("clientID");
            p.factoryID = root.getChildText("factoryID");
            p.command = root.getChildText("command");
            p.message = root.getChildText("message");
            return p;
        } catch (Exception e) {
            return null;
        }
    }
}
