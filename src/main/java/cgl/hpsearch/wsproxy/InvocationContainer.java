/*
 * Hosts one ProxyWebService instance and acts as its link to the outside. init copies the spec's
 * parameters into a property table and loads the service class named by the spec's service ID. It
 * opens the spec's input and output URIs as streams and passes them to initService. The lifecycle
 * calls forward to the service, turn any exception into an XML event and return the service's
 * current status. Events go either to a SOAP callback (for an error stream starting with "wsdl:")
 * or to a writer on the error-stream URI. init must return INIT_SUCCESS before any other method is
 * used.
 */
package cgl.hpsearch.wsproxy;

import cgl.hpsearch.common.SOAPClient;
import cgl.hpsearch.common.xml.Parameter;
import cgl.hpsearch.common.xml.ServiceSpecification;
import cgl.hpsearch.engine.URIBindings.URIUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class InvocationContainer {
    static Logger log = Logger.getLogger("IC");
    ProxyWebService service = null;
    private InputStream[] in = null;
    private OutputStream[] out = null;
    private BufferedWriter err = null;
    private String[] input, output;
    private String errorStream;
    private String serviceName;
    /**
     * Holds the spec parameters first, then values from setProperty; a later put with the same
     * name overwrites. Hashtable throws NullPointerException on a null name or value.
     */
    private Hashtable sysProperty = new Hashtable();
    /**
     * After initalizeStreams, exactly one of callbackClient and err is non-null, and that choice
     * decides where notifyClient sends events.
     */
    SOAPClient callbackClient; // SOAP
    TimingLogger tLog;
    String serviceID;

    public int init(ServiceSpecification ss) {
        serviceName = ss.getServiceID();

        // store global service parameters
        int numParams = ss.getParameterCount();
        for (int i = 0; i < numParams; i++) {
            Parameter p = ss.getParameter(i);
            sysProperty.put(p.getName(), p.getValue());
        }

        // Instantiate the webservice class named by the service ID
        try {
            // The class is loaded with initialize=false, so its static initializers do not run
            // unless newInstance is reached. The assignability check rejects classes that are not
            // ProxyWebService subclasses before any instance is created.
            Class serviceClass = Class.forName(serviceName, false, InvocationContainer.class.getClassLoader());
            if (!ProxyWebService.class.isAssignableFrom(serviceClass)) {
                log.fatal("Not a ProxyWebService: " + serviceName);
                return ProxyWebService.INIT_FAILURE;
            }
            // Requires an accessible no-argument constructor. Instantiation and access failures
            // are caught below and leave service null.
            service = (ProxyWebService) serviceClass.newInstance();
        } catch (InstantiationException e) {
            log.fatal("Could not instantiate service: ", e);
        } catch (IllegalAccessException e) {
            log.fatal("Illegal Access: ", e);
        } catch (ClassNotFoundException e) {
            log.fatal("Could not find Class for: " + serviceName);
            return ProxyWebService.SERVICE_NOT_FOUND;
        }
        // Turns the caught instantiation and access failures into INIT_FAILURE (1). A missing
        // class has already returned SERVICE_NOT_FOUND (0).
        if (service == null) {
            return ProxyWebService.INIT_FAILURE;
        } else {
            // Must run before initService so the service can already reach properties and
            // notifyClient through this container.
            service.setInvocationHandler(serviceName, this);
        }

        // store values for generating error messages
        input = ss.getInput();
        output = ss.getOutput();
        errorStream = ss.getErrorStream();

        // create streams
        initalizeStreams();
        log.info("Streams Initialized");
        // initialize service
        service.initService(in, out);
        log.info("Service Initialized");
        return ProxyWebService.INIT_SUCCESS;
    }

    public String[] listServiceExceptions() {
        return service.serviceExceptions();
    }

    public void setProperty(String name, String value) {
        log.info("<" + name + "> ->" + value);
        sysProperty.put(name, value);
    }

    public String getProperty(String name) {
        return (String) sysProperty.get(name);
    }

    public String serviceStatus() {
        // Uses the numeric status as an index into the name table; for example, status 8 yields
        // "SERVICE_TERMINATED".
        return ProxyWebService.SERVICE_STATUS[service.getStatus()];
    }

    /**
     * The service's exceptions are reported as events, not propagated, so the caller checks the
     * returned status. For example, a second start on RunnableProxyWebService throws, and the
     * status stays SERVICE_RUNNING.
     */
    public int start() {
        try {
            service.startService();
        } catch (Exception e) {
            log.error("", e);
            notifyException(e);
        }
        return service.getStatus();
    }

    public int terminate() {
        try {
            service.stopService();
            // Sends the completion event only when stopService returns normally; a throwing stop
            // is reported as an exception event instead.
            serviceComplete(ProxyWebService.SERVICE_STATUS[ProxyWebService.SERVICE_TERMINATED]);
        } catch (Exception e) {
            log.error("", e);
            notifyException(e);
        }
        return service.getStatus();
    }

    public int suspend() {
        try {
            service.suspendService();
        } catch (Exception e) {
            log.error("", e);
            notifyException(e);
        }
        return service.getStatus();
    }

    public int resume() {
        try {
            service.resumeService();
        } catch (Exception e) {
            log.error("", e);
            notifyException(e);
        }
        return service.getStatus();
    }

    private void notifyException(Exception e) {
        WSProxyEvent wspe = new WSProxyEvent();
        // Event type 0 marks an exception report; serviceComplete uses type 1 for completion.
        wspe.setEventType(0);
        wspe.setServiceName(serviceName);
        wspe.setException(e.getClass().getName());
        wspe.setMessage(e.getMessage());
        String errorString = wspe.toXML();
        notifyClient(errorString);
    }

    public void notifyClient(String msg) {
        log.debug("Sending: {" + msg + "}");

        // A null writer means the error stream was a "wsdl:" endpoint, so the message goes to the
        // remote processEvent operation as its single argument.
        if (err == null) {
            try {
                callbackClient.invoke("processEvent", new String[] {msg});
            } catch (Exception e) {
                log.error("", e);
            }
        } else {
            try {
                err.write(msg);
                err.flush();
            } catch (IOException e) {
                log.error("", e);
            }
        }
    }

    public void serviceComplete(String completionStatus) {
        log.debug("STATUS: " + completionStatus);
        log.debug("Closing input streams");
        // Close failures are ignored so that one bad stream does not stop the rest from closing or
        // the event from being sent.
        for (int i = 0; i < in.length; i++) {
            try {
                log.debug("Closing: " + input[i]);
                in[i].close();
            } catch (IOException ioe) {
                ;
            }
        }

        log.debug("Closing output streams");
        for (int i = 0; i < out.length; i++) {
            try {
                log.debug("Closing: " + output[i]);
                out[i].close();
            } catch (IOException ioe) {
                ;
            }
        }
        log.debug("Notifying WSProxyHandler");

        WSProxyEvent wspe = new WSProxyEvent();
        wspe.setEventType(1);
        wspe.setServiceID("-- TODO --");
        wspe.setServiceName(serviceName);
        wspe.setMessage(completionStatus);
        // Sent before err is closed, because notifyClient may write this event to err.
        notifyClient(wspe.toXML());

        log.debug("Closing " + errorStream);
        try {
            if (err != null) {
                err.close();
            }
        } catch (IOException ioe) {
            ;
        }

        log.info("Service COMPLETED !!");
    }

    /**
     * Opens each input URI, then each output URI, in spec order, then sets up the event channel
     * from the error-stream value.
     */
    private void initalizeStreams() {
        in = new InputStream[input.length];
        // setup input streams
        for (int c = 0; c < input.length; c++) {
            log.info("I/P:{" + input[c] + "}");
            in[c] = URIUtils.getInputStream(input[c]);
        }

        // setup output streams
        out = new OutputStream[output.length];
        for (int c = 0; c < output.length; c++) {
            log.info("O/P:{" + output[c] + "}");
            out[c] = URIUtils.getOutputStream(output[c]);
        }

        // setup error stream
        if (errorStream.startsWith("wsdl:")) { // soap
            err = null;
            //send to a SOAP endpoint
            callbackClient = new SOAPClient();
            // Strips the five-character "wsdl:" prefix; for example, "wsdl:X" passes "X". A parse
            // failure is only logged, and init still reports success.
            boolean status = callbackClient.setWSDL(errorStream.substring(5));
            if (!status) {
                log.error("ERROR parsing WSDL");
            }
            log.info("SOAP Endpoint INIT, Ok");
        } else { // otherwise write events to the error stream URI
            callbackClient = null;
            // The writer encodes with the platform default charset, and each notifyClient flushes
            // it.
            err = new BufferedWriter(new OutputStreamWriter(URIUtils.getOutputStream(errorStream)));
            log.info("ERR:{" + errorStream + "}");
        }
    }

    public void registerTiming(String description, double time) {
        tLog.printTiming(description, time);
    }
}
