package cgl.axis.services.WSCTX.wsctx_schema;

/**
 * Stand-in for the WS-Context schema's generated Contents reply: a stored context and the reply's
 * correlation id.
 */
public class Contents {
    private String correlationId;
    private ContextType context;

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public ContextType getContext() {
        return context;
    }

    public void setContext(ContextType context) {
        this.context = context;
    }
}
