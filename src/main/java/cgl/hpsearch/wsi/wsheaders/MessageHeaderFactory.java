/*
 * Converts between an XML header container and a MessageHeaders object. parse walks the children
 * of an XmlObject. It stores each of the eight registered WS-Addressing elements in its typed slot
 * and every unregistered element in nonWSA. marshall does the reverse: it appends each set block,
 * then each nonWSA entry, as a last child of a fresh XmlObject. Both work on the one headers
 * instance held by the factory, which set or parse must supply before marshall or
 * getEndpointReference is called.
 */
package cgl.hpsearch.wsi.wsheaders;

import cgl.hpsearch.wsi.schemas.wsa.ActionDocument;
import cgl.hpsearch.wsi.schemas.wsa.FaultToDocument;
import cgl.hpsearch.wsi.schemas.wsa.FromDocument;
import cgl.hpsearch.wsi.schemas.wsa.MessageIDDocument;
import cgl.hpsearch.wsi.schemas.wsa.RelatesToDocument;
import cgl.hpsearch.wsi.schemas.wsa.ReplyAfterDocument;
import cgl.hpsearch.wsi.schemas.wsa.ReplyToDocument;
import cgl.hpsearch.wsi.schemas.wsa.ToDocument;
import cgl.hpsearch.wsi.utils.EndPointReference;
import cgl.hpsearch.wsi.utils.XmlContentTransfer;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * The following code marshalls and unmarshalls SOAP headers and
 * also gets the EPR from the headers
 */
public class MessageHeaderFactory {

    /**
     * Maps local name to namespace URI, shared by every instance and filled once in the static
     * block. parse treats an element as WS-Addressing only when its local name is a key here and
     * its namespace equals the mapped value.
     */
    static Hashtable registeredElements = new Hashtable();

    static {
        // Add the WS-Addressing elements and their namespace into table
        registeredElements.put("MessageID",
                "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        registeredElements.put("From",
                "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        registeredElements.put("To",
                "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        registeredElements.put("Action",
                "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        registeredElements.put("FaultTo",
                "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        registeredElements.put("ReplyTo",
                "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        registeredElements.put("ReplyAfter",
                "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        registeredElements.put("RelatesTo",
                "http://schemas.xmlsoap.org/ws/2004/08/addressing");
    }

    private MessageHeaders headers = null;
    private EndPointReference epr = null;

    /**
     * Replaces the header set that marshall and getEndpointReference read. A cached epr from an
     * earlier header set is not cleared here.
     */
    public void set(MessageHeaders headers) {
        this.headers = headers;
    }

    public EndPointReference getEndpointReference() {
        // Built on the first call from the endpoint reference inside the From block, then returned
        // unchanged on later calls. getFrom creates an empty From document when none was set.
        if (epr == null) {
            epr = new EndPointReference(headers.getFrom().getFrom());
        }
        return epr;
    }

    /**
     * Needs headers to be non-null. The WS-Addressing blocks come out in a fixed order: Action,
     * MessageID, From, To, FaultTo, RelatesTo, ReplyTo, ReplyAfter. The extension headers follow
     * them.
     */
    public XmlObject marshall() {
        XmlObject marshalledObj = XmlObject.Factory.newInstance();
        XmlObject obj;
        // The fields are read rather than the getters, which would create an empty document for
        // every unset block; unset blocks are skipped.
        if ((obj = headers.action) != null) {
            XmlContentTransfer.copyAsLastChild(obj, marshalledObj);
        }

        if ((obj = headers.msgId) != null) {
            XmlContentTransfer.copyAsLastChild(obj, marshalledObj);
        }
        if ((obj = headers.from) != null) {
            XmlContentTransfer.copyAsLastChild(obj, marshalledObj);
        }
        if ((obj = headers.to) != null) {
            XmlContentTransfer.copyAsLastChild(obj, marshalledObj);
        }
        if ((obj = headers.faultTo) != null) {
            XmlContentTransfer.copyAsLastChild(obj, marshalledObj);
        }
        if ((obj = headers.relatesTo) != null) {
            XmlContentTransfer.copyAsLastChild(obj, marshalledObj);
        }
        if ((obj = headers.replyTo) != null) {
            XmlContentTransfer.copyAsLastChild(obj, marshalledObj);
        }
        if ((obj = headers.replyAfter) != null) {
            XmlContentTransfer.copyAsLastChild(obj, marshalledObj);
        }

        // Hashtable enumeration order is not the order in which entries were parsed or added, so
        // the extension headers may appear in any order after the WS-Addressing blocks.
        Enumeration elements = headers.nonWSA.elements();
        while (elements.hasMoreElements()) {            
            obj = (XmlObject) elements.nextElement();            
            XmlContentTransfer.copyAsLastChild(obj, marshalledObj);
        }
        return marshalledObj;
    }

    public MessageHeaders parse(XmlObject obj) {
        // A fresh MessageHeaders replaces any earlier one, so headers from a previous parse or set
        // are not merged in.
        headers = new MessageHeaders();
        XmlCursor cursor = null;
        try {
            cursor = obj.newCursor();
            // An object with no child elements yields the empty headers as they are.
            if (!cursor.toFirstChild()) {
                return headers;
            }
            do {
                String elementName = cursor.getName().getLocalPart();
                String elementURI = cursor.getName().getNamespaceURI();
                // A registered name in another namespace passes this test but fails the namespace
                // check below, so it lands neither in a typed slot nor in nonWSA. Any other name
                // is keyed as local name plus namespace in braces: Foo in urn:x becomes
                // "Foo{urn:x}", and a repeated key overwrites the earlier entry.
                if (registeredElements.containsKey(elementName)) {
                    if (registeredElements.get(elementName).equals(elementURI)) {
                        if (elementName.equals("MessageID")) {
                            // Each element is reparsed from its own XML text into the matching
                            // typed document. A second element with the same name replaces the
                            // first through the setter.
                            headers.setMsgId(
                                    MessageIDDocument.Factory.parse(cursor.xmlText()));
                        }
                        if (elementName.equals("From")) {
                            headers.setFrom(
                                    FromDocument.Factory.parse(cursor.xmlText()));
                        }
                        if (elementName.equals("To")) {
                            headers.setTo(
                                    ToDocument.Factory.parse(cursor.xmlText()));
                        }
                        if (elementName.equals("Action")) {
                            headers.setAction(ActionDocument.Factory.parse(
                                    cursor.xmlText()));
                        }
                        if (elementName.equals("FaultTo")) {
                            headers.setFaultTo(FaultToDocument.Factory.parse(cursor.xmlText()));
                        }
                        if (elementName.equals("ReplyTo")) {
                            headers.setReplyTo(ReplyToDocument.Factory.parse(cursor.xmlText()));
                        }
                        if (elementName.equals("ReplyAfter")) {
                            headers.setReplyAfter(ReplyAfterDocument.Factory.parse(cursor.xmlText()));
                        }
                        if (elementName.equals("RelatesTo")) {
                            headers.setRelatesTo(RelatesToDocument.Factory.parse(cursor.xmlText()));
                        }
                    }
                } else {
                    // Non wsa elements
                    headers.nonWSA.put(elementName + "{" + elementURI + "}", XmlObject.Factory.parse(cursor.xmlText()));
                }
            } while (cursor.toNextSibling());
        } catch (Exception e) {
            // A failure is only printed. The blocks read before the failing element are still
            // returned, and later siblings are not read.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return for an object with no children, so
            // the cursor is always released.
            if (cursor != null) {
                cursor.dispose();
            }
        }
        return headers;
    }

}
