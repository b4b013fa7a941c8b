package cgl.hpsearch.common;

import java.io.StringReader;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * Runs XPath queries on an XML text: attributes give their value, elements their text.
 */
public class XPathEvaluator {
    static Logger log = Logger.getLogger("XPathEvaluator");
    private Document doc;

    public XPathEvaluator(String xml) {
        try {
            doc = new SAXBuilder().build(new StringReader(xml));
        } catch (Exception e) {
            // Leaves doc unset, and query then returns an empty array.
            log.error("Unable to parse XML", e);
        }
    }

    /**
     * Returns an empty array, logged, when the XML or the query can't be read.
     */
    public String[] query(String xpath) {
        try {
            List nodes = XPath.newInstance(xpath).selectNodes(doc);
            String[] result = new String[nodes.size()];
            for (int i = 0; i < result.length; i++) {
                Object o = nodes.get(i);
                // JDOM's getText gives only an element's own text, not its children's. Nodes that
                // are neither attribute nor element give toString.
                result[i] = (o instanceof Attribute) ? ((Attribute) o).getValue()
                        : (o instanceof Element) ? ((Element) o).getText() : o.toString();
            }
            return result;
        } catch (Exception e) {
            log.error("Query failed: " + xpath, e);
            return new String[0];
        }
    }
}
