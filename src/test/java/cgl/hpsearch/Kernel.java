package cgl.hpsearch;

import cgl.hpsearch.common.Sys;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.endpoint.SOAPServiceHTTPServer;
import cgl.hpsearch.engine.TaskSchedulerEngine;
import cgl.hpsearch.shell.ShellEngine;
import cgl.hpsearch.wsproxy.WSSConnector;
import cgl.narada.node.BrokerNode;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import junit.framework.Assert;

/**
 * What the tests share: HPSearch booted with the broker stand-in and the workflow engine
 * in-process, once per JVM.
 */
public class Kernel {
    static boolean started = false;
    static SOAPServiceHTTPServer ws;

    public static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        Sys.BootStrap();
        int port = freePort();
        BrokerNode.start(port);
        SystemObjects.register("CGL.HPSEARCH.SHELL.BROKER_HOST", "localhost");
        SystemObjects.register("CGL.HPSEARCH.SHELL.BROKER_PORT", "" + port);
        SystemObjects.register("CGL.WORKFLOW.WORKFLOWENGINE", new TaskSchedulerEngine());
        started = true;
    }

    /**
     * As the shell start makes it: the SOAP server (on a free port, serving WSSConnector) and the
     * ShellEngine registered. Also the broker on 3045 that the flood-model services name, unless
     * something listens there already. Returns WSSConnector's endpoint.
     */
    public static synchronized String startShell() throws Exception {
        start();
        if (ws == null) {
            try {
                new ServerSocket(3045).close();
                BrokerNode.start(3045);
            } catch (java.io.IOException e) {
                System.out.println("Port 3045 in use: taken as the flood-model broker");
            }
            ws = new SOAPServiceHTTPServer(freePort());
            ws.deploy("WSSConnector", WSSConnector.class);
            ws.start();
            SystemObjects.register("CGL.HPSEARCH.WS", ws);
            SystemObjects.register("CGL.HPSEARCH.SHELL", new ShellEngine());
        }
        return "http://localhost:" + ws.getPort() + "/WSSConnector";
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        Assert.assertTrue(what, condition.getAsBoolean());
    }
}
