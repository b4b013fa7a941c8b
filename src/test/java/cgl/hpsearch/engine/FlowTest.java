/*
 * Drives the workflow engine through Rhino scripts: most tests build resources and a Flow in a
 * JavaScript scope, start it, wait for completion, then check the output files, the status text
 * and the handler names. setUp starts the kernel, enters a Rhino Context and registers the host
 * classes, so eval only works between setUp and tearDown. Each test gets a temporary directory for
 * file inputs and outputs, and topic URIs carry a nanoTime suffix so that runs do not share a
 * topic. Two tests skip scripting: one calls TaskSchedulerEngine directly and one streams through
 * URIUtils.
 */
package cgl.hpsearch.engine;

import cgl.hpsearch.Kernel;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.objects.RequestSpecification;
import cgl.hpsearch.engine.URIBindings.URIUtils;
import cgl.hpsearch.shell.objects.DBResource;
import cgl.hpsearch.shell.objects.Flow;
import cgl.hpsearch.shell.objects.URLResource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Vector;

import junit.framework.TestCase;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Flows built by script from the resources, run by the workflow engine.
 */
public class FlowTest extends TestCase {
    /**
     * Entered in setUp on the test thread; Rhino contexts belong to a thread, so tearDown's
     * Context.exit must run on that same thread.
     */
    Context cx;
    Scriptable scope;
    File dir;

    protected void setUp() throws Exception {
        Kernel.start();
        cx = Context.enter();
        scope = cx.initStandardObjects();
        // defineClass makes Flow, URLResource and DBResource constructible with new from scripts;
        // without these calls the scripts cannot name them.
        ScriptableObject.defineClass(scope, Flow.class);
        ScriptableObject.defineClass(scope, URLResource.class);
        ScriptableObject.defineClass(scope, DBResource.class);
        dir = Files.createTempDirectory("flow").toFile();
    }

    protected void tearDown() {
        Context.exit();
    }

    /**
     * Every call evaluates in the same scope, so variables such as f, pub and sub stay defined
     * between eval calls within one test.
     */
    Object eval(String script) {
        return cx.evaluateString(scope, script, "test", 1, null);
    }

