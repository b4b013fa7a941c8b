/*
 * Wraps one broker topic in its own client session. The constructor connects using the host and
 * port from SystemObjects, creates a producer, and subscribes only when a listener is given. send
 * publishes a string's bytes to the topic, and events arriving there reach the listener through
 * onEvent. Connection failures are only logged, so a connector may be left without a producer or
 * session.
 */
package cgl.hpsearch.nb4ws.connector;

import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.nb4ws.Defaults;
import cgl.narada.event.NBEvent;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.NBEventListener;
import cgl.narada.service.client.SessionService;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * One topic on the broker: sends to it, and hands what arrives on it to the listener, if any.
 */
public class NBConnector implements NBEventListener {
    static Logger log = Logger.getLogger("NBConnector");
    private String topic;
    private ConnectorListener listener;
    private ClientService clientService;
    private EventProducer producer;

    public NBConnector(String topic, ConnectorListener listener) {
        this.topic = topic;
        this.listener = listener;
        Properties props = new Properties();
        props.put("hostname", SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_HOST"));
        props.put("portnum", SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_PORT"));
        try {
            clientService = SessionService.getClientService(UIDGenerator.getIntId());
            clientService.initializeBrokerCommunications(props, Defaults.PROTOCOL);
            producer = clientService.createEventProducer();
            // Without a listener there is no subscription, so onEvent is never called for a
            // connector used only to send.
            if (listener != null) {
                clientService.createEventConsumer(this).subscribeTo(clientService.createProfile(1, topic));
            }
        } catch (Exception e) {
            log.error("Unable to connect to " + topic, e);
        }
    }

    /**
     * Called for each event on the subscribed topic. A subscription exists only when listener is
     * non-null.
     */
    public void onEvent(NBEvent nbEvent) {
        listener.processEvent(nbEvent);
    }

    public void send(String msg) {
        try {
            // Encoded with the platform charset; ConsoleUI decodes the same way.
            producer.publishEvent(topic, msg.getBytes());
        } catch (Exception e) {
            log.error("Unable to send on " + topic, e);
        }
    }

    public void close() {
        // Ends the whole broker connection, stopping both publishing and any subscription.
        clientService.closeBrokerConnection();
    }
}
