/*
 * Runs process() repeatedly on its own thread, pausing a configurable number of milliseconds
 * between calls. The serviceThread field acts as a run token: the loop continues only while it
 * still refers to the running thread, and stopService clears it. Suspension is a flag that the
 * loop waits on under the object monitor, and resumeService and stopService wake that wait with
 * notify.
 */
package cgl.hpsearch.wsproxy;

import com.vladium.utils.timing.ITimer;

import org.apache.log4j.Logger;

public abstract class RunnableProxyWebService extends ProxyWebService implements Runnable {
    static Logger log = Logger.getLogger("RunnablePWS");
    private boolean threadSuspended;
    private long interval;

    private Thread serviceThread = null;
    private ITimer timer;

    public RunnableProxyWebService() {
        threadSuspended = false;
        try {
            // Falls back to 1 ms when the property is missing or not an integer, or when no
            // container is attached yet.
            interval = Integer.parseInt(getProperty("interval"));
        } catch (Exception e) {
            interval = 1;
        }
    }

    public final synchronized void startService() throws Exception {
        // A running service cannot be started twice; after stopService clears the thread it can be
        // started again.
        if (serviceThread != null) {
            throw new Exception("pWS[" + serviceName + "] Already started");
        } else {
            serviceThread = new Thread(this);
            setStatus(SERVICE_RUNNING);
            log.debug("Result = " + getStatus());
            if (serviceThread == null) {
                System.out.println("ServiceThread is null in start()");
            }
            serviceThread.start();
        }
    }

    public final synchronized void stopService() throws Exception {
        if (serviceThread == null) {
            throw new Exception("pWS[" + serviceName + "] Already stopped OR service not created");
        } else {
            serviceThread = null;
            setStatus(SERVICE_STOPPED);
            log.debug("Result = " + getStatus());
            // Wakes a loop blocked in wait(), so it sees the cleared token and exits.
            notify();
        }
    }

    public final synchronized void suspendService() throws Exception {
        if (serviceThread == null) {
            throw new Exception("pWS[" + serviceName + "] NOT started");
        } else {
            // Only sets a flag; the loop notices it before its next process call, never during
            // one.
            if (!threadSuspended) {
                threadSuspended = true;
            }
            setStatus(SERVICE_SUSPENDED);
            log.debug("Result = " + getStatus());
        }
    }

    public final synchronized void resumeService() throws Exception {
        if (serviceThread == null) {
            throw new Exception("pWS[" + serviceName + "] NOT started");
        } else {
            if (threadSuspended) {
                setStatus(SERVICE_RUNNING);
                threadSuspended = false;
                // Wakes the waiting loop. Resuming a service that is not suspended changes
                // nothing.
                notify();
            }
            log.debug("Result = " + getStatus());
        }
    }

    public final void run() {
        Thread thisThread = Thread.currentThread();
        while (serviceThread == thisThread) {
            try {
                // Sleeps interval milliseconds before every pass, so process is called at most
                // once per interval.
                Thread.sleep(interval);
                synchronized (this) {
                    // Rechecks the token as well as the flag, so a stop issued during suspension
                    // ends the wait instead of blocking forever.
                    while (threadSuspended && serviceThread == thisThread) {
                        wait();
                    }
                }
            } catch (InterruptedException ie) {
                ;
            }

            if (serviceThread != null) {
                synchronized (this) {
                    try {
                        // Runs under the monitor, so suspend, resume and stop block until the
                        // current process call returns. An exception is reported and then suspends
                        // the service through handleException.
                        process();
                    } catch (Exception e) {
                        handleException(e);
                    }
                }
            }
        }
    }

}
