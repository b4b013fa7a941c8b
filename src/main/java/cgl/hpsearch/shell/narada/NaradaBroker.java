/*
 * Lets scripts create, link, inspect and kill message brokers through a remote broker-instantiator
 * SOAP service. Each script function builds a request in sendMessages, addressed to the service
 * with this object's own HTTP listener as the reply address, and then blocks in takeResult. The
 * reply arrives asynchronously on the listener thread, where process parses it and puts a result
 * into the shared SynchronizedBin, releasing the waiting caller. Replies are not matched to
 * requests by id; the script functions are static synchronized, so they hold the class lock across
 * send and wait.
 */
package cgl.hpsearch.shell.narada;

import cgl.hpsearch.common.SOAPProcessor.HTTPListener;
import cgl.hpsearch.common.SOAPProcessor.HTTPPayload;
import cgl.hpsearch.common.SOAPProcessor.SOAPRequestHandler;
import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.sync.SynchronizedBin;
import cgl.hpsearch.schema.services.BrokerInstantiator.BrokerIDDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.ConnectToResponseDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.CreateBrokerResponseDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.GetBrokersResponseDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.GetLinksResponseDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.KillBrokerResponseDocument;
import cgl.hpsearch.schema.services.BrokerInstantiator.RequestNodeAddressResponseDocument;
import cgl.hpsearch.services.BrokerInstantiator.BrokerInstantiatorServiceConstants;
import cgl.hpsearch.services.BrokerInstantiator.BrokerServiceMessageCreator;
import cgl.hpsearch.wsi.schemas.soap11.EnvelopeDocument;
import cgl.hpsearch.wsi.schemas.soap12.FaultDocument;
import cgl.hpsearch.wsi.soap11.SOAPEnvelopeConvertor;
import cgl.hpsearch.wsi.soap11.SOAPFactory;
import cgl.hpsearch.wsi.soap12.SOAPFaultFactory;
import cgl.hpsearch.wsi.utils.SOAPMessageSender;
import cgl.hpsearch.wsi.wsheaders.MessageHeaderFactory;
import cgl.hpsearch.wsi.wsheaders.MessageHeaders;

import java.util.Arrays;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Serves both as the scripting object and as the handler the listener passes incoming messages to;
 * the action URIs come from the implemented constants interface.
 */
public class NaradaBroker extends ScriptableObject implements SOAPRequestHandler, BrokerInstantiatorServiceConstants {
    static Logger log = Logger.getLogger("NaradaBroker");

    /**
     * Its endpoint address goes into each request's From header, which is where the service sends
     * its reply.
     */
    HTTPListener listener;
    /**
     * Address of the broker service, used as the To header and so as the destination of every
     * send.
     */
    String brokerService;
    /**
     * Hand-off point between the listener thread, which puts replies, and the script thread, which
     * takes them.
     */
    SynchronizedBin resultBin;


    public String getMetadata() {
        return "NaradaBroker SOAP Client";
    }


    /**
     * Reports the response action as the only action this handler supports.
     */
    public String[] getSupportedActions() {
        return new String[]{ACTION_RESPONSE};
    }


