/*
 * A standalone console listener that subscribes to the visualization, rainfall and map topics and
 * prints what the flood model services report. main takes the three topic names from the first
 * three arguments and builds a Narada JMS connection factory for the local host. initializeSession
 * then sets this object as the listener for all three subscribers on one session before starting
 * the connection. onMessage sorts each message by its first property name and its JMS type,
 * reading image byte chunks and printing file status, terrain and compute-done notices.
 */
package cgl.hpsearch.samples.floodModel;

import cgl.narada.jms.NBJmsInitializer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class VisualizationClient implements MessageListener{
    String viztopic;
    String rainfallTopic;
    String maptopic;
    public byte[] bytesMsg;
    private String outputFile;
    private String imageName;
    public static void main(String [] args){
        VisualizationClient vc = new VisualizationClient();
        // Fewer than three arguments throws ArrayIndexOutOfBoundsException here, before any
        // connection is made.
        vc.viztopic = args[0];
        vc.rainfallTopic = args[1];
        vc.maptopic = args[2];
        try {
            Properties props = new Properties();
            props.put("hostname", InetAddress.getLocalHost().getHostName());
            props.put("portnum", "3045");
            NBJmsInitializer ini = new NBJmsInitializer(props, "niotcp", 9);
            TopicConnectionFactory conFactory = ini.lookup();

            vc.initializeSession(conFactory,"userName");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void initializeSession(TopicConnectionFactory conFactory,String username) throws Exception{
        TopicConnection connection = conFactory.createTopicConnection("guest333","password");
        // All three subscribers share one session, so the session delivers their messages to
        // onMessage one at a time rather than concurrently.
        TopicSession subSession = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
        Topic visualizationTopic = subSession.createTopic(viztopic);
        TopicSubscriber subscriber = subSession.createSubscriber(visualizationTopic);
        subscriber.setMessageListener(this);
        Topic rainfallTopic = subSession.createTopic(this.rainfallTopic);
        TopicSubscriber rainFallSubscriber = subSession.createSubscriber(rainfallTopic);
        rainFallSubscriber.setMessageListener(this);
        Topic mapTopic = subSession.createTopic(maptopic);
        TopicSubscriber mapSubscriber = subSession.createSubscriber(mapTopic);
        mapSubscriber.setMessageListener(this);
        // The connection starts only after every listener is attached, so no message is delivered
        // before all three are in place.
        connection.start();
    }
    public void onMessage(Message message){
        try{
            String propertyName,value;
            Enumeration propertyNames = message.getPropertyNames();
            // Only the first property name decides the branch. A message with no properties makes
            // nextElement throw NoSuchElementException, which the catch below prints.
            propertyName = (String)propertyNames.nextElement();
            value = message.getStringProperty(propertyName);
            if(message.getJMSType().equals ("BytesMessage")){
                if(propertyName.equals("ImageFile")){
                    BytesMessage byteMessage = (BytesMessage)message;
                    // An int byte count precedes the data in each chunk and sets how many bytes
                    // the loop below reads.
                    int length = byteMessage.readInt();
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    byte [] chunk = new byte [2048];
                    int remaining = length;
                    int read;
                    // Each read asks for at most 2048 bytes and never goes past length: for length
                    // 5000 the reads request 2048, 2048, then 904. A read returning 0 or -1 ends
                    // the loop early, leaving fewer bytes than length.
                    while(remaining > 0 && (read = byteMessage.readBytes(chunk, Math.min(chunk.length, remaining))) > 0){
                        received.write(chunk, 0, read);
                        remaining -= read;
                    }
                    byte [] buffer = received.toByteArray();
                    // receiving a map
                    System.out.println("length= "+length);
                }
            }else  if(message.getJMSType().equals("TextMessage")){
                TextMessage textMessage = (TextMessage)message;
                System.out.println("[VIZ:Txt] text="+textMessage.getText());
                // Each text message is printed first and then classified by its marker. HostName
                // markers get no further handling.
                if(propertyName.equals("HostName")){

                }else if(propertyName.equals("FileStatus")){
                    System.out.println("File Status value = "+value);
                    if(value.equals("ImageFileEnd")){
                        System.out.println("[VIZ] ImageFileEnd");
                    }else if(value.equals("ImageFileName")){
                        String text = textMessage.getText();
                        System.out.println("[VIZ] Receiving: "+text);
                    }else if(value.equals("AllImageFilesSendingEnd")){
                        System.out.println("[VIZ] AllImageFilesSendingEnd");
                    }
                }else if(propertyName.equals("RainfallComm")){
                    String text = textMessage.getText();
                    // The rainfall side signals receipt of the terrain grids by sending
                    // GotTerrainData under the RainfallComm marker.
                    if(text.equals("GotTerrainData")){
                        System.out.println("[VIZ] Terrain Data Recieved");
                    }
                }else if(propertyName.equals("RunoffModelMain")){
                    if(value.equals("DoneCompute")){
                        System.out.println("[VIZ] ComputeDone");
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
