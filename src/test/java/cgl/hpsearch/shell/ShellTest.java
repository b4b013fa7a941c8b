/*
 * Exercises the scripting shell started by Kernel.startShell: the prompt's joining of lines, the
 * Sys and Props script objects, and the ShellWS web service called both from script and through
 * SOAPClient. It also covers a flow with a WSDLResource activity, and PerfMetrics fed by a broker
 * event. eval runs script through Kernel.eval and turns the result into a string with
 * Context.toString. setUp keeps the shell's base URL, which the tests join with service names such
 * as ShellWS?wsdl.
 */
package cgl.hpsearch.shell;

import cgl.hpsearch.Kernel;
import cgl.hpsearch.common.SOAPClient;
import cgl.hpsearch.common.SystemObjects;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.SessionService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;

import junit.framework.TestCase;

import org.mozilla.javascript.Context;

/**
 * The shell's jobs, through ShellEngine and scripts as the program runs them.
 */
public class ShellTest extends TestCase {
    String base;
    /**
     * A new temporary directory each test, for script files and marker files.
     */
    File dir;

    protected void setUp() throws Exception {
        base = Kernel.startShell();
        dir = Files.createTempDirectory("shell").toFile();
    }

    String eval(String script) {
        return Context.toString(Kernel.eval(script));
    }

    public void testPromptReadsWholeCommands() throws Exception {
        ShellPrompt p = new ShellPrompt();
        // The input holds a function spread over lines with open braces, a line ending in a
        // backslash, an empty line and exit.
        p.ins = new BufferedReader(new StringReader("function f(x)\n{ if (x) {\nreturn 1 }\n}\n1 + \\\n2\n\nexit\n"));
        // getCommand is private, so it is reached through reflection.
        Method getCommand = ShellPrompt.class.getDeclaredMethod("getCommand");
        getCommand.setAccessible(true);
        // Lines are joined with single spaces until the braces balance.
        assertEquals("function f(x) { if (x) { return 1 } }", getCommand.invoke(p));
        // The trailing backslash joins the next line and is dropped; the blank line after it
        // yields no command of its own.
        assertEquals("1 + 2", getCommand.invoke(p));
        assertEquals("exit", getCommand.invoke(p));
        // Once the input is used up, getCommand keeps returning exit.
        assertEquals("exit", getCommand.invoke(p));
    }

    public void testSysAndProps() throws Exception {
        File script = new File(dir, "s.js");
        Files.write(script.toPath(), "Sys.println('from file ' + Sys.test('1'));".getBytes());
        PrintStream out = System.out;
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // System.out is swapped to capture what Sys prints and is restored in the finally block.
        System.setOut(new PrintStream(got, true));
        try {
            // Sys.test gives one more than its argument in both cases checked here: '4' gives 5,
            // and '1' in the script file gives 2.
            assertEquals("5", eval("Sys.test('4')"));
            eval("Sys.println('shown'); Sys.print('err', 'ERR'); Sys.run('" + script + "')");
        } finally {
            System.setOut(out);
        }
        assertTrue(got.toString(), got.toString().contains("shown\n"));
        assertTrue(got.toString(), got.toString().contains("from file 2\n"));
        // Sys.print with 'err' as its first argument must not write to System.out.
        assertFalse(got.toString().contains("err"));
        // The XPath union yields the attribute value and the element text, in document order,
        // joined with commas.
        assertEquals("v,t", eval("Sys.xpath('<a k=\"v\"><b>t</b></a>', '/a/@k | /a/b').join()"));
        assertTrue(eval("Sys.date").length() > 0);

        // Props are written to XML with a type per entry, rebuilt from that XML, and written out
        // again.
        String xml = eval("var p = new Props(); p.set('s', 'x'); p.set('i', 5); p.set('d', 2.5);"
                + "var q = new Props(p.XMLize()); Sys.println(q.get('s') + q.get('i') + q.get('d')); q.XMLize()");
        assertTrue(xml, xml.contains("name=\"i\" type=\"INT\">5<"));
        assertTrue(xml, xml.contains("name=\"d\" type=\"DOUBLE\">2.5<"));
        assertTrue(xml, xml.contains("name=\"s\" type=\"STRING\">x<"));
        assertEquals("x52.5", eval("var p = new Props(); p.set('s', 'x'); p.set('i', 5); p.set('d', 2.5); '' + p.get('s') + p.get('i') + p.get('d')"));
        // get on a boolean value yields null.
        assertEquals("null", eval("var p = new Props(); p.set('b', true); p.get('b')"));
    }

