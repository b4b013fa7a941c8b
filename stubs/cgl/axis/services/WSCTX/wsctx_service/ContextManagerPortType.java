package cgl.axis.services.WSCTX.wsctx_service;

import cgl.axis.services.WSCTX.wsctx_schema.GetContents;
import cgl.axis.services.WSCTX.wsctx_schema.SetContents;

import java.rmi.RemoteException;

/**
 * Stand-in for the WS-Context service's generated context manager port type. Replies come back
 * later, at the response handler that the request's context names.
 */
public interface ContextManagerPortType extends java.rmi.Remote {
    public void getContents(GetContents request) throws RemoteException;

    public void setContents(SetContents request) throws RemoteException;
}
