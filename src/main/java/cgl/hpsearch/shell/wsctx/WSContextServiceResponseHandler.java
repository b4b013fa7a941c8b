/*
 * Receives WS-Context replies at the SOAP endpoint and hands each one to the script call in
 * WSContext through the shared registry bin. contents() passes the message elements, which get
 * casts to String[]. contentsSet() passes the correlation ID, which put returns. Both fault
 * callbacks put null, so get returns null and put returns null. The bin is looked up again on
 * every callback.
 */
package cgl.hpsearch.shell.wsctx;

import cgl.axis.services.WSCTX.wsctx_respond_handler.ContextResponseHandlerPortType;
import cgl.axis.services.WSCTX.wsctx_schema.AssertionType;
import cgl.axis.services.WSCTX.wsctx_schema.Contents;
import cgl.axis.services.WSCTX.wsctx_schema.FaultType;
import cgl.axis.services.WSCTX.wsctx_schema.UnknownContextFault;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.sync.SynchronizedBin;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class WSContextServiceResponseHandler implements ContextResponseHandlerPortType {

    static Logger log = Logger.getLogger("WSContextServiceResponseHandler");

    public void contents(Contents content) throws RemoteException {
        log.info("Rcvd: "+content.getCorrelationId());
        SynchronizedBin sbin = (SynchronizedBin)SystemObjects.getReferenceToObject("CGL.HPSEARCH.WSCONTEXT.BIN");
        // The element array must be castable to String[], or jsFunction_get fails on its cast.
        sbin.put(content.getContext().getMessageElement());
    }

    public void contentsSet(AssertionType contentsSet) throws RemoteException {
        log.info("Rcvd: "+contentsSet.getCorrelationId());
        SynchronizedBin sbin = (SynchronizedBin)SystemObjects.getReferenceToObject("CGL.HPSEARCH.WSCONTEXT.BIN");
        sbin.put(contentsSet.getCorrelationId());
    }

    public void unknownContextFault(UnknownContextFault content) throws RemoteException {
        System.out.println("[WSContextRESPONSEHandler]: UnknownContextFault:");
        // A fault answers the waiting call with null.
        SynchronizedBin sbin = (SynchronizedBin)SystemObjects.getReferenceToObject("CGL.HPSEARCH.WSCONTEXT.BIN");
        sbin.put(null);
    }

    /**
     * Handled like an unknown-context fault: only null reaches the waiting call.
     */
    public void generalFault(FaultType generalFault) throws RemoteException {
        System.out.println("[WSContextRESPONSEHandler]: GeneralFault");
        SynchronizedBin sbin = (SynchronizedBin)SystemObjects.getReferenceToObject("CGL.HPSEARCH.WSCONTEXT.BIN");
        sbin.put(null);
    }
}
