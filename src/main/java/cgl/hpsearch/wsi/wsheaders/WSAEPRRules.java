package cgl.hpsearch.wsi.wsheaders;

import cgl.hpsearch.wsi.schemas.wsa.EndpointReferenceType;
import cgl.hpsearch.wsi.schemas.wsa.ReferencePropertiesType;
import cgl.hpsearch.wsi.schemas.wsa.ToDocument;
import cgl.hpsearch.wsi.utils.XmlContentTransfer;

import org.apache.xmlbeans.XmlObject;

/**
 * This class implement logic for sending a message to a EndpointReference
 * It will set the WSA headers according to rules
 */
public class WSAEPRRules {

    /**
     * Sets To from the endpoint address, marshalls the headers, then appends the reference
     * parameters and properties as further header blocks.
     */
    public static XmlObject sendTo(EndpointReferenceType epr, MessageHeaders headers) {
        // Set the To Header
        ToDocument to = headers.getTo();
        // addNewTo appends a To child each call, so a To already present is not replaced.
        to.addNewTo().setStringValue(epr.getAddress().getStringValue());

        MessageHeaderFactory wsaFac = new MessageHeaderFactory();
        wsaFac.set(headers);
        XmlObject hdrObj = wsaFac.marshall();

        // Copy the child elements of the reference parameters and properties into the headers,
        // not the text between them
        if (epr.getReferenceParameters() != null) {
            XmlContentTransfer.copyAsLastChild(epr.getReferenceParameters(), hdrObj);
        }

        ReferencePropertiesType refProps = epr.getReferenceProperties();
        if (refProps != null) {
            XmlContentTransfer.copyAsLastChild(refProps, hdrObj);
        }
        return hdrObj;
    }
}
