package cgl.hpsearch;

import cgl.hpsearch.common.Sys;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.engine.TaskSchedulerEngine;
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

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        Assert.assertTrue(what, condition.getAsBoolean());
    }
}
