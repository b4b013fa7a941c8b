/*
 * Gives scripts a lookup against a service registry. The constructor points a SOAP client at the
 * registry WSDL location held in SystemObjects under a fixed key and records whether that worked;
 * discover() then calls the registry's "Discover" operation with one service name and returns its
 * reply.
 */
package cgl.hpsearch.shell.narada;

import cgl.hpsearch.common.SOAPClient;
import cgl.hpsearch.common.SystemObjects;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class NBDiscover extends ScriptableObject {
    static Logger log = Logger.getLogger("NBDiscover");
    private SOAPClient sc;
    /**
     * Set once in the constructor; when false, discover returns null without contacting the
     * registry.
     */
    private boolean status;

    private static final String  Registry_WSDL_URI = "http://203.0.113.10:8080/axis/axisapps/Registry.jws?wsdl";


    public NBDiscover() {
        sc = new SOAPClient();
        status = sc.setWSDL((String) SystemObjects.getReferenceToObject("CGL.HPSEARCH.REGISTRY.WSDL"));

        if (status)
            log.debug("Registry INIT Ok...");
        else
            log.error("Error parsing Registry WSDL");
    }


    public void jsConstructor() {
    }

    public String getClassName() {
        return "NBDiscover";
    }

    /**
     * Rhino passes the receiving script object as _thisObj, hence the cast; args[0] must be a
     * String. A failed WSDL load and any exception from the invocation both end in null.
     */
    public static Object jsFunction_discover(Context _cx, Scriptable _thisObj, Object[] args, Function funObj) {
        NBDiscover nb = (NBDiscover) _thisObj;

        if (!nb.status) {
            log.warn("Registry WSDL Parsing unsuccessful");
            return null;
        }

        String service = (String) args[0];
        log.info("Finding service " + service);


        try {
            return nb.sc.invoke("Discover", new String[]{service});
        }
        catch (Exception e) {
            log.error("Error: ", e);
        }

        return null;
    }

}
