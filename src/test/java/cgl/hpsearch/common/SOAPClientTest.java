/*
 * Takes a free port and closes it so nothing listens there, then checks that setWSDL reports
 * failure and that invoke then throws within five seconds.
 */
package cgl.hpsearch.common;

import java.net.ServerSocket;

import junit.framework.TestCase;

/**
 * SOAPClient on a WSDL it can't read.
 */
public class SOAPClientTest extends TestCase {
    public void testUnreadableWSDL() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        SOAPClient c = new SOAPClient();
        assertFalse(c.setWSDL("http://localhost:" + port + "/ShellWS?wsdl"));
        long start = System.currentTimeMillis();
        try {
            c.invoke("execute", new String[] {"RETURN_VALUE = 1", ""});
            fail("invoke without a WSDL");
        } catch (Exception e) {
            // The bound shows invoke fails at once instead of waiting on a network timeout.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
    }
}
