// Stand-in for the message broker's client library's event producer, handed on to ActiveMQ:
// publishes payloads on topics as JMS BytesMessages.
package cgl.narada.service.client;

import cgl.narada.service.ServiceException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class EventProducer {
    private TopicSession session;

    EventProducer(TopicConnection connection) throws JMSException {
        session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
    }

    public synchronized void publishEvent(String topic, byte[] payload) throws ServiceException {
        try {
            BytesMessage m = session.createBytesMessage();
            m.writeBytes(payload);
            session.createPublisher(session.createTopic(topic)).publish(m);
        } catch (JMSException e) {
            throw new ServiceException("Cannot publish on " + topic, e);
        }
    }
}
