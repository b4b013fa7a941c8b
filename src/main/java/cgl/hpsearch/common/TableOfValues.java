/*
 * Keeps named values of type String, Integer or Double and writes them to, or reads them from, a
 * properties XML document. Each property's type attribute carries its value's type, so numbers
 * come back as numbers.
 */
package cgl.hpsearch.common;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Named values of type String, Integer or Double, written to XML and read back with their types.
 */
public class TableOfValues {
    static Logger log = Logger.getLogger("TableOfValues");
    private Hashtable values = new Hashtable();

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String toXML() {
        Element root = new Element("properties");
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            Object value = values.get(name);
            Element p = new Element("property");
            p.setAttribute("name", name);
            // Any other class is written as STRING through toString and so reads back as a String.
            // For example, set("n", 3) writes <property name="n" type="INT">3</property>;
            // properties appear in Hashtable enumeration order.
            p.setAttribute("type", (value instanceof Integer) ? "INT" : (value instanceof Double) ? "DOUBLE" : "STRING");
            p.setText(value.toString());
            root.addContent(p);
        }
        return new XMLOutputter().outputString(new Document(root));
    }

    /**
     * Adds to the current values without clearing them; a name already present is replaced.
     */
    public void populate(String xml) {
        try {
            Document doc = new SAXBuilder().build(new StringReader(xml));
            for (Iterator i = doc.getRootElement().getChildren("property").iterator(); i.hasNext();) {
                Element p = (Element) i.next();
                String type = p.getAttributeValue("type");
                String text = p.getText();
                // Any type other than INT or DOUBLE keeps the text as a String.
                Object value = type.equals("INT") ? (Object) Integer.valueOf(text)
                        : type.equals("DOUBLE") ? (Object) Double.valueOf(text) : text;
                values.put(p.getAttributeValue("name"), value);
            }
        } catch (Exception e) {
            // Entries put before a failing property stay in the table.
            log.error("Unable to read properties", e);
        }
    }
}
