/*
 * Publishes performance records on the broker topic /cgl/narada/perfdata and checks how
 * NBPerfData's tree of nodes and links follows them. A single test runs the steps in order. It
 * inserts a record, updates the same link, sends one record while receiving is stopped, and sends
 * another after restarting. Records arrive on another thread, so each step waits with
 * Kernel.waitFor.
 */
package cgl.hpsearch.shell.narada;

import cgl.hpsearch.Kernel;
import cgl.hpsearch.common.SystemObjects;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.SessionService;

import java.util.Properties;

import junit.framework.TestCase;

/**
 * Performance records published on the broker reach NBPerfData's tree.
 */
public class NBPerfDataTest extends TestCase {
    EventProducer producer;

    /**
     * Builds one PerformanceData XML record in which only the node, the link and the average
     * latency vary.
     */
    void publish(String node, String link, double latency) throws Exception {
        producer.publishEvent("/cgl/narada/perfdata", ("<PerformanceData xmlns='http://www.hpsearch.org/schemas/2005/02/PerformanceData'>"
                + "<nodeID>" + node + "</nodeID><linkID>" + link + "</linkID><userGroup>g</userGroup>"
                + "<avgLatency>" + latency + "</avgLatency><jitter>1.0</jitter><lossrate>0.5</lossrate><stdDev>2.0</stdDev>"
                + "</PerformanceData>").getBytes());
    }

    public void testInsertUpdateStopStart() throws Exception {
        Kernel.start();
        String port = (String) SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_PORT");
        final NBPerfData pd = new NBPerfData("localhost", port);
        Properties props = new Properties();
        props.put("hostname", "localhost");
        props.put("portnum", port);
        ClientService cs = SessionService.getClientService(7);
        cs.initializeBrokerCommunications(props, "niotcp");
        producer = cs.createEventProducer();

        publish("node1", "link1", 5.0);
        Kernel.waitFor("node1 inserted", () -> pd.getLinks("node1").length == 1);
        assertEquals("link1", pd.getLinks("node1")[0]);
        assertEquals(1, pd.getNodes().length);

        publish("node1", "link1", 7.5);
        // A second record for the same node and link replaces the latency and still leaves one
        // link.
        Kernel.waitFor("link1 updated", () -> "7.5".equals(pd.query("/performanceData/node/link/avgLatency")[0]));
        assertEquals(1, pd.getLinks("node1").length);
        pd.printTree();

        assertTrue(pd.stopReceivingEvents());
        publish("node2", "link2", 1.0);
        // Nothing should arrive while receiving is stopped; the fixed 500 ms sleep gives a stray
        // record time to appear before the node count is checked.
        Thread.sleep(500);
        assertEquals(1, pd.getNodes().length);

        assertTrue(pd.startReceivingEvents());
        publish("node3", "link3", 1.0);
        Kernel.waitFor("node3 inserted", () -> pd.getLinks("node3").length == 1);
        // node3 comes second, after node1, because node2 was never added.
        assertEquals("node3", pd.getNodes()[1]);
        cs.closeBrokerConnection();
    }
}
