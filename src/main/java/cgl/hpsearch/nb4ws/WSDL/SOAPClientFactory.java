package cgl.hpsearch.nb4ws.WSDL;

import cgl.hpsearch.common.SOAPClient;

import org.apache.log4j.Logger;

/**
 * Makes the calls that bridges are asked for, through SOAPClient.
 */
public class SOAPClientFactory {
    static Logger log = Logger.getLogger("SOAPClientFactory");

    /**
     * The operation's result as text (the elements of an array result one a line), or the
     * failure's message when it fails.
     */
    public static String invokeOperation(OperationInfo oi) {
        // A null, as getFromString gives for bad text, returns this text instead of failing.
        if (oi == null) {
            return "No operation given";
        }
        try {
            SOAPClient client = new SOAPClient();
            if (!client.setWSDL(oi.wsdl)) {
                return "Unable to read WSDL " + oi.wsdl;
            }
            Object[] result = client.invoke(oi.operation, oi.params);
            String ret = "";
            for (int i = 0; i < result.length; i++) {
                // Elements are joined by newlines, so {1, 2} gives "1\n2" and an empty result
                // gives "".
                ret += (i > 0 ? "\n" : "") + result[i];
            }
            return ret;
        } catch (Exception e) {
            log.error("Invoking " + oi.operation + " at " + oi.wsdl, e);
            // The message can be null; toString then names at least the exception class.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }
}
