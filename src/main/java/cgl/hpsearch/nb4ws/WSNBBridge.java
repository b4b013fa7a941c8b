/*
 * Serves one bridge. It reads packets from its own command topic and handles them in process: PING
 * is ignored, EXIT closes both connectors and removes the bridge from its factory, and INVOKE runs
 * a SOAP operation and publishes the result on the result topic.
 */
package cgl.hpsearch.nb4ws;

import cgl.hpsearch.nb4ws.WSDL.OperationInfo;
import cgl.hpsearch.nb4ws.WSDL.SOAPClientFactory;
import cgl.hpsearch.nb4ws.connector.ConnectorListener;
import cgl.hpsearch.nb4ws.connector.NBConnector;
import cgl.narada.event.NBEvent;

import org.apache.log4j.Logger;

/**
 * basic algorithm:
 *   Connect to a commandSpace,
 *   Connect to a resultSpace,
 *   Listen on the commandSpace topic.
 *   Dispatch from here all the commands !!!
 *   All requests get responded on the resultSpace.
 */
public class WSNBBridge implements ConnectorListener, NB4WSFactoryCommands
{
    static Logger log = Logger.getLogger("NBWSBridge");
    private boolean success = true;
    private boolean done = false;
    private NB4WSFactory factory;
    private String myId;

    /**
     * I/O Conector manager
     */
    private NBConnector reader;
    private NBConnector writer;

    public WSNBBridge(NB4WSFactory _fac, String id, String cmdInTopic, String resOutTopic)
    {
        factory = _fac;
        myId = id;

        reader = new NBConnector(cmdInTopic, this);
        writer = new NBConnector(resOutTopic, null);
        success = true;
    }

    /**
     * The reply reuses the incoming packet, so the client ID and other fields go back unchanged
     * with only the command and message replaced.
     */
    private void process(String cmd)
    {
        NB4WSPacket packet = NB4WSPacket.getFromString(cmd);
        cmd = packet.getCommand();

        System.out.println("---> Recieved Command: " + cmd);

        if (cmd.equals(PING))
        {
            //nothing
        }
        else if (cmd.equals(EXIT))
        {
            // Both connectors are closed before the factory entry is removed; after this a
            // CREATE_BRIDGE for the same WSDL builds a new bridge.
            reader.close();
            writer.close();
            factory.removeMe(myId);
        }
        else if (cmd.equals(INVOKE))
        {
            System.out.println("INVOKING:...");
            packet.setCommand(INVOKE_RESPONSE);
            System.out.println("OperationInfo:\n--------------" + packet.getMessage());
            // The message is the serialized operation description; whatever invokeOperation
            // returns becomes the reply message.
            OperationInfo oi = OperationInfo.getFromString(packet.getMessage());
            packet.setMessage(SOAPClientFactory.invokeOperation(oi));
            writer.send(packet.toXML());
        }

    }

    public synchronized void processEvent(NBEvent nbEvent)
    {
        try
        {
            byte[] content = nbEvent.getContentPayload();
            log.debug("Rcvd: " + content.length + " bytes");
            // Empty payloads are skipped without being parsed.
            if (content.length > 0)
            {
                String msg = new String(content, 0, content.length);
                process(msg);
            }
        }
        catch (Exception e)
        {
            log.error("Error reading bytes. ", e);
        }
    }
}
