package cgl.narada;

import cgl.narada.event.NBEvent;
import cgl.narada.jms.NBJmsInitializer;
import cgl.narada.matching.Profile;
import cgl.narada.node.BrokerNode;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventConsumer;
import cgl.narada.service.client.NBEventListener;
import cgl.narada.service.client.SessionService;

import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import junit.framework.TestCase;

import org.apache.activemq.broker.BrokerService;

/**
 * The broker stand-in in-process on a free port: JMS through NBJmsInitializer, and the client API.
 */
public class BrokerNodeTest extends TestCase {
    BrokerService broker;
    Properties props = new Properties();
    TopicConnection pub;
    TopicSession pubSession;

    protected void setUp() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        broker = BrokerNode.start(port);
        props.put("hostname", "localhost");
        props.put("portnum", "" + port);
        pub = new NBJmsInitializer(props, "niotcp", 1).lookup().createTopicConnection();
        pubSession = pub.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
    }

    protected void tearDown() throws Exception {
        pub.close();
        broker.stop();
        broker.waitUntilStopped();
    }

    void publish(String topic, Message m) throws Exception {
        TopicPublisher p = pubSession.createPublisher(pubSession.createTopic(topic));
        p.publish(m);
        p.close();
    }

    public void testJmsTypeStamped() throws Exception {
        TopicConnection sub = new NBJmsInitializer(props, "niotcp", 2).lookup().createTopicConnection();
        TopicSession session = sub.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        TopicSubscriber subscriber = session.createSubscriber(session.createTopic("flood/viz"));
        sub.start();
        publish("flood/viz", pubSession.createTextMessage("SendNextRainfall"));
        publish("flood/viz", pubSession.createBytesMessage());
        Message typed = pubSession.createTextMessage("typed");
        typed.setJMSType("Other");
        publish("flood/viz", typed);

        javax.jms.TextMessage text = (javax.jms.TextMessage) subscriber.receive(5000);
        assertEquals("SendNextRainfall", text.getText());
        assertEquals("TextMessage", text.getJMSType());
        assertEquals("BytesMessage", subscriber.receive(5000).getJMSType());
        assertEquals("Other", subscriber.receive(5000).getJMSType());
        sub.close();
    }

    public void testSubscribeUnsubscribeResubscribe() throws Exception {
        final LinkedBlockingQueue got = new LinkedBlockingQueue();
        NBEventListener listener = new NBEventListener() {
            public void onEvent(NBEvent e) {
                got.add(new String(e.getContentPayload()) + " " + e.getEventProperties().get("k"));
            }
        };
        ClientService cs = SessionService.getClientService(7);
        cs.initializeBrokerCommunications(props, "niotcp");
        Profile profile = cs.createProfile(1, "/cgl/narada/perfdata");
        EventConsumer consumer = cs.createEventConsumer(listener);
        consumer.subscribeTo(profile);

        publish("/cgl/narada/perfdata", bytes("one"));
        assertEquals("one v", got.poll(5, TimeUnit.SECONDS));

        consumer.unSubscribe(profile);
        publish("/cgl/narada/perfdata", bytes("two"));
        assertNull(got.poll(1, TimeUnit.SECONDS));

        cs.createEventConsumer(listener).subscribeTo(profile);
        publish("/cgl/narada/perfdata", bytes("three"));
        assertEquals("three v", got.poll(5, TimeUnit.SECONDS));
        publish("/cgl/narada/perfdata", pubSession.createTextMessage("four"));
        assertEquals("four null", got.poll(5, TimeUnit.SECONDS));
    }

    BytesMessage bytes(String body) throws Exception {
        BytesMessage m = pubSession.createBytesMessage();
        m.writeBytes(body.getBytes());
        m.setStringProperty("k", "v");
        return m;
    }
}
