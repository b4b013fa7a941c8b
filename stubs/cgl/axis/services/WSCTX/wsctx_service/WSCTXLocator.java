package cgl.axis.services.WSCTX.wsctx_service;

import javax.xml.rpc.ServiceException;

/**
 * Stand-in for the WS-Context service's generated locator: hands out the in-memory context
 * manager instead of a client of the remote service.
 */
public class WSCTXLocator implements WSCTX {
    public ContextManagerPortType getContextManagerPortType() throws ServiceException {
        return new InMemoryContextManager();
    }
}
