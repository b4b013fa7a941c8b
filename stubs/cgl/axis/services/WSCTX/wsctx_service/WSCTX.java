package cgl.axis.services.WSCTX.wsctx_service;

import javax.xml.rpc.ServiceException;

/**
 * Stand-in for the WS-Context service's generated service interface.
 */
public interface WSCTX {
    public ContextManagerPortType getContextManagerPortType() throws ServiceException;
}
