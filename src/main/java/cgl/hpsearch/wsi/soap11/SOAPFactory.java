package cgl.hpsearch.wsi.soap11;

import cgl.hpsearch.wsi.schemas.soap11.EnvelopeDocument;
import cgl.hpsearch.wsi.utils.XmlContentTransfer;

import org.apache.xmlbeans.XmlObject;

/**
 * Builds or reads a SOAP 1.1 envelope: header blocks and body content are appended in order.
 */
public class SOAPFactory {

    private EnvelopeDocument envDoc;

    /**
     * Instances come only from the newInstance methods.
     */
    private SOAPFactory(EnvelopeDocument envDoc) {
        this.envDoc = envDoc;
    }

    /**
     * A new envelope with an empty Header and Body.
     */
    public static SOAPFactory newInstance() {
        // Header is added before Body, as SOAP 1.1 requires.
        EnvelopeDocument envDoc = EnvelopeDocument.Factory.newInstance();
        EnvelopeDocument.Envelope env = envDoc.addNewEnvelope();
        env.addNewHeader();
        env.addNewBody();
        return new SOAPFactory(envDoc);
    }

    /**
     * A parsed envelope may have no Header, and then getHeader returns null.
     */
    public static SOAPFactory newInstance(EnvelopeDocument envDoc) {
        return new SOAPFactory(envDoc);
    }

    /**
     * Null when the envelope has no Header.
     */
    public EnvelopeDocument.Envelope.Header getHeader() {
        return envDoc.getEnvelope().getHeader();
    }

    public EnvelopeDocument.Envelope.Body getBody() {
        return envDoc.getEnvelope().getBody();
    }

    /**
     * Appends the child elements of obj (a document's root element) to the Header.
     */
    public void appendToHeader(XmlObject obj) {
        // Blocks are copied, not moved, so obj stays usable. Each call appends after the blocks
        // already present.
        XmlContentTransfer.copyAsLastChild(obj, getHeader());
    }

    public void appendToBody(XmlObject obj) {
        XmlContentTransfer.copyAsLastChild(obj, getBody());
    }

    public EnvelopeDocument getEnvelopeDocument() {
        // This is the same document that the append methods change, not a snapshot.
        return envDoc;
    }
}
