/*
 * A Rhino host object that lets scripts store and fetch WS-Context data. put and get build a
 * SetContents or GetContents request with the Axis-generated WSCTX locator. Each request names
 * this host's response-handler URI as both context manager and context service. They send it, then
 * read the reply from a SynchronizedBin shared, under the registry key
 * "CGL.HPSEARCH.WSCONTEXT.BIN", with WSContextServiceResponseHandler, which fills it. The bin,
 * service location and HTTP server all come from the SystemObjects registry, so those entries must
 * be registered before a WSContext is built.
 */
package cgl.hpsearch.shell.wsctx;

import cgl.axis.services.WSCTX.wsctx_schema.ContextIdentifierType;
import cgl.axis.services.WSCTX.wsctx_schema.ContextType;
import cgl.axis.services.WSCTX.wsctx_schema.GetContents;
import cgl.axis.services.WSCTX.wsctx_schema.SetContents;
import cgl.axis.services.WSCTX.wsctx_service.ContextManagerPortType;
import cgl.axis.services.WSCTX.wsctx_service.WSCTX;
import cgl.axis.services.WSCTX.wsctx_service.WSCTXLocator;
import cgl.axis.services.WSCTX.wsrm_schema.ServiceRefType;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.endpoint.SOAPServiceHTTPServer;
import cgl.hpsearch.common.sync.SynchronizedBin;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.types.URI;
import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WSContext extends ScriptableObject
{
    static Logger log = Logger.getLogger("WSContext");
    /**
     * Same registry key the response handler writes to; this is how replies get back to put and
     * get.
     */
    SynchronizedBin resultBin = (SynchronizedBin) SystemObjects.getReferenceToObject("CGL.HPSEARCH.WSCONTEXT.BIN");
    /**
     * Only read by show; the requests below use the locator's own endpoint.
     */
    String contextServiceURI = (String) SystemObjects.getReferenceToObject("CGL.HPSEARCH.WSCONTEXT.SERVICELOC");
    String contextResponseHandlerURI;

    public WSContext()
    {
        SOAPServiceHTTPServer ws = (SOAPServiceHTTPServer)SystemObjects.getReferenceToObject("CGL.HPSEARCH.WS");
        contextResponseHandlerURI = "http://"+ws.getServerAddress()+":"+ws.getPort()+"/WS_ContextResponseHandler";
    }

    /* jsConstructor function is required */
    public static Scriptable jsConstructor (Context cx, Object[] args, Function ctorObj,
                                            boolean inNewExpr)
    {
        // Script arguments are ignored; each new object repeats the registry lookups.
        WSContext wsc = new WSContext();
        return wsc;
    }

    /* getClassName() method is required */
    public String getClassName() { return "WSContext"; }

    /* the JavaScript functions WSC.get and WSC.put */
    public static synchronized String jsFunction_put(Context _cx, Scriptable _thisObj, Object[] args, Function funObj)
    {
        // Static synchronized locks on the class, so put, get and show run one at a time across
        // all instances, which share one bin. Needs at least one argument, and every argument must
        // be a String.
        WSContext wsc = (WSContext)_thisObj;

        String contextID = (String)args[0];

        // put("uri:c1", "a", "b") gives data {"a", "b"}; with only the ID, data is empty.
        String[] data = new String[args.length-1];
        for(int i=1; i<args.length; i++) {
            data[i-1] = (String) args[i];
        }

        log.info("Setting Context...");
        // The string "NULL", not null, signals a local failure, and the bin is not read.
        if(wsc.storeContext(contextID, data) == 0)
            return "NULL";

        // This is the correlation ID that the handler's contentsSet put into the bin, or null
        // after a fault reply.
        return (String) wsc.resultBin.get();

    }

    /**
     * Gets the contents of one context: sends GetContents, then turns the message elements the
     * handler left in the bin into a JavaScript array.
     */
    public static synchronized Scriptable jsFunction_get(Context _cx, Scriptable _thisObj, Object[] args, Function funObj)
    {
        WSContext wsc = (WSContext)_thisObj;

        String contextID = (String)args[0];
        log.info("Getting Context...");
        // On a local failure null is returned and the bin is left untouched.
        if (wsc.loadContext(contextID) == 0)
            return null;
        
        // The bin holds the message elements put by the handler's contents(), returned to the
        // script as an array, or null after a fault reply.
        String[] contents = (String[])wsc.resultBin.get();
        if (contents == null)
            return null;
        // Rhino's newArray takes an Object[] only (a String[] throws), hence the copy.
        return _cx.newArray(_thisObj.getParentScope(),java.util.Arrays.asList(contents).toArray());
    }

    public static synchronized void jsFunction_show(Context _cx, Scriptable _thisObj, Object[] args, Function funObj)
    {
        WSContext wsc = (WSContext)_thisObj;
        log.info("WSContext<SERVICE>: "+wsc.contextServiceURI);
        log.info("WSContext<RESPONSE_HANDLER>: "+wsc.contextResponseHandlerURI);
    }

    /**
     * Returns 1 once the request is sent without an exception, or 0 on a service, URI or remote
     * error. The contents themselves reach the bin through the handler, not through this return
     * value.
     */
    private int loadContext(String contextID)
    {
        WSCTX service = new WSCTXLocator();
        ContextManagerPortType context_manager = null;

        try {
            context_manager = service.getContextManagerPortType();
        } catch (ServiceException e) {
            log.error("", e);
            return 0;
        }

        GetContents getcontents = new GetContents();

        ContextType contexttype = new ContextType();

        ServiceRefType cntx_mng_serviceref_type =  new ServiceRefType();
        // Both references carry the response-handler URI, not contextServiceURI.
        cntx_mng_serviceref_type.setName(contextResponseHandlerURI);
        contexttype.setContextManager(cntx_mng_serviceref_type);
        ServiceRefType context_service_serviceref_type =  new ServiceRefType();
        context_service_serviceref_type.setName(contextResponseHandlerURI);
        contexttype.setContextService(context_service_serviceref_type);

        ContextIdentifierType identifiertype =  new ContextIdentifierType();
        try
        {
            // contextID must parse as a URI; otherwise 0 is returned and nothing is sent.
            identifiertype.set_value(new URI(contextID));
        }
        catch (URI.MalformedURIException e)
        {
            log.error("", e);
            return 0;
        }
        contexttype.setContextIdentifier(identifiertype);
        getcontents.setContext(contexttype);

        try
        {
            // The call's return value is not used.
            context_manager.getContents(getcontents);
        } catch (RemoteException e) {
            log.error("", e);
            return 0;
        }
        return 1;
    }




    /**
     * Same request shape and 0/1 results as loadContext, plus the data as message elements.
     */
    private int storeContext(String contextID, String[] context)
    {
        WSCTX service = new WSCTXLocator();
        ContextManagerPortType context_manager = null;

        try {
            context_manager = service.getContextManagerPortType();
        } catch (ServiceException e) {
            log.error("", e);
            return 0;
        }

        ContextType contexttype =  new ContextType();

        ContextIdentifierType identifiertype =  new ContextIdentifierType();
        try {
            identifiertype.set_value(new URI(contextID));
        } catch (URI.MalformedURIException e) {
            log.error("", e);
            return 0;
        }
        contexttype.setContextIdentifier(identifiertype);

        ServiceRefType cntx_mng_serviceref_type =  new ServiceRefType();
        cntx_mng_serviceref_type.setName(contextResponseHandlerURI);
        contexttype.setContextManager(cntx_mng_serviceref_type);

        ServiceRefType context_service_serviceref_type =  new ServiceRefType();
        context_service_serviceref_type.setName(contextResponseHandlerURI);
        contexttype.setContextService(context_service_serviceref_type);

        // These elements are what a later get receives back through the handler's contents().
        contexttype.setMessageElement(context);

        log.debug("Context SIZE: "+context.length);
        SetContents setcontents =  new SetContents();
        setcontents.setContext(contexttype);

        try {
            context_manager.setContents(setcontents);
        } catch (RemoteException e) {
            log.error("", e);
            return 0;
        }
        return 1;
    }


}
