/*
 * Calls one web-service operation as an activity: init parses the XML spec with Castor and loads
 * its WSDL into a SOAPClient, then run invokes the named operation with the spec's parameters and
 * logs the results. init must come first.
 */
package cgl.hpsearch.engine.handlers;

import cgl.hpsearch.common.SOAPClient;
import cgl.hpsearch.common.xml.WSHandlerSpec;
import cgl.hpsearch.engine.ActivityHandler;

import java.io.StringReader;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Runs a WSDLResource: calls its operation with its parameters through SOAPClient.
 */
public class SimpleWSHandler extends ActivityHandler {
    static Logger log = Logger.getLogger("SimpleWSHandler");
    private WSHandlerSpec spec;
    private SOAPClient client = new SOAPClient();

    public void init(String parameter) throws Exception {
        spec = (WSHandlerSpec) new Unmarshaller(WSHandlerSpec.class).unmarshal(new StringReader(parameter));
        // Fails init when the WSDL can't be read, before run is reached.
        if (!client.setWSDL(spec.getWsdl())) {
            throw new Exception("Unable to read " + spec.getWsdl());
        }
    }

    public void run() throws Exception {
        Object[] result = client.invoke(spec.getOperation(), spec.getParameters().getParam());
        log.info(spec.getOperation() + " returned " + java.util.Arrays.asList(result));
    }
}
