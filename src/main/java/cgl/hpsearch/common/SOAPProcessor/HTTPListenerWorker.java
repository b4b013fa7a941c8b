/*
 * Serves one accepted HTTP connection on its own thread. It reads the request into an HTTPPayload
 * and passes a POSTed SOAP envelope to every handler whose supported actions include the
 * envelope's wsa:Action. It then writes an empty reply and closes the socket. The handlers Vector
 * is the listener's own, shared by every worker it starts.
 */
package cgl.hpsearch.common.SOAPProcessor;

import cgl.hpsearch.wsi.schemas.soap11.EnvelopeDocument;
import cgl.hpsearch.wsi.soap11.SOAPFactory;
import cgl.hpsearch.wsi.wsheaders.MessageHeaderFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Serves one connection: reads the request, hands a POSTed envelope to every handler whose
 * supported actions hold its wsa:Action, then answers it.
 */
public class HTTPListenerWorker implements Runnable {
    static Logger log = Logger.getLogger("HTTPListenerWorker");

    private Socket socket;
    private Vector handlers;
    /**
     * Set by parseHeaders, which run calls before reading it, so it is not null there.
     */
    public HTTPPayload payload;

    public HTTPListenerWorker(Socket socket, Vector handlers) {
        this.socket = socket;
        this.handlers = handlers;
    }

    public void run() {
        try {
            parseHeaders(new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")));
            // The handlers run before the answer, so a sender's next message cannot overtake this one.
            try {
                if (payload.getVerb() == HTTPPayload.POST) {
                    dispatch();
                }
            } finally {
                OutputStream out = socket.getOutputStream();
                if (payload.getVerb() == HTTPPayload.POST) {
                    out.write("HTTP/1.1 202 Accepted\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                } else {
                    out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                }
                out.flush();
                socket.close();
            }
        } catch (IOException e) {
            log.error("", e);
        }
    }

    private void dispatch() {
        String action;
        try {
            EnvelopeDocument envDoc = EnvelopeDocument.Factory.parse(payload.getMessage());
            // The action comes from the WS-Addressing headers of the parsed envelope. A body that
            // doesn't parse is logged and no handler runs, though the sender still gets 202.
            action = new MessageHeaderFactory().parse(SOAPFactory.newInstance(envDoc).getHeader()).xGetAction();
        } catch (Exception e) {
            log.error("Not a SOAP envelope: " + payload.getMessage(), e);
            return;
        }
        // Handlers run one after another on this thread, in registration order, and every one that
        // lists the action receives the same payload object.
        for (int i = 0; i < handlers.size(); i++) {
            SOAPRequestHandler h = (SOAPRequestHandler) handlers.elementAt(i);
            if (Arrays.asList(h.getSupportedActions()).contains(action)) {
                h.process(payload);
            }
        }
    }

    /**
     * Reads the request line and headers into payload, then the body through the closing
     * Envelope tag. A read error is logged and leaves what was read so far.
     */
    public void parseHeaders(BufferedReader br) {
        payload = new HTTPPayload();
        try {
            // A request line such as "POST /svc HTTP/1.1" gives verb POST and endpoint "svc".
            String[] request = br.readLine().split(" ");
            payload.verb = request[0].equals("POST") ? HTTPPayload.POST : HTTPPayload.OTHER;
            payload.endpoint = request[1].startsWith("/") ? request[1].substring(1) : request[1];
            String line;
            // Headers end at the first empty line; a repeated header keeps its last value.
            while ((line = br.readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                payload.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            if (payload.verb != HTTPPayload.POST) {
                return;
            }
            StringBuffer body = new StringBuffer();
            int tagStart = -1;
            int c;
            // The body is read char by char until a closing tag ending in "Envelope>", such as
            // "</soapenv:Envelope>", so no Content-Length is needed. tagStart marks the latest '<'
            // so each '>' can test the tag it closes, and anything after that tag is left unread.
            while ((c = br.read()) != -1) {
                body.append((char) c);
                if (c == '<') {
                    tagStart = body.length() - 1;
                } else if (c == '>' && tagStart >= 0) {
                    String tag = body.substring(tagStart);
                    if (tag.startsWith("</") && tag.endsWith("Envelope>")) {
                        break;
                    }
                }
            }
            payload.message = body.toString();
        } catch (IOException e) {
            log.error("", e);
        }
    }
}
