/*
 * Runs the flood model services through WSSConnector's SOAP operations and captures a
 * VisualizationClient's printed output from System.out. init builds a ServiceSpecification from
 * the topic pairs and a temporary error file, marshals it to XML, calls init and returns the new
 * service id. testRounds starts the three services, waits until the output shows two ComputeDone
 * messages and fout99.out, then terminates them. A second test removes all topics and expects each
 * service's status to be INIT_FAILURE.
 */
package cgl.hpsearch.samples.floodModel;

import cgl.hpsearch.Kernel;
import cgl.hpsearch.common.SOAPClient;
import cgl.hpsearch.common.xml.Parameter;
import cgl.hpsearch.common.xml.ServiceSpecification;
import cgl.hpsearch.wsproxy.ProxyWebService;
import cgl.hpsearch.wsproxy.WSSConnectorInitStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;

import junit.framework.TestCase;

/**
 * The flood model end to end: the three services through WSSConnector, on the broker at 3045,
 * and a VisualizationClient printing what reaches it.
 */
public class FloodModelTest extends TestCase {
    SOAPClient c = new SOAPClient();
    /**
     * Pairs of parameter name and topic; init reads them two at a time, so the length must stay
     * even.
     */
    String[] topics = {"MAPSERVERTOPIC", "/test/flood/map", "RAINFALLTOPIC", "/test/flood/rain",
            "VISUALIZATIONTOPIC", "/test/flood/viz"};

    String init(String service) throws Exception {
        ServiceSpecification ss = new ServiceSpecification();
        ss.setServiceID("cgl.hpsearch.samples.floodModel." + service);
        for (int i = 0; i < topics.length; i += 2) {
            Parameter p = new Parameter();
            p.setName(topics[i]);
            p.setValue(topics[i + 1]);
            ss.addParameter(p);
        }
        // Each service gets its own temporary error file.
        ss.setErrorStream("file:" + File.createTempFile(service, ".err"));
        StringWriter w = new StringWriter();
        ss.marshal(w);
        // The first return value of init is a serialized WSSConnectorInitStatus; its id names the
        // service instance in later start, terminate and queryService calls.
        WSSConnectorInitStatus is = WSSConnectorInitStatus.deserialize((String) c.invoke("init", new String[] {w.toString()})[0]);
        assertEquals(ProxyWebService.INIT_SUCCESS, is.status);
        return is.id;
    }

    public void testRounds() throws Exception {
        assertTrue(c.setWSDL(Kernel.startShell() + "WSSConnector?wsdl"));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures the client's prints from here on; the finally block restores System.out even
        // when a step fails.
        System.setOut(new PrintStream(out, true));
        try {
            // Passes the visualization, rainfall and map topics, in that order.
            VisualizationClient.main(new String[] {topics[5], topics[3], topics[1]});
            String rain = init("RainfallPublisher");
            c.invoke("start", new String[] {rain});
            String compute = init("ComputeService");
            c.invoke("start", new String[] {compute});
            c.invoke("start", new String[] {init("MapService")});
            // split with limit -1 gives one more piece than there are matches, so length > 2 means
            // at least two ComputeDone. For example, 'xComputeDoneyComputeDone' splits into 3
            // pieces.
            Kernel.waitFor("two rounds", () -> out.toString().split("ComputeDone", -1).length > 2
                    && out.toString().contains("text=fout99.out"));
            c.invoke("terminate", new String[] {compute});
            c.invoke("terminate", new String[] {rain});
        } finally {
            System.setOut(stdout);
        }
        String viz = out.toString();
        assertTrue(viz, viz.contains("[VIZ] Terrain Data Recieved"));
        assertTrue(viz, viz.contains("text=SendNextRainfall"));
        // (?s) lets .* cross newlines, so 'length= ' followed by digits may appear anywhere in the
        // output.
        assertTrue(viz, viz.matches("(?s).*length= \\d+.*"));
        // Looked for in the working directory.
        assertTrue(new File("fout99.out").length() > 0);
    }

    public void testMissingTopicIsInitFailure() throws Exception {
        assertTrue(c.setWSDL(Kernel.startShell() + "WSSConnector?wsdl"));
        // Without topic parameters, init still returns INIT_SUCCESS, but queryService must report
        // INIT_FAILURE.
        topics = new String[0];
        for (String service : new String[] {"MapService", "RainfallPublisher", "ComputeService"}) {
            assertEquals(service, "INIT_FAILURE", c.invoke("queryService", new String[] {init(service), "SERVICESTATUS"})[0]);
        }
    }

    public void testVisualizationClientNeedsThreeTopics() {
        try {
            // Only two topics are passed, so main must throw ArrayIndexOutOfBoundsException.
            VisualizationClient.main(new String[] {"a", "b"});
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }
}
