package cgl.hpsearch.common.SOAPProcessor;

/**
 * Receives the SOAP messages that an HTTPListener gets with one of its supported wsa:Action
 * values.
 */
public interface SOAPRequestHandler {

    public String getMetadata();

    /**
     * Compared exactly with the message's wsa:Action.
     */
    public String[] getSupportedActions();

    /**
     * Runs on the connection's worker thread before the request is answered.
     */
    public void process(HTTPPayload msg);
}
