/*
 * Holds a database activity's source URI, destination URI and query as a bean. Castor turns it
 * into XML and back by introspecting its getters and setters.
 */
package cgl.hpsearch.common.objects;

import java.io.StringReader;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * A database activity: the JDBC URI read from, the URI the result goes to, and the query.
 */
public class DBConnSpec {
    static Logger log = Logger.getLogger("DBConnSpec");
    private String source;
    private String dest;
    private String query;

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getDest() { return dest; }
    public void setDest(String dest) { this.dest = dest; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    /**
     * A marshalling failure is logged, and whatever was written so far, possibly nothing, is
     * returned.
     */
    public String toXML() {
        StringWriter w = new StringWriter();
        try {
            Marshaller.marshal(this, w);
        } catch (Exception e) {
            log.error("", e);
        }
        return w.toString();
    }

    /**
     * Unlike toXML, this passes any parse or mapping failure to the caller.
     */
    public static DBConnSpec getFromXML(String xml) throws Exception {
        return (DBConnSpec) new Unmarshaller(DBConnSpec.class).unmarshal(new StringReader(xml));
    }
}
