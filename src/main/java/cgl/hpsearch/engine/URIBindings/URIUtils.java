package cgl.hpsearch.engine.URIBindings;

import cgl.hpsearch.common.SystemObjects;
import cgl.narada.jms.NBJmsInitializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;

/**
 * Maps URIs to streams: file: and http: URIs, and topic:///PATH, the broker topic /PATH. A topic
 * stream carries the bytes in messages and marks its end with a message of the EOS property.
 */
public class URIUtils {
    static Logger log = Logger.getLogger("URIUtils");
    static final String TOPIC = "topic://";
    static final String EOS = "EOS";

    /**
     * Returns null, logged, when the URI can't be opened.
     */
    public static InputStream getInputStream(String uri) {
        try {
            if (uri.startsWith(TOPIC)) {
                return new TopicInputStream(uri.substring(TOPIC.length()));
            }
            return new URL(uri).openStream();
        } catch (Exception e) {
            log.error("Unable to read " + uri, e);
            return null;
        }
    }

    public static OutputStream getOutputStream(String uri) {
        try {
            if (uri.startsWith(TOPIC)) {
                return new TopicOutputStream(uri.substring(TOPIC.length()));
            }
            return new FileOutputStream(new URL(uri).getPath());
        } catch (Exception e) {
            log.error("Unable to write " + uri, e);
            return null;
        }
    }

    /**
     * The one-element array acts as an out-parameter: the caller keeps the connection so that its
     * close can shut it, while the session is returned.
     */
    static TopicSession openSession(TopicConnection[] conn) throws Exception {
        Properties props = new Properties();
        props.put("hostname", SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_HOST"));
        props.put("portnum", SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_PORT"));
        conn[0] = new NBJmsInitializer(props, "niotcp", 0).lookup().createTopicConnection();
        // The connection must be started before the subscriber can receive any message.
        conn[0].start();
        return conn[0].createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    static class TopicInputStream extends InputStream {
        private TopicConnection[] conn = new TopicConnection[1];
        private TopicSubscriber subscriber;
        private BytesMessage current;
        private boolean ended = false;

        TopicInputStream(String topic) throws Exception {
            TopicSession session = openSession(conn);
            // The subscription exists from here on; a subscriber created this way gets only
            // messages published after it exists.
            subscriber = session.createSubscriber(session.createTopic(topic));
        }

        public int read() throws IOException {
            byte[] b = new byte[1];
            // Masking gives 0..255, so a byte 0xFF reads as 255 rather than -1, which would mean
            // end of stream.
            return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xff);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            try {
                while (!ended) {
                    if (current != null) {
                        // readBytes always fills from index 0, so when off is not 0 the bytes go
                        // through a scratch array and are then copied to b at off.
                        byte[] to = (off == 0) ? b : new byte[len];
                        // readBytes returns -1 once the body is used up, and the loop then
                        // receives the next message. For example, a 5000-byte message read with
                        // len 2048 gives 2048, 2048, 904, then a new message.
                        int n = current.readBytes(to, len);
                        if (n > 0) {
                            if (to != b) System.arraycopy(to, 0, b, off, n);
                            return n;
                        }
                    }
                    // Blocks until a message arrives. A message that is not a BytesMessage fails
                    // the cast and surfaces as an IOException.
                    current = (BytesMessage) subscriber.receive();
                    // Null or an EOS-flagged message ends the stream: close sets ended, so the
                    // loop exits and -1 is returned. The EOS message's body is never read.
                    if (current == null || current.propertyExists(EOS)) {
                        close();
                    }
                }
                return -1;
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
        }

        public void close() {
            // Also called by read at end of stream. Closing the connection also closes its session
            // and subscriber.
            ended = true;
            current = null;
            try {
                conn[0].close();
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    static class TopicOutputStream extends OutputStream {
        private TopicConnection[] conn = new TopicConnection[1];
        private TopicSession session;
        private TopicPublisher publisher;

        TopicOutputStream(String topic) throws Exception {
            session = openSession(conn);
            publisher = session.createPublisher(session.createTopic(topic));
        }

        public void write(int b) throws IOException {
            // Even a single byte becomes one whole message.
            write(new byte[] {(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            try {
                // One message per call, holding len bytes from off. A reader may see other
                // boundaries, since read returns at most len bytes of a message at a time.
                BytesMessage m = session.createBytesMessage();
                m.writeBytes(b, off, len);
                publisher.publish(m);
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
        }

        public void close() throws IOException {
            // session is cleared in finally, so a second close, even after a failed one, sends no
            // second EOS.
            if (session == null) return;
            try {
                BytesMessage m = session.createBytesMessage();
                // The EOS message has an empty body; only this property marks it.
                m.setBooleanProperty(EOS, true);
                publisher.publish(m);
                conn[0].close();
            } catch (Exception e) {
                throw new IOException(e.toString());
            } finally {
                session = null;
            }
        }
    }
}
