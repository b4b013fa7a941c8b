/*
 * Produces a synthetic rainfall series on demand and publishes each reading over Narada JMS.
 * initJMSConnection creates publishers for the rainfall and visualization topics and subscribes
 * this object to the rainfall topic. A SendNextRainfall text arriving there drives onMessage into
 * generateRainfall, which advances a simulated clock and rainfall level and sends them through
 * writeMessage. The clock and level are static, so all instances in one JVM share and advance a
 * single series. The lifecycle methods start and stop the one connection that both sessions belong
 * to.
 */
package cgl.hpsearch.samples.floodModel;

import cgl.hpsearch.wsproxy.WrapperProxyWebService;
import cgl.narada.jms.NBJmsInitializer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;

public class RainfallPublisher extends WrapperProxyWebService implements MessageListener {
    static Logger log = Logger.getLogger("RainFalPublisher");
    private TopicSession pubSession,subSession;
    private TopicPublisher publisher,visualPublisher;
    private TopicSubscriber subscriber;
    private TopicConnection connection;
    private String rainFallTopic,visualTopic;
    private String topicString;
    public RainfallPublisher() {

    }
    public void process() throws Exception{

    }
     public void initService(InputStream[] in,OutputStream[] out ){
        this.initJMSConnection();
     }
     public String [] serviceExceptions(){
        return new String[0];
     }
     public void startService()throws Exception{
        connection.start();
        this.setStatus(SERVICE_RUNNING);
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
     /**
     * Initializes the Narada JMS connection
     */
    private void initJMSConnection() {
        try
        {
            Properties props = new Properties();
            props.put("hostname", InetAddress.getLocalHost().getHostName());
            props.put("portnum","3045");
            NBJmsInitializer ini =new NBJmsInitializer(props,"niotcp",777);
            TopicConnectionFactory conFactory = ini.lookup();
            connection =conFactory.createTopicConnection("guest", "password");

            //
            // pubSession is where we publish to
            //
            pubSession =connection.createTopicSession(false,TopicSession.AUTO_ACKNOWLEDGE);
            subSession =connection.createTopicSession(false,TopicSession.AUTO_ACKNOWLEDGE);
            //
            // Hook up publishers and subscriber
            //
            Topic rainfallTopic = pubSession.createTopic(this.getProperty("RAINFALLTOPIC"));
            Topic visual = pubSession.createTopic(this.getProperty("VISUALIZATIONTOPIC"));
            publisher = pubSession.createPublisher(rainfallTopic);
            visualPublisher = pubSession.createPublisher(visual);
            // The subscriber listens on the same topic the first publisher writes to. As a result,
            // onMessage can receive this service's own readings as well as control text.
            subscriber = subSession.createSubscriber(rainfallTopic);
            subscriber.setMessageListener(this);
            this.setStatus(SERVICE_READY);
        }
        catch (Exception e) {
            log.error("Error: "+this.topicString, e);
            this.setStatus(INIT_FAILURE);
        }
    }
    /**
     * The body holds the time as an int followed by the rainfall as a float, so readers must read
     * them in that order. The same message object is published to both topics.
     */
    public void  writeMessage(int time,float rainfall) throws JMSException{
       BytesMessage byteMessage = pubSession.createBytesMessage();
       byteMessage.writeInt(time);
       byteMessage.writeFloat(rainfall);
       byteMessage.setStringProperty("RainfallData","ByteData");                                               
       publisher.publish(byteMessage, DeliveryMode.NON_PERSISTENT, 0, 2000L);
	   visualPublisher.publish(byteMessage, DeliveryMode.NON_PERSISTENT, 0, 2000L);
    }
    public void onMessage(Message message){
        try{
            // The branch depends on the JMS type string, not on the message's Java class. A
            // JMSException is printed and that message is dropped.
            String msgType = message.getJMSType();
            if(msgType.equals("TextMessage")){
                TextMessage textMessage = (TextMessage)message;
                String text = textMessage.getText();
                if(text.equals("SendNextRainfall")){
                    this.generateRainfall();
                }
            }
        }catch(JMSException jmse){
            jmse.printStackTrace();
        }
    }
    /**
     * The clock starts at 12:00, and each generateRainfall call adds interval minutes to it.
     */
    private static int timeStamp = 1230, hour=12,min=0,interval=30;
    private static float rainfall=0;
    public  void generateRainfall() {
        int time=0;
        float data[]=new float[2];
        // Starting from 12:00, the first call gives min 30 and time 1230. The next call gives min
        // 60, which rolls over to 13:00 and time 1300. Reaching hour 24 wraps back to 12, so times
        // run 1230, 1300 … 2330, 1200.
        min += interval;
        if(min >= 60){
            min -= 60;
            hour++;
            if(hour >= 24){
                hour = 12;
            }
        }
        time = hour*100+min;
        // Rainfall climbs by 2 per call: 2, 4 … 20. The call after 20 would give 22, which resets
        // to 2, so values stay between 2 and 20.
        rainfall = rainfall + 2;
        if(rainfall > 20){
            rainfall=2;
        }
        System.out.println("------- Sending RAINFALL data : <"+time+", "+rainfall+">");
        try {
            // The clock and level have already advanced, so a reading whose publish fails is only
            // logged and is never resent.
            this.writeMessage(time,rainfall);
        } catch (Exception e) {
            log.error ("",e);
        }
    }

}
