/*
 * Starts a listener on a daemon thread with two handlers, posts a SOAP 1.1 envelope whose Action
 * header names one of them, and checks that only that handler receives the POST within ten
 * seconds. The body holds a SOAP 1.2 Fault, and reading its reason back from the received text
 * shows the body arrives intact.
 */
package cgl.hpsearch.common.SOAPProcessor;

import cgl.hpsearch.wsi.schemas.soap11.EnvelopeDocument;
import cgl.hpsearch.wsi.schemas.soap12.FaultDocument;
import cgl.hpsearch.wsi.soap11.SOAPEnvelopeConvertor;
import cgl.hpsearch.wsi.soap11.SOAPFactory;
import cgl.hpsearch.wsi.soap12.SOAPFaultFactory;
import cgl.hpsearch.wsi.utils.SOAPMessageSender;
import cgl.hpsearch.wsi.wsheaders.MessageHeaderFactory;
import cgl.hpsearch.wsi.wsheaders.MessageHeaders;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import junit.framework.TestCase;

import org.apache.xmlbeans.XmlCursor;

/**
 * An envelope posted to an HTTPListener goes to the handler registered for its wsa:Action only.
 */
public class HTTPListenerTest extends TestCase {

    static class Handler implements SOAPRequestHandler {
        String action;
        /**
         * A blocking queue lets the test thread wait for the listener thread's delivery.
         */
        LinkedBlockingQueue got = new LinkedBlockingQueue();
        Handler(String action) { this.action = action; }
        public String getMetadata() { return action; }
        public String[] getSupportedActions() { return new String[]{action}; }
        public void process(HTTPPayload msg) { got.add(msg); }
    }

    public void testRoutesByAction() throws Exception {
        HTTPListener listener = new HTTPListener(-1);
        Handler other = new Handler("urn:other");
        Handler mine = new Handler("urn:mine");
        listener.addHandler(other);
        listener.addHandler(mine);
        Thread t = new Thread(listener);
        // A daemon thread, so the listener does not keep the JVM alive after the test.
        t.setDaemon(true);
        t.start();

        SOAPFactory sf = SOAPFactory.newInstance();
        MessageHeaders h = new MessageHeaders();
        h.xSetAction("urn:mine");
        MessageHeaderFactory fac = new MessageHeaderFactory();
        fac.set(h);
        // The marshalled headers' children are copied into the envelope Header.
        sf.appendToHeader(fac.marshall());
        FaultDocument fd = FaultDocument.Factory.newInstance();
        FaultDocument.Fault f = fd.addNewFault();
        f.addNewCode().setValue(new QName("http://www.w3.org/2003/05/soap-envelope", "Sender"));
        f.addNewReason().addText("no such broker");
        // Copies the Fault element itself, the document's root, into the Body.
        sf.appendToBody(fd);
        // sendMessage returns without a SOAP reply, so delivery is observed through the handler's
        // queue.
        SOAPMessageSender.sendMessage(SOAPEnvelopeConvertor.createSOAPMessage(sf.getEnvelopeDocument()),
                listener.getEndpointAddress());

        // Waits up to ten seconds; poll returns null on timeout, which the next assert reports.
        HTTPPayload p = (HTTPPayload) mine.got.poll(10, TimeUnit.SECONDS);
        assertNotNull("handler for the action got nothing", p);
        assertEquals(HTTPPayload.POST, p.getVerb());
        // Checked only after mine has its message, so the dispatch for this request has already
        // happened.
        assertTrue(other.got.isEmpty());
        // the body reaches the handler whole: its Fault reads back
        XmlCursor c = SOAPFactory.newInstance(EnvelopeDocument.Factory.parse(p.getMessage())).getBody().newCursor();
        // Moves from the Body to its first child, the Fault.
        c.toFirstChild();
        // The Fault's text is parsed again as a FaultDocument; parseSOAPFault takes the first
        // reason text.
        assertEquals("no such broker",
                SOAPFaultFactory.parseSOAPFault(FaultDocument.Factory.parse(c.xmlText())).getMessage());
    }
}
