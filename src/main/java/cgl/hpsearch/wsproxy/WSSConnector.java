/*
 * Entry point that creates service instances from XML service specifications and drives them by
 * ID. init unmarshals the spec, creates an InvocationContainer and keeps it in a static table
 * under a fresh UID only when the container initializes successfully. The other methods look up
 * the container by ID and forward to it, answering SERVICE_NOT_FOUND or an empty result for
 * unknown IDs. close removes the entry.
 */
package cgl.hpsearch.wsproxy;

import cgl.hpsearch.common.Sys;
import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.xml.ServiceSpecification;

import com.vladium.utils.timing.ITimer;
import com.vladium.utils.timing.TimerFactory;

import java.io.StringReader;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.Unmarshaller;

public class WSSConnector {
    /**
     * Shared by every WSSConnector in the JVM. A Hashtable's methods are synchronized, so
     * concurrent calls can look up and insert safely.
     */
    private static Hashtable instances = new Hashtable();
    private static ITimer hrtimer = TimerFactory.newTimer();
    static Logger log = Logger.getLogger("WSSConn");

    public WSSConnector() {
        log.debug("WSSConnector");
        systemInit();
    }

    public void systemInit() {
        // initialize Sys
        Sys.BootStrap();
    }

    public String init(String serviceSpec) {
        String ic_ID = UIDGenerator.getUID();
        InvocationContainer ic = new InvocationContainer();

        WSSConnectorInitStatus is = new WSSConnectorInitStatus();
        // The ID is returned even on failure, but it is registered only on INIT_SUCCESS. Later
        // calls with a failed ID therefore report SERVICE_NOT_FOUND.
        is.id = ic_ID;

        // unmarshall
        Unmarshaller u = new Unmarshaller(ServiceSpecification.class);
        ServiceSpecification ss;
        try {
            ss = (ServiceSpecification) u.unmarshal(new StringReader(serviceSpec));
        } catch (Exception e) {
            log.error("Error Unmarshalling ", e);
            // Unparseable XML gives INIT_FAILURE (1) without touching the container.
            is.status = ProxyWebService.INIT_FAILURE;
            return is.serialize();
        }

        String serviceName = ss.getServiceID();
        log.info("Initializing: " + serviceName);

        //initialize the container
        is.status = ic.init(ss);
        if (is.status == ProxyWebService.INIT_SUCCESS) {
            instances.put(ic_ID, ic);
            log.info("Instance{" + ic_ID + "} created.");
        }

        //send back initalization result
        return is.serialize();
    }

    public void setProperty(String ic_ID, String name, String value) {
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        if (ic != null) {
            ic.setProperty(name, value);
        }
    }

    public String queryService(String ic_ID, String query) {
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        String queryResult;
        if (ic != null) {
            // "SERVICESTATUS" is the one reserved query; any other string is read as a property
            // name, and an unknown name yields null.
            if (query.equals("SERVICESTATUS")) {
                queryResult = ic.serviceStatus();
            } else {
                queryResult = ic.getProperty(query);
            }
        } else {
            // An unknown ID answers with the name "SERVICE_NOT_FOUND", not a number.
            queryResult = ProxyWebService.SERVICE_STATUS[ProxyWebService.SERVICE_NOT_FOUND];
        }
        return queryResult;
    }

    public int start(String ic_ID) {
        int status;
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        if (ic != null) {
            status = ic.start();
        } else {
            // Code 0 doubles as "no such instance" for all four control methods.
            status = ProxyWebService.SERVICE_NOT_FOUND;
        }
        return status;
    }

    public int terminate(String ic_ID) {
        int status;
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        if (ic != null) {
            status = ic.terminate();
        } else {
            status = ProxyWebService.SERVICE_NOT_FOUND;
        }
        return status;
    }

    public int suspend(String ic_ID) {
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        int status;
        if (ic != null) {
            status = ic.suspend();
        } else {
            status = ProxyWebService.SERVICE_NOT_FOUND;
        }
        return status;
    }

    public int resume(String ic_ID) {
        int status;
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        if (ic != null) {
            status = ic.resume();
        } else {
            status = ProxyWebService.SERVICE_NOT_FOUND;
        }
        return status;
    }

    public String[] listExceptions(String ic_ID) {
        String[] status;
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        if (ic != null) {
            status = ic.listServiceExceptions();
        } else {
            status = new String[0];
        }
        return status;
    }

    /**
     * Returns 1 whether or not the ID existed, and only drops the table entry, without stopping
     * the service or closing its streams.
     */
    public int close(String ic_ID) {
        instances.remove(ic_ID);
        log.info("Service Instance " + ic_ID + " removed !");
        return 1;
    }
}
