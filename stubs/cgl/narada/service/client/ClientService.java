// Stand-in for the message broker's client library's client service, handed on to ActiveMQ: one
// JMS topic connection to the broker, shared by the consumers it creates.
package cgl.narada.service.client;

import cgl.narada.jms.NBJmsInitializer;
import cgl.narada.matching.Profile;
import cgl.narada.service.ServiceException;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

public class ClientService {
    private int entityId;
    private TopicConnection connection;

    ClientService(int entityId) {
        this.entityId = entityId;
    }

    /** Connects to the broker at props{hostname, portnum}. */
    public void initializeBrokerCommunications(Properties props, String transport)
            throws ServiceException {
        try {
            connection = new NBJmsInitializer(props, transport, entityId).lookup()
                    .createTopicConnection();
            connection.start();
        } catch (JMSException e) {
            throw new ServiceException("Cannot connect to broker", e);
        }
    }

    /** The profile type is not used: every profile matches a topic by name. */
    public Profile createProfile(int type, String topic) {
        return new Profile(topic);
    }

    public EventConsumer createEventConsumer(NBEventListener listener) throws ServiceException {
        if (connection == null) {
            throw new ServiceException("Broker communications not initialized");
        }
        return new EventConsumer(connection, listener);
    }

    public EventProducer createEventProducer() throws ServiceException {
        try {
            return new EventProducer(connection);
        } catch (Exception e) {
            throw new ServiceException("Cannot create a producer", e);
        }
    }

    public void closeBrokerConnection() {
        try {
            connection.close();
        } catch (Exception e) {
            // already closed
        }
    }
}
