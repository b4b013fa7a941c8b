/*
 * Publishes two terrain grid files to one topic over Narada JMS, then reports the service
 * finished. Each file is sent as marker text messages around length-prefixed byte chunks.
 * initService reads the topic name from MAPSERVERTOPIC and creates the connection, sessions and
 * publisher, and startService starts the connection and runs process at once. The write methods
 * rely on pubSession and publisher, so they work only after a successful initService.
 */
package cgl.hpsearch.samples.floodModel;

import cgl.hpsearch.wsproxy.WrapperProxyWebService;
import cgl.narada.jms.NBJmsInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;

public class MapService extends WrapperProxyWebService{
    static Logger log = Logger.getLogger("MapService");
    private TopicSession pubSession,subSession;
    private TopicPublisher publisher;
    private TopicSubscriber subscriber;
    private TopicConnection connection;
    private String bridgeId,topicString;

    public  void process() throws Exception {
        try {
          String fileName[] = {"t2_cn.asc","t2_fd.asc"};
          for (int j = 0; j < fileName.length; j++) {
            File inputFile = new File(fileName[j]);
            try (FileInputStream fis = new FileInputStream(inputFile)) {
              // The file name travels as the message text with an X in front, under the
              // TerrainFileName marker.
              writeTextMessage("FileStatus","TerrainFileName", "X"+fileName[j]);
              System.out.println("++++ MapService Sending: "+fileName[j]);
              int size = 2048;
              byte[] tempByte = new byte[size];
              int length = 0;

              // read returns -1 only at end of stream, so the loop ends there and the
              // TerrainFileEnd check below always holds. For example, a 4096-byte file yields two
              // full 2048-byte chunks.
              while ((length = fis.read(tempByte)) > -1) {
                writeBytesMessage(tempByte, length);
              }

              if (length < 0) {
                writeTextMessage("FileStatus", "TerrainFileEnd", " ");
              }
            }
          }
          // This is reached only if both files opened and were sent. An exception on either file
          // skips the remaining work and this final marker, but serviceFinished below still runs.
          writeTextMessage("FileStatus", "AllTerrainFilesSendingEnd", " ");
        }
        catch (Exception e) {
          log.error("", e);
        }
        this.serviceFinished();
    }
    public void startService()throws Exception{
        this.setStatus(SERVICE_RUNNING);
        connection.start();
        // process runs synchronously here, so startService returns only after every file has been
        // sent or the sending has failed.
        process();
    }
    public void stopService()throws Exception{
        connection.stop();
        this.setStatus(SERVICE_STOPPED);
    }
    public void resumeService()throws Exception{
        connection.start();
        this.setStatus(SERVICE_RUNNING);
    }
    public void suspendService()throws Exception{
        connection.stop();
        this.setStatus(SERVICE_SUSPENDED);
    }
    public void initService(InputStream[] in,OutputStream[] out ){
        topicString = this.getProperty("MAPSERVERTOPIC");
        this.initJMSConnection();
    }
     public String[] serviceExceptions(){
        return new String[]{
        };
    }
    /**
     * Initializes the Narada JMS connection
     */
    private void initJMSConnection() {
        try {
            Properties props = new Properties();
            props.put("hostname", InetAddress.getLocalHost().getHostName());
            props.put("portnum","3045");
            NBJmsInitializer ini =
                new NBJmsInitializer(
                    props,
                    "niotcp",
                    9);
            // The lookup uses the local host name, port 3045 and the niotcp transport given just
            // above.
            TopicConnectionFactory conFactory = ini.lookup();
            connection =
                conFactory.createTopicConnection("guest", "password");

            //
            // pubSession is where we publish to
            //
            pubSession =connection.createTopicSession(false,
                TopicSession.AUTO_ACKNOWLEDGE);

            //
            // subSession holds the subscriber
            //
            subSession =
                connection.createTopicSession(
                    false,
                    TopicSession.AUTO_ACKNOWLEDGE);

            //
            // Hook up publisher and subscriber
            //

            Topic streamTopic = pubSession.createTopic(this.topicString);
            log.info("Publishing to topic {"+this.topicString+"}");
            publisher = pubSession.createPublisher(streamTopic);
            subscriber = subSession.createSubscriber(streamTopic);
            // READY is set only after the sessions, publisher and subscriber all exist. Otherwise
            // the catch records INIT_FAILURE, and the write methods would then find pubSession or
            // publisher unset.
            this.setStatus(SERVICE_READY);
        }
        catch (Exception e) {
            log.error("Error: "+this.topicString, e);
            this.setStatus(INIT_FAILURE);
        }
    }


     /**
      * The marker goes into a string property called name with the given value, and the payload
      * goes into the body. It is published non-persistent at priority 0 with a 2000 ms time to
      * live, so a message not delivered in that time may expire.
      */
     public  void writeTextMessage(String name,String value,String text)throws JMSException {
       TextMessage message = pubSession.createTextMessage();
       message.setText(text);
       message.setStringProperty(name,value);
       publisher.publish(message,DeliveryMode.NON_PERSISTENT,0,2000L);
     }
    public  void writeBytesMessage(byte[] bMsg, int length)throws JMSException {
      BytesMessage bMessage = pubSession.createBytesMessage();
      // The length prefix comes first so a receiver knows how many of the following bytes belong
      // to this chunk. On the last read, the buffer can hold leftover bytes beyond length.
      bMessage.writeInt(length);
      bMessage.writeBytes(bMsg, 0, length);
      bMessage.setStringProperty("TerrainFile","ByteData");
      publisher.publish(bMessage,DeliveryMode.NON_PERSISTENT,0,2000L);
    }
}
