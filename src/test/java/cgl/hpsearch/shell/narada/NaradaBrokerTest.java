/*
 * Tests NaradaBroker by defining it in a Rhino scope and calling its functions from JavaScript
 * strings, against a BrokerInstantiatorService whose listener runs on a daemon thread. setUp
 * starts the service, enters a Rhino Context on the test thread and binds the script variable b to
 * the listener's endpoint plus BrokerService. tearDown exits that Context, so every eval in a test
 * must run on the thread that entered it. Faults from the service reach the test as
 * EvaluatorException.
 */
package cgl.hpsearch.shell.narada;

import cgl.hpsearch.services.BrokerInstantiator.BrokerInstantiatorService;
import cgl.hpsearch.wsi.soap11.SOAPEnvelopeConvertor;
import cgl.hpsearch.wsi.soap11.SOAPFactory;
import cgl.hpsearch.wsi.utils.SOAPMessageSender;
import cgl.hpsearch.wsi.wsheaders.MessageHeaderFactory;
import cgl.hpsearch.wsi.wsheaders.MessageHeaders;

import junit.framework.TestCase;

import org.apache.xmlbeans.XmlObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * NaradaBroker's script functions against the broker-service stand-in, in-process on a free port.
 */
public class NaradaBrokerTest extends TestCase {
    Context cx;
    Scriptable scope;

    protected void setUp() throws Exception {
        // The port is not fixed here, so the address is always read back from the listener rather
        // than assumed.
        BrokerInstantiatorService service = new BrokerInstantiatorService(-1);
        Thread t = new Thread(service.getListener());
        // Daemon so the listener thread does not keep the JVM alive once the tests end.
        t.setDaemon(true);
        t.start();
        // Context.enter binds a Rhino context to this thread; the Context.exit in tearDown must
        // run on the same thread to release it.
        cx = Context.enter();
        scope = cx.initStandardObjects();
        // defineClass registers NaradaBroker as a JavaScript constructor, which is what lets the
        // scripts say new NaradaBroker(...).
        ScriptableObject.defineClass(scope, NaradaBroker.class);
        eval("var b = new NaradaBroker('" + service.getListener().getEndpointAddress() + "BrokerService');");
    }

    protected void tearDown() {
        Context.exit();
    }

    Object eval(String script) {
        return cx.evaluateString(scope, script, "test", 1, null);
    }

    public void testBrokerLinks() {
        // create('') returns a new broker id and connectTo returns a link id; the host, port 3045
        // and transport niotcp are passed as strings.
        eval("var id = b.create(''); var link = b.connectTo(id, 'localhost', '3045', 'niotcp', '');");
        assertEquals(Boolean.TRUE, eval("id.length > 0 && link.length > 0 && id != link"));
        assertEquals(Boolean.TRUE, eval("b.getLinks(id).indexOf(link) >= 0"));
        assertEquals(Boolean.TRUE, eval("b.requestNodeAddress(id, link, '1')"));
        assertEquals(Boolean.TRUE, eval("b.getBrokers().indexOf(id) >= 0"));
        eval("b.removeLink(id, link);");
        assertEquals(Boolean.TRUE, eval("b.getLinks(id).indexOf(link) < 0"));
        // Once the link is removed, a node address request over it yields false rather than a
        // fault.
        assertEquals(Boolean.FALSE, eval("b.requestNodeAddress(id, link, '1')"));
        // A second broker exists so the check after killBroker can show that only the killed id
        // leaves the list.
        eval("var other = b.create('');");
        assertEquals(Boolean.TRUE, eval("b.killBroker(id)"));
        assertEquals(Boolean.TRUE, eval("b.getBrokers().indexOf(id) < 0 && b.getBrokers().indexOf(other) >= 0"));
    }

    public void testUnknownBrokerFault() {
        try {
            // nosuch was never created, so the fault is expected to reach the script as an
            // EvaluatorException whose message starts with the fault text.
            eval("b.connectTo('nosuch', 'localhost', '3045', 'niotcp', '')");
            fail();
        } catch (EvaluatorException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No broker with ID nosuch"));
        }
    }

    /** A reply in another namespace, then a good one: the call gets the first. */
    public void testUnreadableReply() throws Exception {
        // The replies here are not fetched from the broker address; two are sent straight to
        // nb.listener before getBrokers runs, so the call reads replies already waiting.
        NaradaBroker nb = (NaradaBroker) eval("var nb = new NaradaBroker('http://localhost:9/BrokerService'); nb");
        String[] bodies = {"<GetBrokersResponse xmlns='urn:other'/>",
                "<GetBrokersResponse xmlns='http://www.hpsearch.org/schemas/2005/02/BrokerService'/>"};
        for (String body : bodies) {
            MessageHeaders h = new MessageHeaders();
            // Each reply carries the first of nb's supported actions as its WS-Addressing Action
            // header.
            h.xSetAction(nb.getSupportedActions()[0]);
            MessageHeaderFactory fac = new MessageHeaderFactory();
            fac.set(h);
            SOAPFactory sf = SOAPFactory.newInstance();
            sf.appendToHeader(fac.marshall());
            sf.appendToBody(XmlObject.Factory.parse(body));
            // The first body is in urn:other, not the BrokerService namespace; the failure message
            // below must name urn:other, showing the call took that reply and not the good one
            // sent after it.
            SOAPMessageSender.sendMessage(SOAPEnvelopeConvertor.createSOAPMessage(sf.getEnvelopeDocument()), nb.listener.getEndpointAddress());
        }
        try {
            eval("nb.getBrokers()");
            fail();
        } catch (EvaluatorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("urn:other"));
        }
    }
}
