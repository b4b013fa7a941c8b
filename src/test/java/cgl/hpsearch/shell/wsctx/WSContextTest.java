/*
 * Tests WSContext by evaluating JavaScript on fresh threads, each with its own Rhino Context and
 * scope, while Kernel.startShell provides the in-process server that receives the context
 * service's replies. The first setUp also adds a log4j appender to the
 * WSContextServiceResponseHandler logger, which stores each rendered message in the static handled
 * vector that the assertions read.
 */
package cgl.hpsearch.shell.wsctx;

import cgl.hpsearch.Kernel;

import java.util.Vector;

import junit.framework.TestCase;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * WSContext's script functions against the context service stand-in, whose replies come back over
 * SOAP to the response handler on an in-process server.
 */
public class WSContextTest extends TestCase {
    /**
     * Static, so the shell and appender are set up once per JVM and entries pile up across tests
     * in arrival order.
     */
    static Vector handled;

    protected void setUp() throws Exception {
        // Guards the one-time setup; without it startShell and another appender would run for each
        // test.
        if (handled != null) return;
        handled = new Vector();
        Kernel.startShell();
        // what the response handler logs it received
        Logger.getLogger("WSContextServiceResponseHandler").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent e) { handled.add(e.getRenderedMessage()); }
            public void close() { }
            public boolean requiresLayout() { return false; }
        });
    }

    /** Evaluates the script on its own thread; fails if it has not finished within 20 s. */
    static String eval(final String script) throws Exception {
        // A one-element array lets the anonymous thread hand back its result, since it can only
        // capture final locals.
        final String[] result = new String[1];
        Thread t = new Thread() {
            public void run() {
                Context cx = Context.enter();
                try {
                    Scriptable scope = cx.initStandardObjects();
                    ScriptableObject.defineClass(scope, WSContext.class);
                    result[0] = Context.toString(cx.evaluateString(scope, script, "test", 1, null));
                } catch (Exception e) {
                    // An exception becomes the returned string instead of ending the thread, so
                    // the test sees it as the result.
                    result[0] = e.toString();
                } finally {
                    Context.exit();
                }
            }
        };
        t.setDaemon(true);
        t.start();
        // join gives up after 20000 ms while the thread may still run; the assertion below turns
        // that into a failure.
        t.join(20000);
        assertFalse("still waiting", t.isAlive());
        return result[0];
    }

    public void testPutThenGet() throws Exception {
        String r = eval("var w = new WSContext(); var id = w.put('uri:ctx/1', 'a', 'b');"
                + " var got = w.get('uri:ctx/1'); id + '|' + got.length + '|' + got.join(',')");
        // Expects uuid: and 36 hex digits and dashes, then the count 2, then the elements a and b,
        // e.g. uuid:...|2|a,b.
        assertTrue(r, r.matches("uuid:[-0-9a-f]{36}\\|2\\|a,b"));
        // The handler logs Rcvd: followed by the correlation id, which must equal the id that put
        // returned.
        assertEquals("Rcvd: " + r.substring(0, r.indexOf('|')), handled.get(0));
        assertEquals("true", eval("new WSContext().get('uri:ctx/none') === null"));
    }

    public void testMalformedIdentifier() throws Exception {
        // A value that is not a URI makes put return the string NULL and get return null, with no
        // exception.
        assertEquals("NULL|true", eval("var w = new WSContext(); w.put('not a uri', 'a') + '|' + (w.get('not a uri') === null)"));
    }
}
