/*
 * Keeps contexts in a static Hashtable keyed by the identifier URI string, so every instance
 * WSCTXLocator returns shares them. It answers by invoking the handler named by the context
 * service on a daemon thread, replies unknownContextFault for an unknown identifier, and only logs
 * reply failures.
 */
package cgl.axis.services.WSCTX.wsctx_service;

import cgl.axis.services.WSCTX.wsctx_schema.AssertionType;
import cgl.axis.services.WSCTX.wsctx_schema.Contents;
import cgl.axis.services.WSCTX.wsctx_schema.ContextIdentifierType;
import cgl.axis.services.WSCTX.wsctx_schema.ContextType;
import cgl.axis.services.WSCTX.wsctx_schema.GetContents;
import cgl.axis.services.WSCTX.wsctx_schema.SetContents;
import cgl.axis.services.WSCTX.wsctx_schema.UnknownContextFault;
import cgl.axis.services.WSCTX.wsrm_schema.ServiceRefType;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.wsdl.fromJava.Namespaces;
import org.apache.log4j.Logger;

/**
 * Stand-in for the WS-Context service itself: an in-memory context manager whose store is shared
 * in the JVM. Each request is answered on its own thread over SOAP, at the response handler that
 * the request's context names as its context service; beans go under the namespace that Axis
 * derives from their package.
 */
public class InMemoryContextManager implements ContextManagerPortType {
    static Logger log = Logger.getLogger("InMemoryContextManager");
    private static Hashtable store = new Hashtable();
    private static Class[] beans = {AssertionType.class, Contents.class, ContextType.class,
        ContextIdentifierType.class, ServiceRefType.class, UnknownContextFault.class};

    public void setContents(SetContents request) throws RemoteException {
        ContextType context = request.getContext();
        store.put(context.getContextIdentifier().get_value().toString(), context.getMessageElement());
        AssertionType answer = new AssertionType();
        answer.setCorrelationId("uuid:" + UUID.randomUUID());
        reply(context, "contentsSet", answer);
    }

    public void getContents(GetContents request) throws RemoteException {
        ContextType context = request.getContext();
        String[] elements = (String[]) store.get(context.getContextIdentifier().get_value().toString());
        if (elements == null) {
            reply(context, "unknownContextFault", new UnknownContextFault());
            return;
        }
        ContextType stored = new ContextType();
        stored.setContextIdentifier(context.getContextIdentifier());
        stored.setMessageElement(elements);
        Contents answer = new Contents();
        answer.setCorrelationId("uuid:" + UUID.randomUUID());
        answer.setContext(stored);
        reply(context, "contents", answer);
    }

    private void reply(ContextType context, final String operation, final Object answer) {
        final String handler = context.getContextService().getName();
        Thread t = new Thread() {
            public void run() {
                try {
                    Call call = (Call) new Service().createCall();
                    call.setTargetEndpointAddress(handler);
                    call.setOperationName(operation);
                    for (int i = 0; i < beans.length; i++) {
                        String name = beans[i].getName();
                        // For example ContextType maps to a QName whose local part is ContextType.
                        QName q = new QName(Namespaces.makeNamespace(name), name.substring(name.lastIndexOf('.') + 1));
                        call.registerTypeMapping(beans[i], q, new BeanSerializerFactory(beans[i], q),
                                new BeanDeserializerFactory(beans[i], q));
                    }
                    call.invoke(new Object[] {answer});
                } catch (Exception e) {
                    log.error("Reply " + operation + " to " + handler + " failed", e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}
