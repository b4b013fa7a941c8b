package cgl.hpsearch.common.SOAPProcessor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Accepts HTTP connections and hands each to an HTTPListenerWorker thread, which passes the SOAP
 * message to the handlers registered for its action and then answers the request.
 */
public class HTTPListener implements Runnable {
    static Logger log = Logger.getLogger("HTTPListener");

    private ServerSocket server;
    /**
     * Every worker gets this same vector, so a handler added later also reaches messages
     * dispatched after that.
     */
    private Vector handlers = new Vector();

    /**
     * The socket is opened here, so the endpoint address is known before run(); -1 takes a free
     * port.
     */
    public HTTPListener(int port) {
        try {
            // -1 becomes 0, which asks the system for any free port. getLocalPort then reports the
            // one chosen.
            server = new ServerSocket(port == -1 ? 0 : port);
        } catch (IOException e) {
            log.error("Cannot listen on port " + port, e);
        }
    }

    public void addHandler(SOAPRequestHandler handler) {
        handlers.add(handler);
    }

    /**
     * The URL on this machine that peers post to.
     */
    public String getEndpointAddress() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            host = "localhost";
        }
        // A post to this address has the path "/", which parseHeaders stores as an empty endpoint.
        return "http://" + host + ":" + server.getLocalPort() + "/";
    }

    public void run() {
        log.info("Listening at " + getEndpointAddress());
        while (true) {
            try {
                Socket s = server.accept();
                // One thread per connection, so a slow handler holds up only its own sender.
                new Thread(new HTTPListenerWorker(s, handlers)).start();
            } catch (IOException e) {
                log.error("", e);
                // An accept failure, such as a closed socket, ends the listener for good.
                return;
            }
        }
    }
}
