package cgl.hpsearch.samples.floodModel.RunOffModel;

import cgl.hpsearch.samples.floodModel.ComputeService;

import java.net.InetAddress;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.log4j.Logger;

/**
 * Publishes the compute service's notices and output files on the visualization topic.
 */
public class MapsGenerator4Visual {
    static Logger log = Logger.getLogger("MapsGenerator4Visual");
    private TopicSession pubSession;
    private TopicPublisher publisher;

    /**
     * Nothing is needed from the service: everything sent comes in through the write methods.
     */
    public MapsGenerator4Visual(ComputeService service) {
    }

    /**
     * This must run before any write method, because the session and publisher are null until
     * then.
     */
    public void initializeSession(TopicConnection connection, String userName, String visualizationTopic) throws JMSException {
        pubSession = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        publisher = pubSession.createPublisher(pubSession.createTopic(visualizationTopic));
    }

    public void sendMe() throws Exception {
        String host = InetAddress.getLocalHost().getHostName();
        // The host name goes both in the HostName property and in the text.
        writeTextMessage("HostName", host, host);
    }

    public void writeTextMessage(String name, String value, String text) throws JMSException {
        TextMessage message = pubSession.createTextMessage();
        message.setText(text);
        // Receivers tell notices apart by which property exists, so name has to be the property
        // they test for.
        message.setStringProperty(name, value);
        message.setJMSType("TextMessage");
        // Delivery is non-persistent at priority 0, and the message is dropped if it is not
        // delivered within 2000 ms.
        publisher.publish(message, DeliveryMode.NON_PERSISTENT, 0, 2000L);
    }

    /**
     * The body is an int giving the number of valid bytes, then those bytes.
     */
    public void writeBytesMessage(byte[] bytes, int length) throws JMSException {
        BytesMessage message = pubSession.createBytesMessage();
        // The length prefix goes first so the receiver can size its buffer. Only the first length
        // bytes of the array are sent, so a 4096-byte buffer with length 1000 sends 4 + 1000
        // bytes.
        message.writeInt(length);
        message.writeBytes(bytes, 0, length);
        message.setStringProperty("ImageFile", "ByteData");
        message.setJMSType("BytesMessage");
        publisher.publish(message, DeliveryMode.NON_PERSISTENT, 0, 2000L);
    }
}
