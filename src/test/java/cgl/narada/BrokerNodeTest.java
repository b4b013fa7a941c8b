/*
 * Checks that messages published on one NaradaBrokering JMS connection reach a subscriber on a
 * second connection carrying a JMSType that names their message kind, unless the publisher set
 * one. Kernel.start brings up the broker whose port is read from SystemObjects. The two
 * NBJmsInitializer instances differ only in their last argument.
 */
package cgl.narada;

import cgl.hpsearch.Kernel;
import cgl.hpsearch.common.SystemObjects;
import cgl.narada.jms.NBJmsInitializer;

import java.util.Properties;

import javax.jms.Message;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import junit.framework.TestCase;

/**
 * JMS through NBJmsInitializer's factory, across connections, with the JMSType the receivers
 * dispatch on.
 */
public class BrokerNodeTest extends TestCase {

    public void testJmsTypeStamped() throws Exception {
        Kernel.start();
        Properties props = new Properties();
        props.put("hostname", "localhost");
        props.put("portnum", SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_PORT"));
        TopicConnection pub = new NBJmsInitializer(props, "niotcp", 1).lookup().createTopicConnection();
        TopicSession pubSession = pub.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        TopicConnection sub = new NBJmsInitializer(props, "niotcp", 2).lookup().createTopicConnection();
        TopicSession session = sub.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        TopicSubscriber subscriber = session.createSubscriber(session.createTopic("flood/viz"));
        // start is called on the subscribing connection before publishing, since JMS delivers to
        // consumers only after start; sending needs no start.
        sub.start();
        TopicPublisher publisher = pubSession.createPublisher(pubSession.createTopic("flood/viz"));
        // Publishes a text message, an empty bytes message and a text message with JMSType Other,
        // in that order.
        publisher.publish(pubSession.createTextMessage("SendNextRainfall"));
        publisher.publish(pubSession.createBytesMessage());
        Message typed = pubSession.createTextMessage("typed");
        typed.setJMSType("Other");
        publisher.publish(typed);

        // Messages are read in publish order, each waiting up to 5 s; untyped ones carry
        // TextMessage or BytesMessage, and the explicit Other is kept.
        TextMessage text = (TextMessage) subscriber.receive(5000);
        assertEquals("SendNextRainfall", text.getText());
        assertEquals("TextMessage", text.getJMSType());
        assertEquals("BytesMessage", subscriber.receive(5000).getJMSType());
        assertEquals("Other", subscriber.receive(5000).getJMSType());
        // Both connections are closed so their broker links do not outlast the test.
        sub.close();
        pub.close();
    }
}
