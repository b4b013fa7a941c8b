package cgl.axis.services.WSCTX.wsctx_schema;

/**
 * Stand-in for the WS-Context schema's generated AssertionType: the reply confirming a stored
 * context, with its correlation id.
 */
public class AssertionType {
    private String correlationId;

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }
}
