/*
 * Runs process() once on a separate thread, for services that wrap a single long task. The
 * lifecycle methods guard and update the thread field and the status just as
 * RunnableProxyWebService does. They are not final, so subclasses may override them.
 */
package cgl.hpsearch.wsproxy;

import com.vladium.utils.timing.ITimer;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class WrapperProxyWebService extends ProxyWebService implements Runnable {
    private boolean threadSuspended;
    private long interval;

    private Thread serviceThread = null;
    private ITimer timer;

    public WrapperProxyWebService() {
        threadSuspended = false;
        try {
            // Falls back to 1 when the property is missing or not an integer, or when no container
            // is attached yet.
            interval = Integer.parseInt(getProperty("interval"));
        } catch (Exception e) {
            interval = 1;
        }
    }

    public synchronized void startService() throws Exception {
        if (serviceThread != null) {
            throw new Exception("pWS[" + serviceName + "] Already started");
        } else {
            // Logging here goes through the inherited ProxyWebService logger.
            serviceThread = new Thread(this);
            setStatus(SERVICE_RUNNING);
            log.debug("Result = " + getStatus());
            if (serviceThread == null) {
                System.out.println("ServiceThread is null in start()");
            }
            serviceThread.start();
        }
    }

    public synchronized void stopService() throws Exception {
        if (serviceThread == null) {
            throw new Exception("pWS[" + serviceName + "] Already stopped OR service not created");
        } else {
            // Only clears the field and sets the status; it does not interrupt a process call
            // already running.
            serviceThread = null;
            setStatus(SERVICE_STOPPED);
            log.debug("Result = " + getStatus());
            notify();
        }
    }

    /**
     * Suspend and resume change the flag and the status, but nothing in run reads the flag, so a
     * running process call continues.
     */
    public synchronized void suspendService() throws Exception {
        if (serviceThread == null) {
            throw new Exception("pWS[" + serviceName + "] NOT started");
        } else {
            if (!threadSuspended) {
                threadSuspended = true;
            }
            setStatus(SERVICE_SUSPENDED);
            log.debug("Result = " + getStatus());
        }
    }

    public synchronized void resumeService() throws Exception {
        if (serviceThread == null) {
            throw new Exception("pWS[" + serviceName + "] NOT started");
        } else {
            if (threadSuspended) {
                setStatus(SERVICE_RUNNING);
                threadSuspended = false;
                notify();
            }
            log.debug("Result = " + getStatus());
        }
    }

    public abstract void process() throws Exception;

    public abstract void initService(InputStream in[], OutputStream out[]);

    /**
     * Returns a new empty array on every call.
     */
    public String[] Exceptions() {
        String[] ret = new String[0];
        return ret;
    }

    /**
     * Calls process once and returns; an exception is reported and triggers a suspend attempt
     * through handleException.
     */
    public final void run() {
        try {
            process();
        } catch (Exception e) {
            handleException(e);
        }
    }
}
