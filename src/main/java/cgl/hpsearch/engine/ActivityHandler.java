package cgl.hpsearch.engine;

/**
 * Base of the handlers that run a flow's activities. The engine calls init with the activity's
 * parameter for every activity of a flow before it calls run on any, so streams are open before
 * data flows; run ends when the activity has ended.
 */
public abstract class ActivityHandler {
    /**
     * If this throws, the activity never runs, and the flow is marked failed.
     */
    public abstract void init(String parameter) throws Exception;

    /**
     * Runs on its own thread. Throwing marks the flow failed.
     */
    public abstract void run() throws Exception;
}
