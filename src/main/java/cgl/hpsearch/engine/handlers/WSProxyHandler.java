package cgl.hpsearch.engine.handlers;

import cgl.hpsearch.common.SOAPClient;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.xml.ErrorMap;
import cgl.hpsearch.common.xml.ServiceSpecification;
import cgl.hpsearch.common.xml.WSProxySpec;
import cgl.hpsearch.engine.ActivityHandler;
import cgl.hpsearch.engine.URIBindings.URIUtils;
import cgl.hpsearch.shell.ShellEngine;
import cgl.hpsearch.wsproxy.ProxyWebService;
import cgl.hpsearch.wsproxy.WSProxyEvent;
import cgl.hpsearch.wsproxy.WSSConnectorInitStatus;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Runs a WSProxyResource: the service is created in the WSSConnector at the resource's endpoint
 * with an error stream (a topic) read here, then started; the activity ends when the completion
 * event arrives. An exception event goes through the resource's error maps.
 */
public class WSProxyHandler extends ActivityHandler {
    static Logger log = Logger.getLogger("WSProxyHandler");
    private WSProxySpec spec;
    private SOAPClient client = new SOAPClient();
    private Reader events;
    private String id;

    public void init(String parameter) throws Exception {
        spec = (WSProxySpec) new Unmarshaller(WSProxySpec.class).unmarshal(new StringReader(parameter));
        // subscribe before the service is created, so that no event is missed
        String errorStream = "topic:///CGL/WSPROXY/ERR-" + UIDGenerator.getUID();
        InputStream in = URIUtils.getInputStream(errorStream);
        if (in == null) {
            throw new Exception("Cannot read " + errorStream);
        }
        // Events are decoded with the platform default charset.
        events = new InputStreamReader(in);

        ServiceSpecification ss = new ServiceSpecification();
        ss.setServiceID(spec.getServiceID());
        ss.setInput(spec.getInput());
        ss.setOutput(spec.getOutput());
        ss.setParameter(spec.getParameter());
        ss.setErrorStream(errorStream);
        StringWriter w = new StringWriter();
        // The specification, error stream included, goes to the connector's init as XML, as its
        // single argument.
        ss.marshal(w);

        // The WSDL is fetched from the endpoint URI with "?wsdl" appended.
        if (!client.setWSDL(spec.getEndPointURI() + "?wsdl")) {
            throw new Exception("Unable to read " + spec.getEndPointURI() + "?wsdl");
        }
        // init answers with its status serialized as a string, in the first result element.
        WSSConnectorInitStatus is = WSSConnectorInitStatus.deserialize((String) client.invoke("init", new String[] {w.toString()})[0]);
        if (is.status != ProxyWebService.INIT_SUCCESS) {
            in.close();
            // The error text is looked up by status in SERVICE_STATUS. The error topic is closed
            // first, since run will never read it.
            throw new Exception(spec.getServiceID() + ": " + ProxyWebService.SERVICE_STATUS[is.status]);
        }
        // This id names the created service to start.
        id = is.id;
        log.info(spec.getServiceID() + " created as " + id);
    }

    public void run() throws Exception {
        Object status = client.invoke("start", new String[] {id})[0];
        log.info(spec.getServiceID() + " started: " + status);
        try {
            String xml;
            while ((xml = nextEvent()) != null) {
                WSProxyEvent e = WSProxyEvent.fromXML(xml);
                // Type 1 ends the activity as completed; every other type goes through
                // handleError.
                if (e.getEventType() == 1) {
                    log.info(spec.getServiceID() + " completed: " + e.getMessage());
                    return;
                }
                handleError(e);
            }
            // The stream ended (EOS, or the consumer closed) without a completion event.
            throw new Exception(spec.getServiceID() + ": error stream ended before completion");
        } finally {
            // This closes the topic connection on every way out of run.
            events.close();
        }
    }

    /** Applies the error map naming the event's exception; an exception with none fails the activity. */
    private void handleError(WSProxyEvent e) throws Exception {
        log.warn(spec.getServiceID() + ": " + e.getException() + ": " + e.getMessage());
        ErrorMap[] maps = spec.getErrorMap();
        for (int i = 0; i < maps.length; i++) {
            // Maps are matched by exact name, in order; the first match wins.
            if (maps[i].getError().equals(e.getException())) {
                // A matching map of any other action type does nothing, and the activity goes on.
                if (maps[i].getActionType().equals("FUNCTION")) {
                    // Each call gets a new scope, so functions from one error's script are not
                    // kept for the next.
                    ShellEngine shell = (ShellEngine) SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL");
                    // the script defines the function, the action calls it
                    log.info(maps[i].getAction() + " -> " + ShellEngine.executeScript(shell.createNewScope(), maps[i].getScript() + "\n" + maps[i].getAction()));
                }
                return;
            }
        }
        throw new Exception(spec.getServiceID() + ": " + e.getException() + ": " + e.getMessage());
    }

    /** The events are written one after another: each ends with its closing root tag. */
    private String nextEvent() throws Exception {
        StringBuffer sb = new StringBuffer();
        int c;
        // Characters are read one at a time, so no byte of the next event is consumed.
        while ((c = events.read()) != -1) {
            sb.append((char) c);
            // The string is built and compared only when the last character is '>', not for every
            // character.
            if (sb.charAt(sb.length() - 1) == '>' && sb.toString().endsWith(WSProxyEvent.END_TAG)) {
                // trim drops whitespace between events.
                return sb.toString().trim();
            }
        }
        // At end of stream, a partial event is dropped and null is returned.
        return null;
    }
}
