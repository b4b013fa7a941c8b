/*
 * Exercises NB4WSFactory over NBConnector topics. A CREATE_BRIDGE request yields a bridge's
 * command and result topics, INVOKE packets on the command topic call Echo, and EXIT removes the
 * bridge from ENUMERATE_BRIDGES. The test is itself the ConnectorListener: processEvent decodes
 * answers into answers, send clears that list before sending, and ask waits for its first entry.
 * start() is static and shared with ClientUITest.
 */
package cgl.hpsearch.nb4ws;

import cgl.hpsearch.Kernel;
import cgl.hpsearch.common.endpoint.SOAPServiceHTTPServer;
import cgl.hpsearch.nb4ws.WSDL.OperationInfo;
import cgl.hpsearch.nb4ws.connector.ConnectorListener;
import cgl.hpsearch.nb4ws.connector.NBConnector;
import cgl.narada.event.NBEvent;

import java.util.Vector;

import junit.framework.TestCase;

/**
 * A client over the broker stand-in: the factory creates a bridge, the bridge calls the service,
 * the factory lists the bridge until EXIT closes it.
 */
public class NB4WSFactoryTest extends TestCase implements ConnectorListener, NB4WSFactoryCommands {
    static String wsdl;
    /**
     * Filled by processEvent on the connector's thread and read by ask; Vector's synchronized
     * methods cover that hand-over.
     */
    Vector answers = new Vector();

    public static class Echo {
        public String twice(String s) {
            return s + s;
        }
    }

    /** The kernel, a SOAP server hosting Echo and a factory, once per JVM; gives Echo's WSDL. */
    public static synchronized String start() throws Exception {
        // The method is synchronized and checks wsdl for null, so the kernel, server and factory
        // are set up only once even when several tests call start.
        if (wsdl == null) {
            Kernel.start();
            // The port comes from Kernel.freePort, and the WSDL URL is built from getPort once the
            // server is up.
            SOAPServiceHTTPServer server = new SOAPServiceHTTPServer(Kernel.freePort());
            server.deploy("Echo", Echo.class);
            server.start();
            new NB4WSFactory();
            wsdl = "http://localhost:" + server.getPort() + "/Echo?wsdl";
        }
        return wsdl;
    }

    public void processEvent(NBEvent e) {
        answers.add(NB4WSPacket.getFromString(new String(e.getContentPayload())));
    }

    void send(NBConnector to, String command, String message) {
        NB4WSPacket p = new NB4WSPacket();
        p.setClientID("test");
        p.setCommand(command);
        p.setMessage(message);
        // Cleared before sending so that ask cannot pick up an answer to an earlier packet.
        answers.clear();
        to.send(p.toXML());
    }

    /** Sends a packet and gives the message of the answer, which has the given command. */
    String ask(NBConnector to, String command, String message, String answer) throws Exception {
        send(to, command, message);
        // Only the first answer is examined; its command must equal the expected response.
        Kernel.waitFor(answer, () -> answers.size() > 0);
        NB4WSPacket a = (NB4WSPacket) answers.get(0);
        assertEquals(answer, a.getCommand());
        return a.getMessage();
    }

    public void testBridge() throws Exception {
        String wsdl = start();
        NBConnector in = new NBConnector(Defaults.IN, null);
        NBConnector out = new NBConnector(Defaults.OUT, this);
        String topics = ask(in, CREATE_BRIDGE, wsdl, CREATE_BRIDGE_RESPONSE);
        // The answer has the form CMD#<command topic>,RES#<result topic>.
        assertTrue(topics, topics.startsWith("CMD#") && topics.indexOf(",RES#") > 0);
        assertEquals(topics, ask(in, GET_BRIDGE_TOPICS, wsdl, GET_BRIDGE_TOPICS_RESPONSE));
        // The listener on the factory's output topic is closed here and reopened before the
        // enumerations.
        out.close();

        int sep = topics.indexOf(",RES#");
        // substring(4, sep) skips 'CMD#' and sep + 5 skips ',RES#'. For example, 'CMD#a,RES#b'
        // gives sep = 5, so the topics are 'a' and 'b'.
        NBConnector cmd = new NBConnector(topics.substring(4, sep), null);
        NBConnector res = new NBConnector(topics.substring(sep + 5), this);
        OperationInfo twice = new OperationInfo(wsdl, "twice", new String[] {"ab"});
        assertEquals("abab", ask(cmd, INVOKE, twice.toString(), INVOKE_RESPONSE));
        OperationInfo none = new OperationInfo(wsdl, "none", new String[0]);
        // An unknown operation comes back as an INVOKE_RESPONSE whose message carries the error
        // text.
        assertTrue(ask(cmd, INVOKE, none.toString(), INVOKE_RESPONSE).indexOf("No operation none") >= 0);
        res.close();

        out = new NBConnector(Defaults.OUT, this);
        assertTrue(ask(in, ENUMERATE_BRIDGES, "", ENUMERATE_BRIDGES_RESPONSE).indexOf(wsdl) >= 0);
        // EXIT goes on the bridge's command topic. The bridge leaves the list on its own time, so
        // the loop asks again every 100 ms, at most 50 times.
        send(cmd, EXIT, "");
        for (int i = 0; i < 50 && ask(in, ENUMERATE_BRIDGES, "", ENUMERATE_BRIDGES_RESPONSE).indexOf(wsdl) >= 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(-1, ask(in, ENUMERATE_BRIDGES, "", ENUMERATE_BRIDGES_RESPONSE).indexOf(wsdl));
        out.close();
        in.close();
        cmd.close();
    }
}
