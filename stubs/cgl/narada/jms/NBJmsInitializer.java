// Stand-in for the message broker's client library's JMS initializer, handed on to ActiveMQ.
package cgl.narada.jms;

import java.util.Properties;

import javax.jms.TopicConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Gives a topic connection factory for the broker at props{hostname, portnum}. The transport name
 * and entity id are accepted as callers pass them; ActiveMQ's tcp transport is always used.
 */
public class NBJmsInitializer {
    private String url;

    public NBJmsInitializer(Properties props, String transport, int entityId) {
        url = "tcp://" + props.getProperty("hostname") + ":" + props.getProperty("portnum");
    }

    public TopicConnectionFactory lookup() {
        return new ActiveMQConnectionFactory(url);
    }
}
