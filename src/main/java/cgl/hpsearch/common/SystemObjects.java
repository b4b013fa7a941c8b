package cgl.hpsearch.common;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The JVM-wide registry of named objects, and of the tasks that stop them at shutdown.
 */
public class SystemObjects {
    static Logger log = Logger.getLogger("SystemObjects");
    private static Hashtable objects = new Hashtable();
    private static Vector stoppers = new Vector();

    public static Object getReferenceToObject(String name) {
        return objects.get(name);
    }

    public static void register(String name, Object obj) {
        // A name registered again replaces the earlier object.
        objects.put(name, obj);
    }

    /**
     * The task runs when shutdown is called, in the reverse order of registration.
     */
    public static void registerForShutdown(Runnable stopper) {
        stoppers.add(stopper);
    }

    public static void shutdown(int status) {
        log.info("Shutting down (" + status + ")");
        for (int i = stoppers.size() - 1; i >= 0; i--) {
            // Last registered runs first, so a component registered after those it uses is stopped
            // before them. A failing task is logged and the rest still run.
            try {
                ((Runnable) stoppers.elementAt(i)).run();
            } catch (Exception e) {
                log.error("", e);
            }
        }
        // Emptied, so a second shutdown runs no task again.
        stoppers.clear();
    }
}