    /**
     * Runs on the listener thread. An envelope that fails to parse is put into the bin as the
     * result, so the waiting script gets an error instead of blocking forever.
     */
    public synchronized void process(HTTPPayload msg) {
        String actionURI = "";
        XmlCursor obj = null;
        SOAPFactory sf = null;
        MessageHeaders headers = null;
        MessageHeaderFactory wsa = null;

        // TODO: There really should be some checking done to ensure that this Message is an Reply to a Request
        // use the RelatesTo header if it exists...else associate with the latest request.

        try {

            EnvelopeDocument envDoc = EnvelopeDocument.Factory.parse(msg.getMessage());
            sf = SOAPFactory.newInstance(envDoc);
            wsa = new MessageHeaderFactory();
            headers = wsa.parse(sf.getHeader());
            actionURI = headers.xGetAction();

            obj = sf.getBody().newCursor();
            // The cursor moves onto the first element in the body, whose local name picks the
            // reply type below.
            obj.toFirstChild();
        }
        catch (XmlException e1) {
            log.error("", e1);
            resultBin.put(e1);
            return;
        }

        String elementName = obj.getName().getLocalPart();
        Object result = null;

        try {
            // The local name of the first body child selects the reply type. Callers cast the
            // result as follows: String for broker and link IDs, Boolean for node-address and kill
            // replies, and String[] for link and broker lists. A Fault or an unknown element
            // yields an exception, which takeResult throws to the script.
            if (elementName.equals("CreateBrokerResponse")) {
                CreateBrokerResponseDocument o = CreateBrokerResponseDocument.Factory.parse(obj.xmlText());
                result = o.getCreateBrokerResponse().getBrokerID();
                log.debug("Got BrokerID: " + result);
            }
            else if (elementName.equals("ConnectToResponse")) {
                ConnectToResponseDocument o = ConnectToResponseDocument.Factory.parse(obj.xmlText());
                result = o.getConnectToResponse().getLinkID();
                log.debug("Got LinkID: " + result);
            }
            else if (elementName.equals("RequestNodeAddressResponse")) {
                RequestNodeAddressResponseDocument o = RequestNodeAddressResponseDocument.Factory.parse(obj.xmlText());
                result = new Boolean(o.getRequestNodeAddressResponse().getNodeAddressRequestResult());
                log.debug("Got Response: " + result);
            }
            else if (elementName.equals("GetLinksResponse")) {
                GetLinksResponseDocument o = GetLinksResponseDocument.Factory.parse(obj.xmlText());
                result = o.getGetLinksResponse().getLinkIDArray();
                log.debug("Got Links: " + result.toString());
            }
            else if (elementName.equals("KillBrokerResponse")) {
                KillBrokerResponseDocument o = KillBrokerResponseDocument.Factory.parse(obj.xmlText());
                result = new Boolean(o.getKillBrokerResponse().getBrokerKilled());
                log.debug("Got Response: " + result);
            }
            else if (elementName.equals("GetBrokersResponse")) {
                GetBrokersResponseDocument o = GetBrokersResponseDocument.Factory.parse(obj.xmlText());
                result = o.getGetBrokersResponse().getBrokerIDArray();
                log.debug("Got Brokers: " + result.toString());
            }
            else if (elementName.equals("Fault")) {
                FaultDocument fd = FaultDocument.Factory.parse(obj.xmlText());
                // A SOAP fault is turned into an Exception and delivered like any other result.
                Exception e = SOAPFaultFactory.parseSOAPFault(fd);
                result = e;
                log.error("" + e);
            }
            else {
                result = new Exception("Unknown reply " + elementName);
            }

            // Every reply releases the waiting caller.
            resultBin.put(result);
        }
        catch (XmlException e) {
            log.error("", e);
            // A reply body that fails to parse as its expected type is also passed on as the
            // result.
            resultBin.put(e);
        }
        // Released on both the success path and the XmlException path of the block above.
        obj.dispose();

    }

    /**
     * Leaves the listener, bin and service address unset; requests need an instance built by the
     * other constructor.
     */
    public NaradaBroker() {
    }

    public NaradaBroker(String brokerServiceHost) {
        resultBin = new SynchronizedBin();
        brokerService = brokerServiceHost;
        listener = new HTTPListener(-1);
        listener.addHandler(this);
        // The listener runs on its own thread, so replies can be processed while a script thread
        // is blocked in takeResult.
        new Thread(listener).start();
    }

    /**
     * Rhino's static constructor form: new NaradaBroker(host) builds a working instance, while a
     * missing or undefined first argument returns null. args[0] must be a String.
     */
    public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {

        if (args.length == 0 || args[0] == Context.getUndefinedValue())
            return null;

        NaradaBroker b = new NaradaBroker((String) args[0]);
        return b;
    }

