package cgl.hpsearch.wsi.soap11;

import cgl.hpsearch.wsi.schemas.soap11.EnvelopeDocument;

import java.io.ByteArrayInputStream;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;

/**
 * Turns an XMLBeans envelope into a SAAJ message (Axis's SAAJ) for sending.
 */
public class SOAPEnvelopeConvertor {
    static Logger log = Logger.getLogger("SOAPEnvelopeConvertor");

    /**
     * Returns null, after logging, when the envelope cannot be read as a SOAP message.
     */
    public static SOAPMessage createSOAPMessage(EnvelopeDocument envDoc) {
        try {
            MimeHeaders mime = new MimeHeaders();
            // text/xml is the SOAP 1.1 content type. The charset must match the UTF-8 encoding
            // used for the bytes below.
            mime.addHeader("Content-Type", "text/xml; charset=utf-8");
            // The envelope is serialized and parsed again, so the SOAPMessage is independent of
            // envDoc.
            return MessageFactory.newInstance().createMessage(mime,
                    new ByteArrayInputStream(envDoc.xmlText().getBytes("UTF-8")));
        } catch (Exception e) {
            log.error("", e);
            return null;
        }
    }
}
