/*
 * Checks WS-Addressing header handling. A filled-in MessageHeaders is marshalled by
 * MessageHeaderFactory to XML text and parsed back, and must give the same values.
 * WSAEPRRules.sendTo must turn an endpoint reference into headers carrying its address and its
 * reference elements. Headers outside WS-Addressing are kept in nonWSA under keys of the form
 * localName{namespace}.
 */
package cgl.hpsearch.wsi.wsheaders;

import cgl.hpsearch.wsi.schemas.wsa.EndpointReferenceType;

import junit.framework.TestCase;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * WS-Addressing headers through MessageHeaderFactory and WSAEPRRules.
 */
public class MessageHeadersTest extends TestCase {
    /**
     * A header outside WS-Addressing, stored in nonWSA under Session{urn:test} so the round trip
     * can be checked.
     */
    static final String EXT = "<x:Session xmlns:x=\"urn:test\">s-42</x:Session>";

    public void testMarshallAndParseBack() throws Exception {
        MessageHeaders h = new MessageHeaders();
        h.xSetMessageID("uuid:1");
        h.xSetAction("urn:act");
        h.xSetFrom("http://localhost:1/from");
        h.xSetTo("http://localhost:2/to");
        h.xSetReplyTo("http://localhost:3/reply");
        h.xSetRelatesTo("uuid:0");
        h.xSetReplyAfter("500");
        h.nonWSA.put("Session{urn:test}", XmlObject.Factory.parse(EXT));
        MessageHeaderFactory fac = new MessageHeaderFactory();
        fac.set(h);
        // Turned into text and parsed again below, so parsing starts from plain XML rather than
        // the objects just built.
        String text = fac.marshall().xmlText();

        MessageHeaders p = new MessageHeaderFactory().parse(XmlObject.Factory.parse(text));
        assertEquals("uuid:1", p.xGetMessageID());
        assertEquals("urn:act", p.xGetAction());
        assertEquals("http://localhost:1/from", p.xGetFrom());
        assertEquals("http://localhost:2/to", p.xGetTo());
        assertEquals("http://localhost:3/reply", p.xGetReplyTo());
        assertEquals("uuid:0", p.xGetRelatesTo());
        assertEquals("500", p.xGetReplyAfter());
        // Exactly one extra header must come back, so marshall and parse add no other non-WSA
        // entries.
        assertEquals(1, p.nonWSA.size());
        assertEquals("s-42", ((XmlObject) p.nonWSA.get("Session{urn:test}")).newCursor().getTextValue());
    }

    public void testSendToCopiesReference() throws Exception {
        EndpointReferenceType epr = EndpointReferenceType.Factory.newInstance();
        epr.addNewAddress().setStringValue("http://localhost:4/svc");
        XmlCursor c = epr.addNewReferenceProperties().newCursor();
        c.toEndToken();
        // Whitespace text sits before Prop; the lookup below must still find Prop by its key.
        c.insertChars("\n  ");
        c.insertElementWithText("Prop", "urn:test", "p1");
        c.dispose();
        c = epr.addNewReferenceParameters().newCursor();
        c.toEndToken();
        c.insertElementWithText("Param", "urn:test", "q1");
        c.dispose();
        MessageHeaders h = new MessageHeaders();
        h.xSetAction("urn:act");

        // The result of sendTo is parsed back so To, Action and the copied reference elements can
        // be read as headers.
        MessageHeaders p = new MessageHeaderFactory().parse(WSAEPRRules.sendTo(epr, h));
        assertEquals("http://localhost:4/svc", p.xGetTo());
        assertEquals("urn:act", p.xGetAction());
        // Reference properties and parameters both land in nonWSA, keyed Prop{urn:test} and
        // Param{urn:test}.
        assertEquals("p1", ((XmlObject) p.nonWSA.get("Prop{urn:test}")).newCursor().getTextValue());
        assertEquals("q1", ((XmlObject) p.nonWSA.get("Param{urn:test}")).newCursor().getTextValue());
        // h itself still has an empty message id, so sendTo does not write one into it.
        assertEquals("", h.xGetMessageID());
    }
}
