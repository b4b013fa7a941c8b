/*
 * Holds a context's identifier, service references and string message elements; the manager
 * reference can be set but is never read back.
 */
package cgl.axis.services.WSCTX.wsctx_schema;

import cgl.axis.services.WSCTX.wsrm_schema.ServiceRefType;

/**
 * Stand-in for the WS-Context schema's generated ContextType: the identifier, the references to
 * the context manager and service, and the message elements.
 */
public class ContextType {
    private ContextIdentifierType contextIdentifier;
    private ServiceRefType contextManager;
    private ServiceRefType contextService;
    private String[] messageElement;

    public ContextIdentifierType getContextIdentifier() {
        return contextIdentifier;
    }

    public void setContextIdentifier(ContextIdentifierType contextIdentifier) {
        this.contextIdentifier = contextIdentifier;
    }

    public void setContextManager(ServiceRefType contextManager) {
        this.contextManager = contextManager;
    }

    public ServiceRefType getContextService() {
        return contextService;
    }

    public void setContextService(ServiceRefType contextService) {
        this.contextService = contextService;
    }

    public String[] getMessageElement() {
        return messageElement;
    }

    public void setMessageElement(String[] messageElement) {
        this.messageElement = messageElement;
    }
}
