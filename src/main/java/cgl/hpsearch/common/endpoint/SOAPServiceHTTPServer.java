package cgl.hpsearch.common.endpoint;

import cgl.hpsearch.shell.wsctx.WSContextServiceResponseHandler;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.description.JavaServiceDesc;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.axis.wsdl.fromJava.Namespaces;
import org.apache.log4j.Logger;

/**
 * Hosts plain Java classes as SOAP (RPC) services in Axis at http://HOST:PORT/NAME, with their
 * WSDL at NAME?wsdl. Bean types in a service's methods are mapped under the namespace that Axis
 * derives from their package, so clients register them under the same names.
 */
public class SOAPServiceHTTPServer {
    static Logger log = Logger.getLogger("SOAPServiceHTTPServer");
    private int port;
    private SimpleProvider config = new SimpleProvider();
    private SimpleAxisServer server;

    public SOAPServiceHTTPServer(int port) {
        this.port = port;
        // Axis's simple server leaves the request's path (NAME) in "path": it names the service
        config.deployTransport("SimpleHTTP", new SimpleTargetedChain(new BasicHandler() {
            public void invoke(MessageContext mc) throws AxisFault {
                mc.setTargetService((String) mc.getProperty("path"));
            }

            // NAME?wsdl requests are routed the same way, so each service answers with its own
            // WSDL.
            public void generateWSDL(MessageContext mc) throws AxisFault {
                invoke(mc);
            }
        }, null, null));
        // Every server hosts the response handler.
        deploy("WS_ContextResponseHandler", WSContextServiceResponseHandler.class);
    }

    /**
     * Serves the public methods of the class at NAME. Axis would read the parameter names out of
     * the class file, which fails on class files using invokedynamic (Java 9+ string
     * concatenation), so the operations (parameters in0, in1, ...) are described here.
     */
    public void deploy(String name, Class serviceClass) {
        SOAPService service = new SOAPService(new RPCProvider());
        service.setOption("className", serviceClass.getName());
        // Axis may call any public method, while only the operations described below carry
        // parameter names and types.
        service.setOption("allowedMethods", "*");
        // Bean types are registered in this service's SOAP-encoding mapping only.
        TypeMapping tm = service.getTypeMappingRegistry().getOrMakeTypeMapping(Constants.URI_DEFAULT_SOAP_ENC);
        JavaServiceDesc desc = (JavaServiceDesc) service.getServiceDescription();
        String ns = Namespaces.makeNamespace(serviceClass.getName());
        Method[] methods = serviceClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            // Methods declared in java.* classes, such as Object's, are not offered as operations.
            if (m.getDeclaringClass().getName().startsWith("java")) {
                continue;
            }
            OperationDesc op = new OperationDesc();
            op.setName(m.getName());
            op.setElementQName(new QName(ns, m.getName()));
            op.setMethod(m);
            // Mapped first, so getTypeQName returns the bean's registered name.
            mapBeans(tm, m.getReturnType());
            op.setReturnClass(m.getReturnType());
            op.setReturnType(tm.getTypeQName(m.getReturnType()));
            // Unqualified, and named after the method: echo answers in "echoReturn".
            op.setReturnQName(new QName("", m.getName() + "Return"));
            Class[] params = m.getParameterTypes();
            for (int j = 0; j < params.length; j++) {
                mapBeans(tm, params[j]);
                // Named by position, so the second parameter is "in1"; clients must send these
                // names.
                op.addParameter(new ParameterDesc(new QName("", "in" + j), ParameterDesc.IN,
                        tm.getTypeQName(params[j]), params[j]));
            }
            desc.addOperationDesc(op);
        }
        config.deployService(name, service);
        log.info("Deployed http://" + getServerAddress() + ":" + port + "/" + name);
    }

    private void mapBeans(TypeMapping tm, Class c) {
        // An array maps its element type: Foo[][] maps Foo.
        while (c.isArray()) {
            c = c.getComponentType();
        }
        String name = c.getName();
        // Primitives, java and javax classes and org.* classes are left to Axis's own mappings.
        if (c.isPrimitive() || name.startsWith("java") || name.startsWith("org.")) {
            return;
        }
        // The local name is the simple class name: a.b.Foo gives "Foo".
        QName q = new QName(Namespaces.makeNamespace(name), name.substring(name.lastIndexOf('.') + 1));
        if (tm.isRegistered(c, q)) {
            return;
        }
        // Registered before its properties are walked, so a bean that refers back to itself or to
        // one in progress stops at the isRegistered test.
        tm.register(c, q, new BeanSerializerFactory(c, q), new BeanDeserializerFactory(c, q));
        try {
            // Stops at Object, so getClass is not taken as a property.
            PropertyDescriptor[] props = Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors();
            for (int i = 0; i < props.length; i++) {
                // Indexed-only properties have no plain type and are skipped.
                if (props[i].getPropertyType() != null) {
                    mapBeans(tm, props[i].getPropertyType());
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public void start() throws Exception {
        // SimpleAxisServer keeps one engine a JVM, built on the first server's services: each
        // server here answers with its own
        server = new SimpleAxisServer() {
            private AxisServer engine;

            // Built on the first request, from this server's own config.
            public synchronized AxisServer getAxisServer() {
                if (engine == null) {
                    engine = new AxisServer(config);
                }
                return engine;
            }
        };
        server.setMyConfig(config);
        // A port already in use fails here, before the server starts.
        server.setServerSocket(new ServerSocket(port));
        // true runs the server thread as a daemon, so it does not keep the JVM alive.
        server.start(true);
        log.info("SOAP server started on port " + port);
    }

    public void stop() {
        if (server != null) {
            // Stopping a server that never started does nothing.
            server.stop();
        }
    }

    /** This machine's host name, or localhost when it has none. */
    public String getServerAddress() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    public int getPort() {
        return port;
    }
}
