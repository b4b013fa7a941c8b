/*
 * Runs WSProxyResource flows from Rhino scripts against the WSSConnector endpoint of the kernel's
 * shell and checks the status text each flow ends with. flow() builds a single script: it
 * constructs the resource, runs the extra setup code, starts a Flow with the resource as its start
 * activity and leaves getStatus() as the result. Failing is a ProxyWebService that reports an
 * IllegalStateException through handleException and then finishes. The error map set by
 * setErrorHandler therefore decides whether its flow completes or fails.
 */
package cgl.hpsearch.engine.handlers;

import cgl.hpsearch.Kernel;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.shell.ShellEngine;
import cgl.hpsearch.wsproxy.ProxyWebService;

import java.io.InputStream;
import java.io.OutputStream;

import junit.framework.TestCase;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Flows of a WSProxyResource, run by script against WSSConnector on the kernel's SOAP server.
 */
public class WSProxyHandlerTest extends TestCase {
    /**
     * The shell's base URL from Kernel.startShell with WSSConnector appended, set again before
     * each test.
     */
    String endpoint;

    /** Raises an IllegalStateException, then completes. */
    public static class Failing extends ProxyWebService {
        public void process() { }
        public void initService(InputStream[] in, OutputStream[] out) { setStatus(SERVICE_READY); }
        public String[] serviceExceptions() { return new String[] {"java.lang.IllegalStateException"}; }
        public void startService() {
            setStatus(SERVICE_RUNNING);
            // The exception is reported rather than thrown, and serviceFinished then ends the run,
            // so only the error map decides the outcome.
            handleException(new IllegalStateException("bad cell"));
            serviceFinished();
        }
        public void stopService() { setStatus(SERVICE_STOPPED); }
        public void suspendService() { setStatus(SERVICE_SUSPENDED); }
        public void resumeService() { setStatus(SERVICE_RUNNING); }
    }

    protected void setUp() throws Exception {
        endpoint = Kernel.startShell() + "WSSConnector";
    }

    /**
     * resource is spliced in as script code after the constructor. serviceID and endpoint sit
     * inside single quotes, so neither may contain one.
     */
    String flow(String serviceID, String resource) {
        return "var r = new WSProxyResource('" + serviceID + "', '" + endpoint + "');" + resource
                + "var f = new Flow(); f.addStartActivities(r); f.start('1'); f.waitUntilFlowCompletes(); f.getStatus()";
    }

    public void testMapServiceFlowFromShell() {
        ShellEngine shell = (ShellEngine) SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL");
        String script = flow("cgl.hpsearch.samples.floodModel.MapService",
                "r.setParameter('MAPSERVERTOPIC', '/test/mapflow'); r.setOutput('topic:///test/mapflow/out');"
                + "r.setErrorHandler('java.io.IOException', 'continue'); r.getServiceDescription();");
        // executeScript in a new shell scope returns the script's last value, the getStatus()
        // string.
        assertEquals("Status: COMPLETED", ShellEngine.executeScript(shell.createNewScope(), script));
    }

    /** Evaluated in a shell scope as the prompt does (executeScript would hold the lock a FUNCTION map needs). */
    public void testExceptionEventsByErrorMap() throws Exception {
        Context cx = Context.enter();
        try {
            Scriptable scope = ((ShellEngine) SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL")).createNewScope();
            String failing = Failing.class.getName();
            // Mapping the declared exception to 'continue' lets the flow complete.
            assertEquals("Status: COMPLETED", Context.toString(cx.evaluateString(scope,
                    flow(failing, "r.setErrorHandler('java.lang.IllegalStateException', 'continue');"), "t", 1, null)));
            // With no mapping, the same exception fails the flow.
            assertEquals("Status: FAILED", Context.toString(cx.evaluateString(scope, flow(failing, ""), "t", 1, null)));
            // A service class that does not exist also fails the flow.
            assertEquals("Status: FAILED", Context.toString(cx.evaluateString(scope, flow("no.such.Service", ""), "t", 1, null)));
            // Cleared first, so a value of "ran" can only come from this run's onError.
            System.clearProperty("wsproxy.onError");
            // The handler text 'onError()' calls the function defined at the top of the same
            // script; the flow still completes.
            assertEquals("Status: COMPLETED", Context.toString(cx.evaluateString(scope,
                    "function onError() { java.lang.System.setProperty('wsproxy.onError', 'ran'); }"
                    + flow(failing, "r.setErrorHandler('java.lang.IllegalStateException', 'onError()');"), "t", 1, null)));
            assertEquals("ran", System.getProperty("wsproxy.onError"));
        } finally {
            Context.exit();
        }
    }
}
