/*
 * Base class for services run by InvocationContainer. It defines the numeric lifecycle codes and
 * their names, and keeps the current status. It delegates properties and event reporting to the
 * container set through setInvocationHandler. Subclasses supply processing, stream setup, the
 * exception list and the four control operations.
 */
package cgl.hpsearch.wsproxy;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class ProxyWebService {
    static Logger log = Logger.getLogger("PWS");
    /**
     * Negative codes have no entry in SERVICE_STATUS; only codes 0 to 9 can be turned into a name.
     */
    public static final int INVOCATION_ERROR = -3;
    public static final int INCORRECT_PARAMETERS = -2;

    public static final int SERVICE_NOT_FOUND = 0;
    public static final int INIT_FAILURE = 1;
    public static final int INIT_SUCCESS = 2;

    public static final int SERVICE_READY = 3;
    public static final int SERVICE_RUNNING = 4;
    public static final int SERVICE_SUSPENDED = 5;
    public static final int SERVICE_FINISHED = 6;
    public static final int SERVICE_STOPPED = 7;
    public static final int SERVICE_TERMINATED = 8;
    public static final int SERVICE_DONE = 9;

    /**
     * Each name sits at the index equal to its code; for example, SERVICE_STATUS[4] is
     * "SERVICE_RUNNING".
     */
    public static final String SERVICE_STATUS[] = {"SERVICE_NOT_FOUND", "INIT_FAILURE", "INIT_SUCCESS", "SERVICE_READY", "SERVICE_RUNNING", "SERVICE_SUSPENDED", "SERVICE_FINISHED", "SERVICE_STOPPED", "SERVICE_TERMINATED", "SERVICE_DONE"};

    /**
     * Starts at 0, which reads as SERVICE_NOT_FOUND until a subclass calls setStatus.
     */
    private int status;

    public InvocationContainer container;
    public String serviceName;

    public abstract void process() throws Exception;

    public abstract void initService(InputStream in[], OutputStream out[]);

    public abstract String[] serviceExceptions();

    public final void setInvocationHandler(String invokedService, InvocationContainer ic) {
        serviceName = invokedService;
        container = ic;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int _status) {
        this.status = _status;
        log.debug("Status = " + status);
    }

    /**
     * Both property accessors need the container to be set by setInvocationHandler first.
     */
    public final void setProperty(String name, String value) {
        container.setProperty(name, value);
    }

    public final String getProperty(String name) {
        return container.getProperty(name);
    }

    /**
     * Stops the service, marks it SERVICE_DONE and lets the container close streams and send the
     * completion event. A failure along the way goes to handleException.
     */
    public final void serviceFinished() {
        try {
            stopService();
            setStatus(SERVICE_DONE);
            if (container != null) {
                container.serviceComplete(SERVICE_STATUS[SERVICE_DONE]);
            }
        } catch (Exception e) {
            log.error("", e);
            handleException(e);
        }
    }

    /**
     * Reports the exception as a type-0 event, then tries to suspend the service. Errors from the
     * suspend are swallowed, for example when the service was never started.
     */
    public final void handleException(Exception e) {
        log.error("", e);
        if (null != container) {
            WSProxyEvent wspe = new WSProxyEvent();
            wspe.setEventType(0);
            wspe.setServiceName(serviceName);
            wspe.setServiceID("-- TODO --");
            wspe.setException(e.getClass().getName());
            wspe.setMessage(e.getMessage());
            String errorString = wspe.toXML();
            container.notifyClient(errorString);
        }
        // Suspend the service, if possible. If not, ignore
        try {
            suspendService();
        } catch (Exception ex) {
            ;
        }
    }

    ////////////// abstract control methods

    public abstract void startService() throws Exception;

    public abstract void stopService() throws Exception;

    public abstract void suspendService() throws Exception;

    public abstract void resumeService() throws Exception;
}
