/*
 * Starts a flow in two phases. First it creates and initializes the handler of every activity,
 * counting each in the flow's FlowHandler. Only then does it run each handler on its own thread.
 * Status lookups go through the table of flows by id.
 */
package cgl.hpsearch.engine;

import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.objects.RequestSpecification;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Runs flows: each request specification names the handler class that runs its activity.
 */
public class TaskSchedulerEngine {
    static Logger log = Logger.getLogger("TaskSchedulerEngine");
    private Hashtable flows = new Hashtable();

    public FlowHandler processFlowRequest(Vector specs, String flowId) {
        final FlowHandler fh = new FlowHandler(flowId);
        // A repeated flow id replaces the earlier entry.
        flows.put(flowId, fh);
        Vector ready = new Vector();
        for (int i = 0; i < specs.size(); i++) {
            RequestSpecification spec = (RequestSpecification) specs.elementAt(i);
            try {
                // The handler class needs a public no-argument constructor. An activity whose
                // creation or init fails is logged, marks the flow failed and never runs, while
                // the others still run.
                ActivityHandler h = (ActivityHandler) Class.forName(spec.getHandlerProxy()).getDeclaredConstructor().newInstance();
                h.init(spec.getParameter());
                ready.add(h);
                // Counted before any thread starts, so a waiter cannot see zero running while
                // activities remain; the handler id looks like CLASS#uuid.
                fh.activityStarted(spec.getId(), spec.getHandlerProxy() + "#" + UIDGenerator.getUID());
            } catch (Throwable e) {
                log.error("Activity " + spec.getId() + " (" + spec.getHandlerProxy() + ") failed to start", e);
                fh.activityFailed();
            }
        }
        for (int i = 0; i < ready.size(); i++) {
            final ActivityHandler h = (ActivityHandler) ready.elementAt(i);
            // Each thread is named after the flow id.
            new Thread(flowId) {
                public void run() {
                    boolean ok = false;
                    try {
                        h.run();
                        ok = true;
                    } catch (Throwable e) {
                        log.error("Activity failed", e);
                    }
                    // Called whether run ended normally or threw.
                    fh.activityEnded(ok);
                }
            }.start();
        }
        return fh;
    }

    public String getFlowStatus(String flowId) {
        FlowHandler fh = (FlowHandler) flows.get(flowId);
        return (fh == null) ? "UNKNOWN FLOW" : fh.getStatus();
    }
}