    public void testWSDLAndShellWS() throws Exception {
        String wsdl = base + "ShellWS?wsdl";
        // execute runs its first argument as script and returns RETURN_VALUE. The second argument
        // becomes ARGS, so 'a b' joined with '-' gives a-b.
        assertEquals("42", eval("new WSDL('" + wsdl + "').invoke('execute', 'RETURN_VALUE = 6*7', '')"));
        assertEquals("a-b", eval("new WSDL('" + wsdl + "').invoke('execute', 'RETURN_VALUE = ARGS.join(\"-\")', 'a b')"));
        // An unknown service gives null instead of an exception.
        assertEquals("null", eval("new WSDL('" + base + "Nothing?wsdl').invoke('execute', '1', '')"));

        File script = new File(dir, "ws.js");
        File mark = new File(dir, "mark");
        // The script doubles ARGS[0] and creates a marker file, so the run of the submitted script
        // can be observed.
        Files.write(script.toPath(), ("RETURN_VALUE = ARGS[0] * 2; new java.io.File('" + mark + "').createNewFile();").getBytes());
        SOAPClient sc = new SOAPClient();
        assertTrue(sc.setWSDL(wsdl));
        assertTrue(sc.show().contains("executeScript"));
        // executeScript answers with the script's RETURN_VALUE, so '4' gives 8.
        assertEquals("8", sc.invoke("executeScript", new String[]{"file:" + script, "4"})[0]);
        // The marker from the first run is removed, so only the submitted run can create it again.
        mark.delete();
        // submit answers OK, and the test then waits for the marker instead of checking it at
        // once.
        assertEquals("OK", sc.invoke("submit", new String[]{"file:" + script, "4"})[0]);
        Kernel.waitFor("submitted script ran", () -> mark.exists());
    }

    public void testFlowOfWebServiceActivity() throws Exception {
        File mark = new File(dir, "flow-mark");
        // param[0] is the script passed to execute and creates the marker. The final expression
        // also checks that w has a handler and that two getUniqStreamID calls differ.
        assertEquals("Status: COMPLETED true",
                eval("var w = new WSDLResource(); w.wsdl = '" + base + "ShellWS?wsdl'; w.operation = 'execute';"
                        + "w.param[0] = \"new java.io.File('" + mark + "').createNewFile()\"; w.param[1] = '';"
                        + "var f = new Flow(); f.addStartActivities(w); f.start('1'); f.waitUntilFlowCompletes();"
                        + "f.getStatus() + ' ' + (f.activityHandler(w) != null && f.getUniqStreamID() != f.getUniqStreamID())"));
        assertTrue(mark.exists());
    }

    public void testPerfMetrics() throws Exception {
        // The broker port the shell registered; a separate ClientService connects to it over
        // niotcp to publish.
        String port = (String) SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_PORT");
        Properties props = new Properties();
        props.put("hostname", "localhost");
        props.put("portnum", port);
        ClientService cs = SessionService.getClientService(8);
        cs.initializeBrokerCommunications(props, "niotcp");
        // A scope of its own, so pm stays defined across the following evals.
        final org.mozilla.javascript.Scriptable scope = Kernel.newScope();
        Kernel.eval(scope, "var pm = new PerfMetrics();");
        cs.createEventProducer().publishEvent("/cgl/narada/perfdata", ("<PerformanceData xmlns='http://www.hpsearch.org/schemas/2005/02/PerformanceData'>"
                + "<nodeID>n1</nodeID><linkID>l1</linkID><userGroup>g</userGroup><avgLatency>3.0</avgLatency>"
                + "<jitter>1.0</jitter><lossrate>0.0</lossrate><stdDev>2.0</stdDev></PerformanceData>").getBytes());
        // The record arrives on another thread, so the test waits until n1 lists link l1.
        Kernel.waitFor("record arrived", () -> "l1".equals(Context.toString(Kernel.eval(scope, "pm.getLinks('n1').join()"))));
        assertEquals("n1 3.0", Context.toString(Kernel.eval(scope, "pm.getNodes()[0] + ' ' + pm.query('//avgLatency')[0]")));
        Kernel.eval(scope, "pm.printTree(); pm.stopMonitoring(); pm.startMonitoring();");
        cs.closeBrokerConnection();
    }
}
