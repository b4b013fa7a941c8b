package cgl.hpsearch;

import cgl.hpsearch.common.Sys;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.endpoint.SOAPServiceHTTPServer;
import cgl.hpsearch.engine.TaskSchedulerEngine;
import cgl.hpsearch.shell.ShellEngine;
import cgl.hpsearch.shell.ShellWS;
import cgl.hpsearch.wsproxy.WSSConnector;
import cgl.narada.node.BrokerNode;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import junit.framework.Assert;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * What the tests share: the system booted with the broker stand-in and the workflow engine
 * in-process, once per JVM.
 */
public class Kernel {
    /**
     * These are static so every test in the JVM shares one booted system.
     */
    static boolean started = false;
    static ShellEngine shell;
    static SOAPServiceHTTPServer ws;

    public static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /**
     * This is synchronized and guarded, so later calls, even from several threads, do nothing.
     */
    public static synchronized void start() throws Exception {
        if (started) return;
        // BootStrap runs before anything is registered in SystemObjects.
        Sys.BootStrap();
        int port = freePort();
        BrokerNode.start(port);
        // The shell finds the broker through these two keys, so they must name the broker started
        // just above.
        SystemObjects.register("CGL.HPSEARCH.SHELL.BROKER_HOST", "localhost");
        SystemObjects.register("CGL.HPSEARCH.SHELL.BROKER_PORT", "" + port);
        SystemObjects.register("CGL.WORKFLOW.WORKFLOWENGINE", new TaskSchedulerEngine());
        started = true;
    }

    /**
     * Starts the kernel as ShellPrompt.main does, the SOAP server on a free port serving ShellWS
     * and WSSConnector, and returns the address of its services. Also the broker on 3045 that the
     * flood-model services name, unless something listens there already.
     */
    public static synchronized String startShell() throws Exception {
        start();
        // A null shell marks the first call, so everything below runs once per JVM.
        if (shell == null) {
            try {
                // This probe binds and closes 3045. If the bind fails, whatever listens there is
                // used as the broker.
                new ServerSocket(3045).close();
                BrokerNode.start(3045);
            } catch (java.io.IOException e) {
                System.out.println("Port 3045 in use: taken as the flood-model broker");
            }
            ws = new SOAPServiceHTTPServer(freePort());
            ws.deploy("ShellWS", ShellWS.class);
            ws.deploy("WSSConnector", WSSConnector.class);
            ws.start();
            SystemObjects.register("CGL.HPSEARCH.WS", ws);
            shell = new ShellEngine();
            SystemObjects.register("CGL.HPSEARCH.SHELL", shell);
        }
        // The address ends with '/', so a service name such as ShellWS can be appended directly.
        return "http://" + ws.getServerAddress() + ":" + ws.getPort() + "/";
    }

    /**
     * Evaluates the script in a new scope of the shell, as the prompt does.
     */
    public static Object eval(String script) {
        // Each call gets a fresh scope, so variables do not carry over. Pass one scope to the
        // other eval to share them.
        return eval(newScope(), script);
    }

    public static Scriptable newScope() {
        return shell.createNewScope();
    }

    public static Object eval(Scriptable scope, String script) {
        // enter and exit are paired on this thread, with exit in finally so a script error still
        // releases the context.
        Context cx = Context.enter();
        try {
            return cx.evaluateString(scope, script, "test", 1, null);
        } finally {
            Context.exit();
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // This polls at most 100 times, 100 ms apart, so it waits about 10 seconds. The condition
        // is checked once more for the assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        Assert.assertTrue(what, condition.getAsBoolean());
    }
}
