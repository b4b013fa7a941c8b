/*
 * Copies data from each source URI to its dest URI, one thread per pair, with URIUtils opening
 * both ends. init parses the Castor Stream spec and opens every stream up front, so a bad URI
 * fails the activity before any copy begins. run starts all threads and, when waitfor is set,
 * joins them before returning. Each thread copies until end of input, then closes both streams.
 */
package cgl.hpsearch.engine.handlers;

import cgl.hpsearch.common.xml.Stream;
import cgl.hpsearch.common.xml.StreamComponent;
import cgl.hpsearch.engine.ActivityHandler;
import cgl.hpsearch.engine.URIBindings.URIUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Runs a URLResource: copies what each stream component's source URI yields to its dest URI.
 */
public class StreamHandler extends ActivityHandler {
    static Logger log = Logger.getLogger("StreamHandler");
    private Stream stream;
    private Thread[] copies;

    public void init(String parameter) throws Exception {
        stream = (Stream) new Unmarshaller(Stream.class).unmarshal(new StringReader(parameter));
        StreamComponent[] sc = stream.getStreamComponent();
        copies = new Thread[sc.length];
        for (int i = 0; i < sc.length; i++) {
            final String source = sc[i].getSource(), dest = sc[i].getDest();
            // Opening here rather than in the thread means a topic source is already subscribed
            // before run starts any copy.
            final InputStream in = URIUtils.getInputStream(source);
            final OutputStream out = URIUtils.getOutputStream(dest);
            if (in == null || out == null) {
                throw new Exception("Cannot open " + source + " -> " + dest);
            }
            copies[i] = new Thread("copy " + source) {
                public void run() {
                    try {
                        byte[] b = new byte[2048];
                        int n;
                        // read gives -1 only at end of stream. A topic source ends at its EOS
                        // message, and out.close then sends an EOS of its own to a topic dest.
                        while ((n = in.read(b)) != -1) {
                            out.write(b, 0, n);
                        }
                        in.close();
                        out.close();
                        log.info("Copied " + source + " -> " + dest);
                    } catch (Exception e) {
                        // A failed copy is only logged; run still returns normally.
                        log.error("Copy " + source + " -> " + dest + " failed", e);
                    }
                }
            };
        }
    }

    public void run() throws Exception {
        for (int i = 0; i < copies.length; i++) {
            copies[i].start();
        }
        // Without waitfor, run returns at once and the copies go on in their own threads.
        if (stream.getWaitfor()) {
            for (int i = 0; i < copies.length; i++) {
                copies[i].join();
            }
        }
    }
}
