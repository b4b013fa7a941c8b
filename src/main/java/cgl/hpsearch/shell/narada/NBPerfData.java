/*
 * Keeps a live picture of network performance reported over a message broker. The constructor
 * connects to the broker at the given host and port and subscribes to the performance topic. Each
 * delivered event is parsed into a PerformanceData record and merged into one in-memory XML tree
 * of nodes, each holding links with their latest measurements. getNodes, getLinks and query read
 * that tree with XPath, and printTree writes it out. Every method that touches the tree is
 * synchronized on this object, so broker callbacks and readers never interleave.
 */
package cgl.hpsearch.shell.narada;

import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.objects.PerformanceData;
import cgl.narada.event.NBEvent;
import cgl.narada.matching.Profile;
import cgl.narada.service.ServiceException;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventConsumer;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.NBEventListener;
import cgl.narada.service.client.SessionService;
import cgl.narada.service.qos.ProducerConstraints;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * This class will receive performance data on the NB media via
 * a specified hostname and port.
 */
public class NBPerfData implements NBEventListener {
    static Logger log = Logger.getLogger("NBPerfData");
    private ClientService clientService = null;
    private EventConsumer consumer;
    private EventProducer producer;
    private ProducerConstraints producerConstraints;
    private Profile profile;

    /**
     * Root element performanceData, with node children keyed by an id attribute, each holding link
     * children keyed by id; written only by insertUpdateRecord.
     */
    private Document doc;

    public NBPerfData(String host, String port) {
        // A fresh integer id per instance identifies this client to the session service.
        int entityId = UIDGenerator.getIntId();
        Properties props = new Properties();
        props.put("hostname", host);
        props.put("portnum", port);
        log.info("Using Hostname:Port::" + host + ":" + port);

        try {
            clientService = SessionService.getClientService(entityId);
            clientService.initializeBrokerCommunications(props, "niotcp");

            // The profile is kept so stop and start can unsubscribe and resubscribe the same
            // topic.
            profile = clientService.createProfile(1, "/cgl/narada/perfdata");
            consumer = clientService.createEventConsumer(this);
            consumer.subscribeTo(profile);
        } catch (ServiceException serEx) {
            // Broker setup failures are only logged; construction goes on and the empty tree is
            // still created.
            log.error("Error: ", serEx);
        }

        this.doc = new Document(new Element("performanceData"));

    }

    /**
     * Returns false only when the unsubscribe call throws a ServiceException; the tree is left as
     * it is.
     */
    public boolean stopReceivingEvents() {
        try {
            consumer.unSubscribe(profile);
        } catch (ServiceException e) {
            return false;
        }
        return true;
    }

    /**
     * Creates a new consumer on each call, replaces the consumer field with it and subscribes it
     * to the stored profile; returns false on a ServiceException.
     */
    public boolean startReceivingEvents() {
        try {
            consumer = clientService.createEventConsumer(this);
            consumer.subscribeTo(profile);
        } catch (ServiceException e) {
            return false;
        }
        return true;
    }

    public void onEvent(NBEvent nbEvent) {
        // Payload bytes are decoded with the platform default charset before parsing.
        String data = new String(nbEvent.getContentPayload());

        insertUpdateRecord(data);
    }

    /**
     * Returns the id of every node element in document order, or an empty array if the XPath
     * fails.
     */
    public synchronized String[] getNodes() {
        String xpathCmd = "/performanceData/node/attribute::id";
        XPath xpath = null;
        try {
            xpath = XPath.newInstance(xpathCmd);
            List nodes = xpath.selectNodes(doc);
            String[] result = new String[nodes.size()];
            Iterator i = nodes.listIterator();
            int j = 0;
            while (i.hasNext()) {
                result[j++] = ((Attribute) i.next()).getValue();
            }
            return result;
        }
        catch (Exception e) {
            log.error("Error retrieving nodes: ", e);
            return new String[]{};
        }
    }

    public synchronized String[] getLinks(String nodeId) {
        // The node id is bound as an XPath variable rather than spliced into the expression, so
        // any characters in it are matched literally.
        String xpathCmd = "/performanceData/node[@id=$nodeId]/link/attribute::id";
        XPath xpath = null;
        try {
            xpath = XPath.newInstance(xpathCmd);
            xpath.setVariable("nodeId", nodeId);
            List nodes = xpath.selectNodes(doc);
            String[] result = new String[nodes.size()];
            Iterator i = nodes.listIterator();
            int j = 0;
            while (i.hasNext()) {
                result[j++] = ((Attribute) i.next()).getValue();
            }
            return result;
        }
        catch (Exception e) {
            log.error("Error retrieving links: ", e);
            return new String[]{};
        }
    }

