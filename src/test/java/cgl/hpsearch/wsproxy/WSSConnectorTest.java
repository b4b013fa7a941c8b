/*
 * Drives WSSConnector through a SOAPClient loaded from the WSDL under the address
 * Kernel.startShell returns. It covers one MapService run end to end and the answers for unknown
 * ids and classes. A JMS subscriber on a fresh topic at localhost:3045 receives what the service
 * publishes, and the service's error stream, a temp file, holds the completion event.
 */
package cgl.hpsearch.wsproxy;

import cgl.hpsearch.Kernel;
import cgl.hpsearch.common.SOAPClient;
import cgl.hpsearch.common.xml.Parameter;
import cgl.hpsearch.common.xml.ServiceSpecification;
import cgl.narada.jms.NBJmsInitializer;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import junit.framework.TestCase;

/**
 * The service container over SOAP: WSSConnector on the kernel's SOAP server, MapService publishing
 * the terrain files on the broker at 3045.
 */
public class WSSConnectorTest extends TestCase {
    /**
     * JUnit makes a new instance per test, so each test gets its own client, pointed at the WSDL
     * in setUp.
     */
    SOAPClient c = new SOAPClient();

    protected void setUp() throws Exception {
        assertTrue(c.setWSDL(Kernel.startShell() + "WSSConnector?wsdl"));
    }

    Object call(String op, String[] args) throws Exception {
        Object[] r = c.invoke(op, args);
        // An empty result array gives null, so void operations can use the same helper.
        return r.length == 0 ? null : r[0];
    }

    /**
     * Puts the service class in as the ID, the topic as parameter MAPSERVERTOPIC and the error
     * stream URL into a ServiceSpecification, marshals it to XML and sends it to init; the reply
     * string is deserialized into a status and an id.
     */
    WSSConnectorInitStatus init(String serviceID, String errorStream, String topic) throws Exception {
        ServiceSpecification ss = new ServiceSpecification();
        ss.setServiceID(serviceID);
        Parameter p = new Parameter();
        p.setName("MAPSERVERTOPIC");
        p.setValue(topic);
        ss.addParameter(p);
        ss.setErrorStream(errorStream);
        StringWriter w = new StringWriter();
        ss.marshal(w);
        return WSSConnectorInitStatus.deserialize((String) call("init", new String[] {w.toString()}));
    }

    public void testMapServiceLifecycle() throws Exception {
        // nanoTime makes the topic unique, so messages from another run are not picked up.
        String topic = "/test/map/" + System.nanoTime();
        Properties props = new Properties();
        props.put("hostname", "localhost");
        props.put("portnum", "3045");
        // The subscriber connects and starts before init, so it can receive every file the service
        // sends.
        TopicConnection conn = new NBJmsInitializer(props, "niotcp", 0).lookup().createTopicConnection();
        TopicSession session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        TopicSubscriber sub = session.createSubscriber(session.createTopic(topic));
        conn.start();
        File err = File.createTempFile("wsproxy", ".err");

        // The error stream is a file: URL; the completion event is read back from it after the
        // run.
        WSSConnectorInitStatus is = init("cgl.hpsearch.samples.floodModel.MapService", "file:" + err, topic);
        assertEquals(ProxyWebService.INIT_SUCCESS, is.status);
        String id = is.id;
        assertEquals("SERVICE_READY", call("queryService", new String[] {id, "SERVICESTATUS"}));
        call("setProperty", new String[] {id, "rain", "12"});
        assertEquals("12", call("queryService", new String[] {id, "rain"}));

        // start returns SERVICE_DONE, and the published messages are then read from the
        // subscriber's queue.
        assertEquals(Integer.valueOf(ProxyWebService.SERVICE_DONE), call("start", new String[] {id}));
        long bytes = 0;
        Message m;
        // Loops until a message whose FileStatus property is AllTerrainFilesSendingEnd, adding the
        // int at the start of each BytesMessage to bytes.
        while (!"AllTerrainFilesSendingEnd".equals((m = sub.receive(5000)).getStringProperty("FileStatus"))) {
            if (m instanceof BytesMessage) bytes += ((BytesMessage) m).readInt();
        }
        conn.close();
        // That int total must equal the combined sizes of t2_cn.asc and t2_fd.asc in the working
        // directory.
        assertEquals(new File("t2_cn.asc").length() + new File("t2_fd.asc").length(), bytes);
        WSProxyEvent done = WSProxyEvent.fromXML(new String(Files.readAllBytes(err.toPath())));
        // Event type 1 with message SERVICE_DONE marks completion.
        assertEquals(1, done.getEventType());
        assertEquals("SERVICE_DONE", done.getMessage());

        // After completion the service can still be suspended, resumed and terminated, and each
        // call returns the new state code.
        assertEquals(Integer.valueOf(ProxyWebService.SERVICE_SUSPENDED), call("suspend", new String[] {id}));
        assertEquals("SERVICE_SUSPENDED", call("queryService", new String[] {id, "SERVICESTATUS"}));
        assertEquals(Integer.valueOf(ProxyWebService.SERVICE_RUNNING), call("resume", new String[] {id}));
        assertEquals(Integer.valueOf(ProxyWebService.SERVICE_STOPPED), call("terminate", new String[] {id}));
        assertEquals(0, c.invoke("listExceptions", new String[] {id}).length);
        // close returns 1 and removes the instance, so the next query reports SERVICE_NOT_FOUND.
        assertEquals(Integer.valueOf(1), call("close", new String[] {id}));
        assertEquals("SERVICE_NOT_FOUND", call("queryService", new String[] {id, "SERVICESTATUS"}));
    }

    public void testUnknownIdAndClasses() throws Exception {
        assertEquals("SERVICE_NOT_FOUND", call("queryService", new String[] {"nosuch", "SERVICESTATUS"}));
        assertEquals(Integer.valueOf(ProxyWebService.SERVICE_NOT_FOUND), call("start", new String[] {"nosuch"}));
        String err = "file:" + File.createTempFile("wsproxy", ".err");
        // A class that cannot be found gives SERVICE_NOT_FOUND from init, while java.lang.String
        // exists but yields INIT_FAILURE.
        assertEquals(ProxyWebService.SERVICE_NOT_FOUND, init("no.such.Service", err, "/t").status);
        assertEquals(ProxyWebService.INIT_FAILURE, init("java.lang.String", err, "/t").status);
    }
}
