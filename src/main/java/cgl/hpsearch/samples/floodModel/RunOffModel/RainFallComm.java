/*
 * Receives terrain files and rainfall samples over JMS and drives the service's runoff model with
 * them, one sample at a time. A terrain file arrives as a name notice, any number of byte chunks,
 * and an end notice; the bytes collect in memory and go to disk at the end. Once all files are in,
 * it announces GotTerrainData on the visualization topic and asks for the first rainfall sample.
 * Each sample is added to the running total, the model is rerun on that total, and the next sample
 * is requested, so the sender's pace follows the model's.
 */
package cgl.hpsearch.samples.floodModel.RunOffModel;

import cgl.hpsearch.samples.floodModel.ComputeService;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;

/**
 * Receives the terrain files from the map topic and the rainfall samples from the rainfall topic,
 * and runs the service's runoff model on each sample.
 */
public class RainFallComm implements MessageListener {
    static Logger log = Logger.getLogger("RainFallComm");
    private ComputeService service;
    /**
     * All publishing goes through pubSession, and both subscribers belong to subSession; onMessage
     * publishes while handling a delivery from subSession.
     */
    private TopicSession pubSession, subSession;
    private TopicPublisher rainfallPublisher, visualPublisher;
    /**
     * The terrain file being received: set by the TerrainFileName notice and written out by
     * TerrainFileEnd.
     */
    private String fileName;
    private ByteArrayOutputStream fileData;

    public RainFallComm(ComputeService service) {
        this.service = service;
    }

    public void initializeSession(TopicConnection connection, String userName, String mapTopic,
                                  String rainfallTopic, String visualizationTopic) throws JMSException {
        pubSession = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        subSession = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        // One Topic object serves both the publisher and the subscriber, so requests and samples
        // share a topic.
        Topic rainfall = pubSession.createTopic(rainfallTopic);
        rainfallPublisher = pubSession.createPublisher(rainfall);
        visualPublisher = pubSession.createPublisher(pubSession.createTopic(visualizationTopic));
        TopicSubscriber mapSubscriber = subSession.createSubscriber(subSession.createTopic(mapTopic));
        mapSubscriber.setMessageListener(this);
        // This also brings back this class's own SendNextRainfall texts; onMessage skips them.
        TopicSubscriber rainfallSubscriber = subSession.createSubscriber(rainfall);
        rainfallSubscriber.setMessageListener(this);
    }

    public void onMessage(Message message) {
        try {
            // The first matching property decides the branch, in this order; a message with none
            // of the three names does nothing.
            if (message.propertyExists("RainfallData")) {
                BytesMessage bytes = (BytesMessage) message;
                // The body must be read in the sender's order, an int then a float; the time is
                // only logged.
                int time = bytes.readInt();
                float rainfall = bytes.readFloat();
                log.info("Rainfall <" + time + ", " + rainfall + ">");
                // The total accumulates, so samples of 5 and 3 mm make the second run use 8 mm.
                service.runoffComputation.addRainfall(rainfall);
                service.runoffModel();
                // Sent only after the model has run, so the next sample can't arrive mid-run.
                writeTextMessage(rainfallPublisher, "RainfallComm", "SendNextRainfall", "SendNextRainfall");
            } else if (message.propertyExists("TerrainFile")) {
                BytesMessage bytes = (BytesMessage) message;
                // A chunk's body is its length as an int, then that many bytes; chunks append in
                // arrival order.
                byte[] chunk = new byte[bytes.readInt()];
                bytes.readBytes(chunk);
                fileData.write(chunk);
            } else if (message.propertyExists("FileStatus")) {
                String status = message.getStringProperty("FileStatus");
                if (status.equals("TerrainFileName")) {
                    // The first character of the notice's text is dropped; the rest is the path,
                    // relative to the working directory unless absolute.
                    fileName = ((TextMessage) message).getText().substring(1);
                    // A fresh buffer per file, so bytes from the previous file are not carried
                    // over.
                    fileData = new ByteArrayOutputStream();
                } else if (status.equals("TerrainFileEnd")) {
                    // Written only once whole: the sender may be reading the same file in the
                    // same folder, and opening it for writing earlier would cut it short.
                    FileOutputStream out = new FileOutputStream(fileName);
                    fileData.writeTo(out);
                    out.close();
                    log.info("Got terrain file " + fileName);
                } else if (status.equals("AllTerrainFilesSendingEnd")) {
                    // The visualization notice goes out before the first rainfall request.
                    writeTextMessage(visualPublisher, "RainfallComm", "GotTerrainData", "GotTerrainData");
                    writeTextMessage(rainfallPublisher, "RainfallComm", "SendNextRainfall", "SendNextRainfall");
                }
            }
        } catch (Exception e) {
            // Any failure here is logged and the message dropped; in the rainfall branch that
            // means no next sample is requested.
            log.error("", e);
        }
    }

    private void writeTextMessage(TopicPublisher publisher, String name, String value, String text) throws JMSException {
        TextMessage message = pubSession.createTextMessage();
        message.setText(text);
        // The property keeps VisualizationClient, which reads the first property of every
        // message on the rainfall topic, from failing on this request.
        message.setStringProperty(name, value);
        message.setJMSType("TextMessage");
        // Non-persistent, priority 0, and a 2000 ms time-to-live, so a message not delivered
        // within two seconds expires.
        publisher.publish(message, DeliveryMode.NON_PERSISTENT, 0, 2000L);
    }
}