    public String getClassName() {
        return "NaradaBroker";
    }

    /**
     * args[0] is the config file path, where an empty string selects the default. Sends request 1
     * and returns the broker ID String from the reply.
     */
    public static synchronized String jsFunction_create(Context _cx, Scriptable _thisObj, Object[] args, Function funObj) {
        NaradaBroker nb = (NaradaBroker) _thisObj;
        String alternateConfigFilePath = (String) args[0];
        log.info("Creating Broker...");
        if (alternateConfigFilePath.equals("")) {
            log.debug("Using default config file");
        } else
            log.debug("Using config File: " + alternateConfigFilePath);

        nb.sendMessages(1, null, new String[]{alternateConfigFilePath});
        Object result = nb.takeResult();
        return (String) result;
    }

    public static synchronized String jsFunction_connectTo(Context _cx, Scriptable _thisObj, Object[] args, Function funObj) {
        NaradaBroker nb = (NaradaBroker) _thisObj;
        String brokerID = (String) args[0];
        String host = (String) args[1];
        String port = (String) args[2];
        String medium = (String) args[3];
        // All five arguments are read, so scripts must pass each one, including the optional
        // config path.
        String opt_configFilePath = (String) args[4];

        log.info("Creating Link...");

        // The broker ID travels in a header, while host, port, medium and config path form the
        // payload. Returns the new link ID.
        nb.sendMessages(2, brokerID, new String[]{host, port, medium, opt_configFilePath});
        Object result = nb.takeResult();
        return (String) result;
    }

    public static synchronized boolean jsFunction_requestNodeAddress(Context _cx, Scriptable _thisObj, Object[] args, Function funObj) {
        NaradaBroker nb = (NaradaBroker) _thisObj;
        String brokerID = (String) args[0];
        String link = (String) args[1];
        String level = (String) args[2];

        log.info("Requesting Node Address...");

        // Request 3; the reply carries the Boolean result of the node address request.
        nb.sendMessages(3, brokerID, new String[]{link, level});
        Object result = nb.takeResult();
        return ((Boolean) result).booleanValue();
    }

    public static synchronized Scriptable jsFunction_getLinks(Context _cx, Scriptable _thisObj, Object[] args, Function funObj) {
        NaradaBroker nb = (NaradaBroker) _thisObj;
        String brokerID = (String) args[0];

        log.info("Requesting Links...");

        nb.sendMessages(4, brokerID, new String[]{});
        Object result = nb.takeResult();
        // The String[] reply is turned into a native script array in the caller's scope.
        return _cx.newArray(_thisObj, Arrays.asList((String[]) result).toArray());
    }


    public static synchronized void jsFunction_removeLink(Context _cx, Scriptable _thisObj, Object[] args, Function funObj) {
        NaradaBroker nb = (NaradaBroker) _thisObj;
        String brokerID = (String) args[0];
        String link = (String) args[1];
        log.info("Removing Link:-> " + link);

        // Sends request 5 and returns at once without taking a reply.
        nb.sendMessages(5, brokerID, new String[]{link});
    }


    public static synchronized boolean jsFunction_killBroker(Context _cx, Scriptable _thisObj, Object[] args, Function funObj) {
        NaradaBroker nb = (NaradaBroker) _thisObj;
        String brokerID = (String) args[0];

        log.info("Killing Broker:-> " + brokerID);

        // Request 6; returns true when the service reports the broker killed.
        nb.sendMessages(6, brokerID, new String[]{});
        Object result = nb.takeResult();
        return ((Boolean) result).booleanValue();
    }


    public static synchronized Scriptable jsFunction_getBrokers(Context _cx, Scriptable _thisObj, Object[] args, Function funObj) {
        NaradaBroker nb = (NaradaBroker) _thisObj;

        log.info("Requesting Brokers...");

        // Request 7 is sent without a broker ID header and yields a list of broker IDs.
        nb.sendMessages(7, null, new String[]{});
        Object result = nb.takeResult();
        return _cx.newArray(_thisObj, Arrays.asList((String[]) result).toArray());
    }

