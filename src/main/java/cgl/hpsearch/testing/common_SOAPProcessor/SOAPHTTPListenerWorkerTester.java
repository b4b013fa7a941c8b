/*
 * A JUnit test that feeds a recorded HTTP SOAP request from a text file through
 * HTTPListenerWorker.parseHeaders. It then checks the payload parsed from it: verb, endpoint,
 * Content-Type header and a message that ends with the closing envelope tag.
 */
package cgl.hpsearch.testing.common_SOAPProcessor;

import cgl.hpsearch.common.SOAPProcessor.HTTPListenerWorker;
import cgl.hpsearch.common.SOAPProcessor.HTTPPayload;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

public class SOAPHTTPListenerWorkerTester  extends TestCase {

    static Logger log = Logger.getLogger("SOAPHTTPListenerWorkerTester");

    public void testSOAPHTTPListenerWorker() {

        // No connection is needed; only parseHeaders is exercised.
        HTTPListenerWorker worker = new HTTPListenerWorker(null, null);
        try {
            // The path is relative to the working directory the test runs in.
            BufferedReader br =
                    new BufferedReader(new FileReader("src/cgl/hpsearch/junitTests/common_SOAPProcessor/HTTPSOAPSample.txt"));
            worker.parseHeaders(br);
            br.close();
        } catch (IOException e) {
            // The error is only logged, so the assertions then run against whatever payload the
            // worker holds.
            log.error("", e);
        }
        HTTPPayload payload = worker.payload;
        assertEquals(1, payload.getVerb());
        assertEquals("BrokerService", payload.getEndpoint());
        assertEquals("application/soap+xml", payload.getHeader("Content-Type"));
        assertTrue(payload.getMessage().endsWith("Envelope>"));


        System.out.println("SOAP-MSG:\n--------");
        System.out.println(payload.getMessage());

    }


    

}
