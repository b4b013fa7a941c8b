/*
 * Runs the factory service that keeps one bridge per WSDL and answers client requests on shared
 * topics. processEvent reads request packets from the request topic and passes them to process,
 * which acts on the command and publishes the reply on the response topic. Each reply reuses the
 * incoming packet, so the client ID is carried back unchanged. Bridges are kept in bridgeTable
 * keyed by WSDL, and removeMe drops them again when a bridge shuts down.
 */
package cgl.hpsearch.nb4ws;

import cgl.hpsearch.common.Sys;
import cgl.hpsearch.nb4ws.connector.ConnectorListener;
import cgl.hpsearch.nb4ws.connector.NBConnector;
import cgl.narada.event.NBEvent;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.doomdark.uuid.UUIDGenerator;

public class NB4WSFactory implements ConnectorListener, NB4WSFactoryCommands
{
    static Logger log = Logger.getLogger("NB4WSFactory");
    /**
     * WSDL->Bridge
     */
    private Hashtable bridgeTable = new Hashtable();
    /**
     * I/O Conector manager
     */
    private NBConnector reader;
    private NBConnector writer;
    private String myId;
    private UUIDGenerator uuidGen;

    /**
     * Record for one bridge: its WSDL, its generated ID, the two topics clients use to reach it,
     * and the running bridge.
     */
    class BridgeInfo
    {
        String wsdl;
        String id;
        String commandTopic;
        String resultTopic;
        WSNBBridge bridge;
    }

    public NB4WSFactory()
    {
        reader = new NBConnector(Defaults.IN, this);
        writer = new NBConnector(Defaults.OUT, null);
        uuidGen = UUIDGenerator.getInstance();

        myId = uuidGen.generateRandomBasedUUID().toString();
    }

    /**
     * Called by a bridge on EXIT. Since the table is keyed by WSDL, every entry is scanned for the
     * matching bridge ID, and the last match found is removed.
     */
    public void removeMe(String id)
    {
        // the table is keyed by WSDL, so look up the entry holding this bridge id
        Object found = null;
        Enumeration keys = bridgeTable.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            BridgeInfo info = (BridgeInfo) bridgeTable.get(key);
            if (info != null && id.equals(info.id))
            {
                found = key;
            }
        }
        if (found != null)
        {
            bridgeTable.remove(found);
        }
        // Logged whether or not an entry matched.
        log.info("Removed Bridge: " + id);
    }

    public void process(String command)
    {
        NB4WSPacket packet = NB4WSPacket.getFromString(command);
        // A string that does not parse to a packet is ignored and gets no reply.
        if (packet != null)
        {
            if (packet.getCommand().equals(CREATE_BRIDGE))
            {
                // a WSDL that already has a bridge is answered with that bridge's topics
                BridgeInfo bridgeInfo = (BridgeInfo) bridgeTable.get(packet.getMessage());
                if (bridgeInfo == null)
                {
                    bridgeInfo = new BridgeInfo();

                    bridgeInfo.id = uuidGen.generateRandomBasedUUID().toString();
                    // Each new bridge gets a command topic and a result topic under the STREAM
                    // prefix, each with its own fresh UUID, so no two bridges share a topic.
                    bridgeInfo.commandTopic =
                        "/CGL/HPSEARCH/NB4WS/STREAM/" + uuidGen.generateRandomBasedUUID().toString();
                    bridgeInfo.resultTopic =
                        "/CGL/HPSEARCH/NB4WS/STREAM/" + uuidGen.generateRandomBasedUUID().toString();
                    bridgeInfo.wsdl = packet.getMessage();
                    bridgeInfo.bridge = new WSNBBridge(this, bridgeInfo.id, bridgeInfo.commandTopic, bridgeInfo.resultTopic);

                    log.info("Created Bridge: " + bridgeInfo.id);
                    // Stored under the WSDL, so a repeated CREATE_BRIDGE for the same WSDL returns
                    // this bridge's topics instead of starting another one.
                    bridgeTable.put(bridgeInfo.wsdl, bridgeInfo);
                }

                // The same CMD#...,RES#... format that the client parses by splitting at the first
                // comma.
                String ret = "CMD#" + bridgeInfo.commandTopic + ",RES#" + bridgeInfo.resultTopic;
                packet.setCommand(CREATE_BRIDGE_RESPONSE);
                packet.setMessage(ret);
                writer.send(packet.toXML());
            }
            else if (packet.getCommand().equals(GET_BRIDGE_TOPICS))
            {
                // The message is used as a bridgeTable key, so it has to match a key sent in an
                // ENUMERATE_BRIDGES reply, and those keys are WSDLs.
                String bridgeId = packet.getMessage();
                BridgeInfo bridge = (BridgeInfo) bridgeTable.get(bridgeId);
                String ret = "CMD#" + bridge.commandTopic + ",RES#" + bridge.resultTopic;

                log.info("Bridge{" + bridgeId + "} I/O: " + ret);

                packet.setCommand(GET_BRIDGE_TOPICS_RESPONSE);
                packet.setMessage(ret);
                writer.send(packet.toXML());
            }
            else if (packet.getCommand().equals(ENUMERATE_BRIDGES))
            {
                // Each key is followed by a newline, so the client reads one entry per line; an
                // empty table gives an empty message.
                String ret = "";
                Enumeration enu = bridgeTable.keys();
                while (enu.hasMoreElements())
                {
                    ret += enu.nextElement() + "\n";
                }
                packet.setCommand(ENUMERATE_BRIDGES_RESPONSE);
                packet.setMessage(ret);
                writer.send(packet.toXML());
            }
        }
    }

    /**
     * Synchronized so that events reaching this factory are handled one at a time.
     */
    public synchronized void processEvent(NBEvent nbEvent)
    {
        try
        {
            byte[] content = nbEvent.getContentPayload();
            log.debug("Rcvd: " + content.length + " bytes");

            String msg = new String(content, 0, content.length);
            process(msg);
        }
        catch (Exception e)
        {
            log.error("Error reading bytes. ", e);
        }
    }

    public static void main(String[] args)
    {
        Sys.BootStrap();
        new NB4WSFactory();
    }

}
