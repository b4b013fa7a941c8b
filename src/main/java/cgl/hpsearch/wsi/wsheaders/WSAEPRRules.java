package cgl.hpsearch.wsi.wsheaders;

import cgl.hpsearch.wsi.schemas.wsa.EndpointReferenceType;
import cgl.hpsearch.wsi.schemas.wsa.ReferencePropertiesType;
import cgl.hpsearch.wsi.schemas.wsa.ToDocument;
import cgl.hpsearch.wsi.utils.XmlContentTransfer;

import org.apache.xmlbeans.XmlCursor;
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

        // Copy the reference parameters and properties into the headers

        XmlCursor cursor = null;
        if (epr.getReferenceParameters() != null) {
            cursor = epr.getReferenceParameters().newCursor();
        }
        XmlObject obj;
        if (cursor != null) {
            // Empty reference parameters copy nothing
            if (cursor.toFirstChild()) {
                do {
                    obj = cursor.getObject();
                    XmlContentTransfer.copyXMLAsLastChild(obj, hdrObj);
                } while (cursor.toNextSibling());
            }

            cursor.dispose();
        }

        ReferencePropertiesType refProps = epr.getReferenceProperties();
        if (refProps != null) {
            cursor = refProps.newCursor();
            // Like the parameters above, only child elements are copied, not the text between them.
            if (cursor.toFirstChild()) {
                do {
                    obj = cursor.getObject();
                    XmlContentTransfer.copyXMLAsLastChild(obj, hdrObj);
                } while (cursor.toNextSibling());
            }
            cursor.dispose();
        }
        return hdrObj;
    }
}
