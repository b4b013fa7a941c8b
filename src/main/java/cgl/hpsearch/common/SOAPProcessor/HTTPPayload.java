package cgl.hpsearch.common.SOAPProcessor;

import java.util.Hashtable;

/**
 * One HTTP request as HTTPListenerWorker read it: verb, endpoint, headers and the SOAP message.
 */
public class HTTPPayload {
    /**
     * Every verb other than POST counts as OTHER.
     */
    public static final int OTHER = 0;
    public static final int POST = 1;

    /**
     * A request never read looks like a non-POST with an empty path and message.
     */
    int verb = OTHER;
    String endpoint = "";
    /** Header names are kept in lower case, since HTTP ignores their case. */
    Hashtable headers = new Hashtable();
    String message = "";

    public int getVerb() {
        return verb;
    }

    /**
     * The request path without its leading slash.
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Null when the request has no such header.
     */
    public String getHeader(String name) {
        // Lower-cased to match the stored names, so "Content-Type" finds "content-type".
        return (String) headers.get(name.toLowerCase());
    }

    /**
     * The body, read through the closing Envelope tag.
     */
    public String getMessage() {
        return message;
    }
}