    /**
     * Runs any XPath over the tree. Attributes yield their value, strings pass through and
     * elements yield their own text. Any other result type is logged and skipped. Because the
     * array is sized to the full result list, each skipped result leaves a null at the end; for
     * example, three results with one unsupported give an array of length three ending in null.
     */
    public synchronized String[] query(String xpathQuery) {
        XPath xpath = null;
        try {
            xpath = XPath.newInstance(xpathQuery);
            List nodes = xpath.selectNodes(doc);
            String[] result = new String[nodes.size()];
            Iterator i = nodes.listIterator();
            int j = 0;
            log.info("Query returned " + nodes.size() + "nodes");
            while (i.hasNext()) {
                Object o = i.next();
                if (o instanceof org.jdom.Attribute) {
                    result[j++] = ((Attribute) o).getValue();
                } else if (o instanceof String)
                    result[j++] = (String) o;
                else if (o instanceof org.jdom.Element) {
                    result[j++] = ((Element) o).getText();
                } else
                    log.error("Unsupported query result {" + o.getClass().getName() + "}");

            }
            return result;
        }
        catch (Exception e) {
            log.error("Error retrieving data: ", e);
            return new String[]{};
        }
    }


    /**
     * Parses a performance record and adds it to the tree, updating the
     * matching link if one already exists.
     */
    public synchronized void insertUpdateRecord(String data) {
        // Merges one record. It finds or creates the node for the record's node ID. If exactly one
        // link with the record's link ID exists there, that link is updated in place; for any
        // other count, including zero, a new link is appended under the node.
        PerformanceData obj = null;
        try {
            obj = PerformanceData.getFromString(data);
            String xpathCmd = "/performanceData/node[@id=$nodeId]";
            XPath xpath = XPath.newInstance(xpathCmd);
            xpath.setVariable("nodeId", obj.getNode_ID());
            List nodes = xpath.selectNodes(doc);
            System.out.println("Query{" + xpathCmd + "} selected " + nodes.size() + " nodes");
            org.jdom.Element node;
            if (nodes.size() == 0) {
                // Need to add a new Node
                node = new org.jdom.Element("node");
                node.setAttribute("id", obj.getNode_ID());
                doc.getRootElement().addContent(node);
                log.info("Creating new node{" + obj.getNode_ID() + "}");
            } else {
                // When several nodes share the same id, the first in document order is used.
                node = (org.jdom.Element) nodes.remove(0);
            }
            // The link query starts from the root again. A node appended just above is already in
            // the document, so it is found with no links and the insert branch runs.
            xpathCmd = "/performanceData/node[@id=$nodeId]" + "/link[@id=$linkId]";
            xpath = XPath.newInstance(xpathCmd);
            xpath.setVariable("nodeId", obj.getNode_ID());
            xpath.setVariable("linkId", obj.getLink_ID());
            List list = xpath.selectNodes(doc);
            System.out.println("Query{" + xpathCmd + "} selected " + list.size() + " nodes");
            if (list.size() == 1) {
                // update link
                org.jdom.Element e = (org.jdom.Element) list.remove(0);

                // Assumes the five child elements exist, which holds for every link built by the
                // insert branch below.
                e.getChild("userGroup").setText(obj.getUser_group());
                // Numbers are stored as text via Double.toString, so a latency of 12.5 becomes
                // "12.5".
                e.getChild("avgLatency").setText(Double.toString(obj.getAvg_latency()));
                e.getChild("jitter").setText(Double.toString(obj.getJitter()));
                e.getChild("lossRate").setText(Double.toString(obj.getLossrate()));
                e.getChild("stdDev").setText(Double.toString(obj.getStd_dev()));
                log.info("Updated <link>");
            } else {
                //insert link
                org.jdom.Element link = new org.jdom.Element("link");
                link.setAttribute("id", obj.getLink_ID());
                org.jdom.Element userGroup = new org.jdom.Element("userGroup");
                userGroup.setText(obj.getUser_group());
                org.jdom.Element avgLatency = new org.jdom.Element("avgLatency");
                avgLatency.setText(Double.toString(obj.getAvg_latency()));
                org.jdom.Element jitter = new org.jdom.Element("jitter");
                jitter.setText(Double.toString(obj.getJitter()));
                org.jdom.Element lossRate = new org.jdom.Element("lossRate");
                lossRate.setText(Double.toString(obj.getLossrate()));
                org.jdom.Element stdDev = new org.jdom.Element("stdDev");
                stdDev.setText(Double.toString(obj.getStd_dev()));
                link.addContent(userGroup);
                link.addContent(avgLatency);

                link.addContent(jitter);
                link.addContent(lossRate);
                link.addContent(stdDev);
                // The new link goes under the node found or created earlier, after any links it
                // already has.
                node.addContent(link);
                log.info("Creating new link{" + obj.getLink_ID() + "}");
            }
        }
        catch (Exception e1) {
            // Any failure, including an unparsable payload, is printed and the record dropped; a
            // node added before the failure stays in the tree.
            e1.printStackTrace();
        }
    }

    /**
     * Writes the tree to standard output with trimmed text, two-space indents and newlines,
     * holding the lock so no update lands mid-print.
     */
    public synchronized void printTree() {
        XMLOutputter outp = new XMLOutputter();
        outp.setTextTrim(true);
        outp.setIndent("  ");
        outp.setNewlines(true);
        try {
            outp.output(doc, System.out);
        } catch (IOException e) {
            log.error("Error pretty printing XMLTree", e);
        }
    }

}
