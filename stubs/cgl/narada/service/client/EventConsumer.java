// Stand-in for the message broker's client library's event consumer, handed on to ActiveMQ: each
// subscribed profile is a JMS topic subscriber in its own session, whose messages reach the
// listener as NBEvents.
package cgl.narada.service.client;

import cgl.narada.event.NBEvent;
import cgl.narada.matching.Profile;
import cgl.narada.service.ServiceException;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.log4j.Logger;

public class EventConsumer implements MessageListener {
    static Logger log = Logger.getLogger("EventConsumer");
    private TopicConnection connection;
    private NBEventListener listener;
    private Hashtable sessions = new Hashtable();

    EventConsumer(TopicConnection connection, NBEventListener listener) {
        this.connection = connection;
        this.listener = listener;
    }

    public void subscribeTo(Profile profile) throws ServiceException {
        try {
            TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            session.createSubscriber(session.createTopic(profile.getTopic())).setMessageListener(this);
            sessions.put(profile, session);
        } catch (JMSException e) {
            throw new ServiceException("Cannot subscribe to " + profile.getTopic(), e);
        }
    }

    /** Closing the session waits for a delivery in progress; nothing arrives after it. */
    public void unSubscribe(Profile profile) throws ServiceException {
        TopicSession session = (TopicSession) sessions.remove(profile);
        if (session == null) {
            throw new ServiceException("Not subscribed to " + profile.getTopic());
        }
        try {
            session.close();
        } catch (JMSException e) {
            throw new ServiceException("Cannot unsubscribe from " + profile.getTopic(), e);
        }
    }

    public void onMessage(Message message) {
        try {
            byte[] payload = new byte[0];
            if (message instanceof BytesMessage) {
                BytesMessage bytes = (BytesMessage) message;
                payload = new byte[(int) bytes.getBodyLength()];
                bytes.readBytes(payload);
            } else if (message instanceof TextMessage && ((TextMessage) message).getText() != null) {
                payload = ((TextMessage) message).getText().getBytes();
            }
            Hashtable properties = new Hashtable();
            Enumeration names = message.getPropertyNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                properties.put(name, message.getObjectProperty(name));
            }
            listener.onEvent(new NBEvent(payload, properties));
        } catch (JMSException e) {
            log.error("Cannot read message", e);
        }
    }
}