    public void testFileToTopicToFile() throws Exception {
        byte[] data = new byte[5000];
        // The cast keeps the low 8 bits (i = 257 gives 1), so the 5000 bytes repeat all 256 values
        // and the round trip is checked byte for byte.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Files.write(new File(dir, "in.bin").toPath(), data);
        String topic = "topic:///test/flow/" + System.nanoTime();
        // pub reads in.bin and publishes it to the topic, and sub subscribes to the topic and
        // writes out.bin. Only pub is a start activity; sub is added as a plain component.
        eval("var pub = new URLResource(); pub.port[0].publishTo('" + topic + "');"
                + "pub.port[0].subscribeFrom('file:" + dir + "/in.bin');"
                + "var sub = new URLResource(); sub.port[0].publishTo('file:" + dir + "/out.bin');"
                + "sub.port[0].subscribeFrom('" + topic + "');"
                + "var f = new Flow(); f.addStartActivities(pub); f.addComponents(sub); f.start('1');"
                + "f.waitUntilFlowCompletes();");
        // Equal arrays show all 5000 bytes passed through the topic unchanged and in order.
        assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(new File(dir, "out.bin").toPath())));
        assertEquals("Status: COMPLETED", Context.toString(eval("f.getStatus()")));
        String handler = Context.toString(eval("f.activityHandler(sub)"));
        // Handler names start with the handler class and '#'; the next line requires pub and sub
        // to have different handlers.
        assertTrue(handler, handler.startsWith("cgl.hpsearch.engine.handlers.StreamHandler#"));
        assertFalse(handler.equals(Context.toString(eval("f.activityHandler(pub)"))));
    }

    public void testDatabaseQueryAndActivity() throws Exception {
        eval("var db = new DBResource('jdbc:h2:mem:flowtest');"
                + "db.runSQLQuery('CREATE TABLE T(A INT, B VARCHAR(9))');"
                + "db.runSQLQuery(\"INSERT INTO T VALUES (1, 'x'), (2, 'y')\");");
        // Query results come back as text: a tab-separated header row of column names, then one
        // line per row, each line ending in a newline.
        assertEquals("A\tB\n1\tx\n2\ty\n", Context.toString(eval("db.runSQLQuery('SELECT * FROM T ORDER BY A')")));
        // A failing query returns text instead of throwing; the test only requires that the text
        // names the missing table.
        assertTrue(Context.toString(eval("db.runSQLQuery('SELECT * FROM NOPE')")).contains("NOPE"));

        // With SQLQuery and publish set, the DBResource runs as a flow activity and writes its
        // result to the file in the same tab-separated form.
        eval("db.SQLQuery = 'SELECT B FROM T WHERE A = 2'; db.publish = 'file:" + dir + "/db.txt';"
                + "var f = new Flow(); f.addStartActivities(db); f.start('1'); f.waitUntilFlowCompletes();");
        assertEquals("B\ny\n", new String(Files.readAllBytes(new File(dir, "db.txt").toPath())));

        // Here the database is opened later through Connect. The Java \\' becomes \' in the
        // script, so the SQL sees 'x'. Table T from above must still be visible under the same
        // database name.
        eval("var db2 = new DBResource(); db2.Connect('jdbc:h2:mem:flowtest'); db2.SQLQuery = 'SELECT A FROM T WHERE B = \\'x\\'';"
                + "db2.publish = 'file:" + dir + "/db2.txt'; var f2 = new Flow(); f2.addStartActivities(db2); f2.start('1'); f2.waitUntilFlowCompletes();");
        assertEquals("A\n1\n", new String(Files.readAllBytes(new File(dir, "db2.txt").toPath())));
    }

    /**
     * start('0') must leave the flow unknown to the engine, and the resource must never write its
     * output file.
     */
    public void testStartZeroOnlyLogs() throws Exception {
        eval("var r = new URLResource(); r.port[0].publishTo('file:" + dir + "/never');"
                + "r.port[0].subscribeFrom('file:" + dir + "/never-in'); var f = new Flow(); f.addComponents(r); f.start('0');");
        assertEquals("Status: UNKNOWN FLOW", Context.toString(eval("f.getStatus()")));
        assertFalse(new File(dir, "never").exists());
    }

    /**
     * Builds the request vector by hand for the engine registered as CGL.WORKFLOW.WORKFLOWENGINE.
     * A handler class that cannot be found must end the flow as FAILED, and waitUntilFlowCompletes
     * must still return.
     */
    public void testUnknownHandlerFailsFlow() {
        RequestSpecification spec = new RequestSpecification();
        spec.setId("r1");
        spec.setHandlerProxy("no.such.Handler");
        Vector specs = new Vector();
        specs.add(spec);
        TaskSchedulerEngine e = (TaskSchedulerEngine) SystemObjects.getReferenceToObject("CGL.WORKFLOW.WORKFLOWENGINE");
        e.processFlowRequest(specs, "bad-flow").waitUntilFlowCompletes();
        assertEquals("FAILED", e.getFlowStatus("bad-flow"));
    }

    public void testTopicStreamEndsAtEndMark() throws Exception {
        String topic = "topic:///test/eos/" + System.nanoTime();
        // The reader is opened before anything is written. Closing the writer must send an end
        // mark, so the second read returns -1 instead of blocking.
        InputStream in = URIUtils.getInputStream(topic);
        OutputStream out = URIUtils.getOutputStream(topic);
        out.write("abc".getBytes());
        out.close();
        byte[] b = new byte[10];
        // All three bytes arrive in one read into the 10-byte buffer.
        assertEquals(3, in.read(b));
        assertEquals(-1, in.read(b));
    }
}
