package cgl.hpsearch.wsi.soap12;

import cgl.hpsearch.wsi.schemas.soap12.FaultDocument;

/**
 * Reads a SOAP 1.2 Fault.
 */
public class SOAPFaultFactory {

    /**
     * An Exception whose message is the fault's (first) reason text.
     */
    public static Exception parseSOAPFault(FaultDocument fd) {
        // Only reason text 0 is used; the code and the detail are dropped.
        return new Exception(fd.getFault().getReason().getTextArray(0));
    }
}