    /**
     * Blocks until process() puts the reply. A fault or an unreadable reply is thrown to the
     * script.
     */
    private Object takeResult() {
        // Blocks on the bin until process puts a value.
        Object result = resultBin.get();
        if (result instanceof Exception)
            throw Context.reportRuntimeError(((Exception) result).getMessage());
        return result;
    }

    /**
     * Builds and sends one request. msgNo 1 to 7 selects the action URI and payload, and the
     * header gets a fresh UUID message ID, this listener as From and the service as To. Returns
     * the message ID; for an unknown msgNo it returns null and nothing is sent.
     */
    private String sendMessages(int msgNo, String brokerID, String[] params) {

        SOAPFactory sf = SOAPFactory.newInstance();
        MessageHeaders h = new MessageHeaders();
        h.xSetMessageID(UIDGenerator.getUUID());
        h.xSetFrom(listener.getEndpointAddress());
        h.xSetTo(brokerService);

        XmlObject obj = null;

        // Create-broker (1) and get-brokers (7) requests carry no broker ID
        if (!((msgNo == 1) || (msgNo == 7))) {
            //Construct the BrokerID Header
            BrokerIDDocument bid = BrokerIDDocument.Factory.newInstance();
            bid.setBrokerID(brokerID);
            // The key holds the header element's local name followed by its namespace in braces.
            String brokerIDElement = "BrokerID{http://www.hpsearch.org/schemas/2005/02/BrokerService}";
            h.nonWSA.put(brokerIDElement, bid);
        }

        switch (msgNo) {
            case 1:
                h.xSetAction(ACTION_CREATE_BROKER);
                //Create the Message Payload
                obj = BrokerServiceMessageCreator.create_CreateBrokerRequest(params[0]);
                break;

            case 2:
                h.xSetAction(ACTION_CONNECT_TO);
                //Create the Message Payload
                obj = BrokerServiceMessageCreator.create_ConnectToRequest(params[0], params[1], params[2], params[3]);
                break;

            case 3:
                h.xSetAction(ACTION_GET_NODE_ADDRESS);
                //Create the Message Payload
                obj = BrokerServiceMessageCreator.create_RequestNodeAddress(params[0], params[1]);
                break;

            case 4:
                h.xSetAction(ACTION_GET_LINKS);
                //Create the Message Payload
                obj = BrokerServiceMessageCreator.create_GetLinks();
                break;

            case 5:
                h.xSetAction(ACTION_DELETE_LINK);
                //Create the Message Payload
                obj = BrokerServiceMessageCreator.create_RemoveLink(params[0]);
                break;

            case 6:
                h.xSetAction(ACTION_DELETE_BROKER);
                //Create the Message Payload
                obj = BrokerServiceMessageCreator.create_KillBroker(brokerID);
                break;

            case 7:
                h.xSetAction(ACTION_GET_BROKERS);
                //Create the Message Payload
                obj = BrokerServiceMessageCreator.create_GetBrokers();
                break;
            default:
                return null;
        }


        MessageHeaderFactory fac = new MessageHeaderFactory();
        fac.set(h);

        // Headers are marshalled only after the switch has set the action, so the action is part
        // of them.
        sf.appendToHeader(fac.marshall());
        if (obj != null)
            sf.appendToBody(obj);

        log.debug("Constructed Message: \n-------------------");
        log.debug(sf.getEnvelopeDocument().xmlText(new XmlOptions().setSavePrettyPrint().setSaveAggressiveNamespaces()));

        SOAPMessage msg = SOAPEnvelopeConvertor.createSOAPMessage(sf.getEnvelopeDocument());
        // Sent to the To address, which is brokerService.
        SOAPMessageSender.sendMessage(msg, h.xGetTo());


        return h.xGetMessageID();
    }

}
