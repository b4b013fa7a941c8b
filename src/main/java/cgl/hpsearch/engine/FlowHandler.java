/*
 * Counts the running activities of one flow and records which handler id runs each resource, so
 * callers can wait for the flow or ask its status. TaskSchedulerEngine reports each start and end,
 * and any failure stays recorded.
 */
package cgl.hpsearch.engine;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Tracks the activities of one flow: which handler runs each, and whether they have ended.
 */
public class FlowHandler {
    static Logger log = Logger.getLogger("FlowHandler");
    private String flowId;
    private Hashtable handlerIds = new Hashtable();
    private int running = 0;
    private boolean failed = false;

    public FlowHandler(String flowId) {
        this.flowId = flowId;
    }

    public String getHandlerID(String resourceId) {
        return (String) handlerIds.get(resourceId);
    }

    synchronized void activityStarted(String resourceId, String handlerId) {
        handlerIds.put(resourceId, handlerId);
        running++;
    }

    /**
     * Wakes the waiters; a false ok marks the whole flow failed.
     */
    synchronized void activityEnded(boolean ok) {
        running--;
        failed |= !ok;
        notifyAll();
    }

    synchronized void activityFailed() {
        failed = true;
    }

    public synchronized void waitUntilFlowCompletes() {
        while (running > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, possibly before the flow completes.
                return;
            }
        }
        log.debug("Flow " + flowId + " completed");
    }

    /**
     * With three activities where one ends badly, status is RUNNING until the other two end, then
     * FAILED.
     */
    public synchronized String getStatus() {
        if (running > 0) return "RUNNING";
        return failed ? "FAILED" : "COMPLETED";
    }
}
