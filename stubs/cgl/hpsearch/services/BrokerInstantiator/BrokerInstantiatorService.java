// Stand-in for the broker-instantiation service, which commands other machines to start
// message brokers and link them; that service is not rebuilt. This one starts nothing: it
// keeps the brokers it "created" and their links in memory and answers NaradaBroker's SOAP
// requests as the service does, each reply going to the request's wsa:From address.
package cgl.hpsearch.services.BrokerInstantiator;

import cgl.hpsearch.common.SOAPProcessor.HTTPListener;
import cgl.hpsearch.common.SOAPProcessor.HTTPPayload;
import cgl.hpsearch.common.SOAPProcessor.SOAPRequestHandler;
import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.schema.services.BrokerInstantiator.BrokerIDDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.ConnectToResponseDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.CreateBrokerResponseDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.DeleteLinkDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.GetBrokersResponseDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.GetLinksResponseDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.KillBrokerResponseDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.RequestNodeAddressDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.RequestNodeAddressResponseDocument;
import cgl.hpsearch.wsi.schemas.soap11.EnvelopeDocument;
import cgl.hpsearch.wsi.schemas.soap12.FaultDocument;
import cgl.hpsearch.wsi.soap11.SOAPEnvelopeConvertor;
import cgl.hpsearch.wsi.soap11.SOAPFactory;
import cgl.hpsearch.wsi.utils.SOAPMessageSender;
import cgl.hpsearch.wsi.wsheaders.MessageHeaderFactory;
import cgl.hpsearch.wsi.wsheaders.MessageHeaders;

import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class BrokerInstantiatorService implements SOAPRequestHandler, BrokerInstantiatorServiceConstants {
    static Logger log = Logger.getLogger("BrokerInstantiatorService");

    HTTPListener listener;
    /** Broker ID -> Vector of its link IDs. */
    Hashtable brokers = new Hashtable();

    public BrokerInstantiatorService(int port) {
        listener = new HTTPListener(port);
        listener.addHandler(this);
    }

    public HTTPListener getListener() {
        return listener;
    }

    public String getMetadata() {
        return "Broker Instantiation Service (stand-in)";
    }

    public String[] getSupportedActions() {
        return new String[]{ACTION_CREATE_BROKER, ACTION_CONNECT_TO, ACTION_GET_NODE_ADDRESS, ACTION_GET_LINKS,
                ACTION_DELETE_LINK, ACTION_DELETE_BROKER, ACTION_GET_BROKERS};
    }

    /**
     * Serialized, so the broker table changes one request at a time.
     */
    public synchronized void process(HTTPPayload msg) {
        MessageHeaders h;
        XmlCursor body;
        try {
            SOAPFactory sf = SOAPFactory.newInstance(EnvelopeDocument.Factory.parse(msg.getMessage()));
            h = new MessageHeaderFactory().parse(sf.getHeader());
            body = sf.getBody().newCursor();
            body.toFirstChild();
        } catch (Exception e) {
            log.error("Cannot read request", e);
            return;
        }
        String action = h.xGetAction();
        log.info("Request " + action);

        String brokerID = null;
        Vector links = null;
        XmlObject bid = (XmlObject) h.nonWSA.get("BrokerID{http://www.hpsearch.org/schemas/2005/02/BrokerService}");
        if (bid != null) {
            XmlCursor c = bid.newCursor();
            brokerID = c.getTextValue();
            c.dispose();
            links = (Vector) brokers.get(brokerID);
            if (links == null) {
                if (action.equals(ACTION_DELETE_LINK)) {
                    // The client does not wait for a reply to DeleteLink.
                    log.error("No broker with ID " + brokerID);
                } else {
                    reply(h, fault("No broker with ID " + brokerID));
                }
                return;
            }
        }

        try {
            XmlObject response = null;
            if (action.equals(ACTION_CREATE_BROKER)) {
                brokerID = UIDGenerator.getUID();
                brokers.put(brokerID, new Vector());
                CreateBrokerResponseDocument d = CreateBrokerResponseDocument.Factory.newInstance();
                d.addNewCreateBrokerResponse().setBrokerID(brokerID);
                response = d;
            } else if (action.equals(ACTION_CONNECT_TO)) {
                String link = UIDGenerator.getUID();
                links.add(link);
                ConnectToResponseDocument d = ConnectToResponseDocument.Factory.newInstance();
                d.addNewConnectToResponse().setLinkID(link);
                response = d;
            } else if (action.equals(ACTION_GET_NODE_ADDRESS)) {
                // Succeeds when the broker holds the link the address is asked over.
                String link = RequestNodeAddressDocument.Factory.parse(body.xmlText()).getRequestNodeAddress().getLinkID();
                RequestNodeAddressResponseDocument d = RequestNodeAddressResponseDocument.Factory.newInstance();
                d.addNewRequestNodeAddressResponse().setNodeAddressRequestResult(links.contains(link));
                response = d;
            } else if (action.equals(ACTION_GET_LINKS)) {
                GetLinksResponseDocument d = GetLinksResponseDocument.Factory.newInstance();
                d.addNewGetLinksResponse().setLinkIDArray((String[]) links.toArray(new String[0]));
                response = d;
            } else if (action.equals(ACTION_DELETE_LINK)) {
                links.remove(DeleteLinkDocument.Factory.parse(body.xmlText()).getDeleteLink().getLinkID());
            } else if (action.equals(ACTION_DELETE_BROKER)) {
                brokers.remove(brokerID);
                KillBrokerResponseDocument d = KillBrokerResponseDocument.Factory.newInstance();
                d.addNewKillBrokerResponse().setBrokerKilled(true);
                response = d;
            } else if (action.equals(ACTION_GET_BROKERS)) {
                GetBrokersResponseDocument d = GetBrokersResponseDocument.Factory.newInstance();
                d.addNewGetBrokersResponse().setBrokerIDArray((String[]) brokers.keySet().toArray(new String[0]));
                response = d;
            }
            if (response != null) {
                reply(h, response);
            }
        } catch (Exception e) {
            log.error("", e);
            reply(h, fault(e.toString()));
        }
    }

    static FaultDocument fault(String reason) {
        FaultDocument fd = FaultDocument.Factory.newInstance();
        FaultDocument.Fault f = fd.addNewFault();
        f.addNewCode().setValue(new QName("http://www.w3.org/2003/05/soap-envelope", "Sender"));
        f.addNewReason().addText(reason);
        return fd;
    }

    /**
     * Sends body to the request's From address, related to the request's MessageID.
     */
    void reply(MessageHeaders request, XmlObject body) {
        MessageHeaders h = new MessageHeaders();
        h.xSetMessageID(UIDGenerator.getUUID());
        h.xSetFrom(listener.getEndpointAddress());
        h.xSetTo(request.xGetFrom());
        h.xSetAction(ACTION_RESPONSE);
        h.xSetRelatesTo(request.xGetMessageID());
        MessageHeaderFactory fac = new MessageHeaderFactory();
        fac.set(h);
        SOAPFactory sf = SOAPFactory.newInstance();
        sf.appendToHeader(fac.marshall());
        sf.appendToBody(body);
        SOAPMessageSender.sendMessage(SOAPEnvelopeConvertor.createSOAPMessage(sf.getEnvelopeDocument()), h.xGetTo());
    }

    /** Argument: the port to listen on. */
    public static void main(String[] args) {
        BrokerInstantiatorService s = new BrokerInstantiatorService(Integer.parseInt(args[0]));
        log.info("Broker service at " + s.getListener().getEndpointAddress() + "BrokerService");
        s.getListener().run();
    }
}
