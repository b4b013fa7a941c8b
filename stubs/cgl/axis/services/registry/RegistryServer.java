// Stand-in for the service registry's host: serves the Registry stand-in at
// http://HOST:PORT/Registry (WSDL at Registry?wsdl).
package cgl.axis.services.registry;

import cgl.hpsearch.common.endpoint.SOAPServiceHTTPServer;

public class RegistryServer {

    /** Starts the registry on the port, answering from the registrations file (one "name url" a line). */
    public static SOAPServiceHTTPServer start(int port, String file) throws Exception {
        Registry.file = file;
        SOAPServiceHTTPServer server = new SOAPServiceHTTPServer(port);
        server.deploy("Registry", Registry.class);
        server.start();
        return server;
    }

    /** Optional arguments: the port, default 8086, and the registrations file, default conf/registry.conf. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8086, args.length > 1 ? args[1] : "conf/registry.conf");
        Thread.currentThread().join();
    }
}
