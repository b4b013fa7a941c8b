/*
 * Holds one web-service call (WSDL URL, operation name and parameter values) and converts it to
 * and from XML with JDOM. toString produces an OperationInfo root with wsdl and operation
 * attributes and one param child per value, in order, and getFromString reads that form back.
 */
package cgl.hpsearch.nb4ws.WSDL;

import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * One call of a web service: its WSDL URL, the operation and the parameter values.
 */
public class OperationInfo {
    public String wsdl;
    public String operation;
    public String[] params;

    public OperationInfo(String wsdl, String operation, String[] params) {
        this.wsdl = wsdl;
        this.operation = operation;
        this.params = params;
    }

    public String toString() {
        Element root = new Element("OperationInfo");
        root.setAttribute("wsdl", wsdl);
        root.setAttribute("operation", operation);
        // params must not be null. An empty array gives a root with no param children.
        for (int i = 0; i < params.length; i++) {
            root.addContent(new Element("param").setText(params[i]));
        }
        return new XMLOutputter().outputString(new Document(root));
    }

    /**
     * Returns null for text that is no OperationInfo.
     */
    public static OperationInfo getFromString(String xml) {
        try {
            Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
            if (!root.getName().equals("OperationInfo")) {
                return null;
            }
            // Children are read in document order, so values keep their positions:
            // <param>2</param><param>3</param> gives [2, 3].
            List p = root.getChildren("param");
            String[] params = new String[p.size()];
            for (int i = 0; i < params.length; i++) {
                params[i] = ((Element) p.get(i)).getText();
            }
            // A missing attribute comes back as null rather than failing.
            return new OperationInfo(root.getAttributeValue("wsdl"), root.getAttributeValue("operation"), params);
        } catch (Exception e) {
            return null;
        }
    }
}
