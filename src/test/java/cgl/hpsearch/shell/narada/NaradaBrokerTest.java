package cgl.hpsearch.shell.narada;

import cgl.hpsearch.services.BrokerInstantiator.BrokerInstantiatorService;

import junit.framework.TestCase;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * NaradaBroker's script functions against the broker-service stand-in, in-process on a free port.
 */
public class NaradaBrokerTest extends TestCase {
    Context cx;
    Scriptable scope;

    protected void setUp() throws Exception {
        BrokerInstantiatorService service = new BrokerInstantiatorService(-1);
        Thread t = new Thread(service.getListener());
        t.setDaemon(true);
        t.start();
        cx = Context.enter();
        scope = cx.initStandardObjects();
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
        eval("var id = b.create(''); var link = b.connectTo(id, 'localhost', '3045', 'niotcp', '');");
        assertEquals(Boolean.TRUE, eval("id.length > 0 && link.length > 0 && id != link"));
        assertEquals(Boolean.TRUE, eval("b.getLinks(id).indexOf(link) >= 0"));
        assertEquals(Boolean.TRUE, eval("b.requestNodeAddress(id, link, '1')"));
        assertEquals(Boolean.TRUE, eval("b.getBrokers().indexOf(id) >= 0"));
        eval("b.removeLink(id, link);");
        assertEquals(Boolean.TRUE, eval("b.getLinks(id).indexOf(link) < 0"));
        assertEquals(Boolean.FALSE, eval("b.requestNodeAddress(id, link, '1')"));
        eval("var other = b.create('');");
        assertEquals(Boolean.TRUE, eval("b.killBroker(id)"));
        assertEquals(Boolean.TRUE, eval("b.getBrokers().indexOf(id) < 0 && b.getBrokers().indexOf(other) >= 0"));
    }

    public void testUnknownBrokerFault() {
        assertEquals("No broker with ID nosuch", Context.toString(eval("b.connectTo('nosuch', 'localhost', '3045', 'niotcp', '')")));
    }
}
