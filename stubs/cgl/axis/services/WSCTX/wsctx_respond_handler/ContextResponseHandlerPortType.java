package cgl.axis.services.WSCTX.wsctx_respond_handler;

import cgl.axis.services.WSCTX.wsctx_schema.AssertionType;
import cgl.axis.services.WSCTX.wsctx_schema.Contents;
import cgl.axis.services.WSCTX.wsctx_schema.FaultType;
import cgl.axis.services.WSCTX.wsctx_schema.UnknownContextFault;

import java.rmi.RemoteException;

/**
 * Stand-in for the WS-Context generated port type of a context response handler: the replies the
 * context service sends back.
 */
public interface ContextResponseHandlerPortType extends java.rmi.Remote {
    public void contents(Contents content) throws RemoteException;

    public void contentsSet(AssertionType contentsSet) throws RemoteException;

    public void unknownContextFault(UnknownContextFault content) throws RemoteException;

    public void generalFault(FaultType generalFault) throws RemoteException;
}
