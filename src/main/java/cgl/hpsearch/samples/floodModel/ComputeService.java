/*
 * Runs the runoff computation as a managed service and streams its result files over Narada JMS.
 * initService opens the connection with fixed host settings, and initJMSConnection builds the
 * rainfall and visualization helpers on that connection. The start, stop, suspend and resume
 * methods all switch the same TopicConnection on and off. startService must follow a successful
 * init, because it uses both the connection and the visualization helper that init creates.
 * runoffModel computes, announces completion on the visualization channel, then sends each result
 * file in chunks.
 */
package cgl.hpsearch.samples.floodModel;

import cgl.hpsearch.samples.floodModel.RunOffModel.Computation;
import cgl.hpsearch.samples.floodModel.RunOffModel.MapsGenerator4Visual;
import cgl.hpsearch.samples.floodModel.RunOffModel.RainFallComm;
import cgl.hpsearch.wsproxy.WrapperProxyWebService;
import cgl.narada.jms.NBJmsInitializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import org.apache.log4j.Logger;

public class ComputeService extends WrapperProxyWebService {
    static Logger log = Logger.getLogger("ComputeService");
    public RainFallComm rainfallComm;
    public MapsGenerator4Visual runoffMaps4VisualComm;
    public Computation runoffComputation;
    private TopicConnection connection;
    public ComputeService() {

    }
    public void process()throws Exception{
    }

  public void initService(InputStream[] in,OutputStream[] out ){
      try {
          Properties props = new Properties();
          // The local host name and port 3045 form the bridge properties handed to
          // initJMSConnection. A failure here, such as an unresolvable host, is only printed, so
          // initJMSConnection never runs and no status is set.
          props.put("hostname", InetAddress.getLocalHost().getHostName());
          props.put("portnum","3045");
          initJMSConnection(props,"niotcp",2004,"abcdefg");
      } catch (Exception e) {
          System.out.println("Error: "+e);
      }
  }
   public String[] serviceExceptions()
   {
       return  new String[]{
       };
   }
  /**
     * Initializes the Narada JMS connection
     */
    public void initJMSConnection(Properties bridgeProperties, String transportType, int entityId, String userName) {
        try
        {
            NBJmsInitializer ini =
                    new NBJmsInitializer(
                            bridgeProperties,
                            transportType,
                            entityId);
            TopicConnectionFactory conFactory = ini.lookup();
            connection =
                    conFactory.createTopicConnection("guest", "password");

            System.out.println("++++ Init RainFallComm");
            rainfallComm = new RainFallComm(this);
            // Topic names come from service properties, so MAPSERVERTOPIC, RAINFALLTOPIC and
            // VISUALIZATIONTOPIC must be set before initService runs. The rainfall helper gets
            // three topics and the visualization helper gets one.
            rainfallComm.initializeSession(connection, userName, this.getProperty("MAPSERVERTOPIC"),this.getProperty("RAINFALLTOPIC"),this.getProperty("VISUALIZATIONTOPIC"));
            System.out.println("++++ Init MapsGenerator4Visual");
            runoffMaps4VisualComm = new MapsGenerator4Visual(this);
            runoffMaps4VisualComm.initializeSession(connection, userName,this.getProperty("VISUALIZATIONTOPIC"));

            System.out.println("++++ Init Computation");
            runoffComputation = new Computation("");
            // SERVICE_READY is reached only when every helper above was built without throwing.
            // Any exception lands in the catch and records INIT_FAILURE instead.
            this.setStatus(SERVICE_READY);

        } catch (Exception e)
        {
            this.setStatus(INIT_FAILURE);
        }
    }
    public void startService()throws Exception{
        // The status changes first. If start or sendMe then throws, the exception goes to the
        // caller with the status already at SERVICE_RUNNING.
        this.setStatus(SERVICE_RUNNING); 
        connection.start();
		System.out.println("$$$$$$$ CONNECTION STARTED...");
        runoffMaps4VisualComm.sendMe();
    }
    /**
     * Stop and suspend do the same JMS work, pausing delivery on the shared connection, and differ
     * only in the status they record. resumeService restarts that same connection.
     */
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

    public void runoffModel(){
        runoffComputation.compute();
        try {
            // The completion notice goes out before any file. A failure to send it is swallowed so
            // that the file transfer still runs.
            runoffMaps4VisualComm.writeTextMessage("RunoffModelMain", "DoneCompute", " ");
        } catch (Exception e) {

        }
        try {
          // Each file goes out as a FileName text holding its name, then byte chunks, then
          // FileEnd. AllFileEnd follows the last one. A missing file throws, which is logged and
          // skips the remaining files and AllFileEnd.
          String fileName[]={"fout00.out","fout30.out","fout50.out","fout70.out","fout99.out"};
          for (int j = 0; j <fileName.length ; j++) {
            File inputFile = new File(fileName[j]);
            try (FileInputStream fis = new FileInputStream(inputFile)) {
              runoffMaps4VisualComm.writeTextMessage("FileStatus","FileName", fileName[j]);
              System.out.println("Sending: "+fileName[j]);
              // With a 2048-byte buffer, a 5000-byte file goes out as three byte messages of 2048,
              // 2048 and 904 bytes. The count actually read is passed along with the buffer, so
              // stale bytes past it in the last chunk are not meant to be sent.
              int size = 2048;
              byte[] tempByte = new byte[size];
              int length = 0;

              while((length = fis.read(tempByte))>-1)
                runoffMaps4VisualComm.writeBytesMessage(tempByte, length);

              // The loop exits only when read returns -1, so this check always holds and FileEnd
              // follows every file that was fully read.
              if(length < 0)
                runoffMaps4VisualComm.writeTextMessage("FileStatus", "FileEnd", " ");
            }
          }
            runoffMaps4VisualComm.writeTextMessage("FileStatus", "AllFileEnd", " ");
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
