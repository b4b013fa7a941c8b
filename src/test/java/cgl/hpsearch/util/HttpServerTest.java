/*
 * Starts one HttpServer for the whole run on a free port, serving a temp directory that holds
 * hello.txt and a sub folder, then sends raw HTTP over sockets and checks the text written back.
 * setUp starts the server once, guarded by the static root, and polls until the port accepts
 * connections. exchange collects all output until the server closes the connection or 5 s pass
 * with no data.
 */
package cgl.hpsearch.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import junit.framework.TestCase;

/**
 * Drives HttpServer over a socket through its outcomes.
 */
public class HttpServerTest extends TestCase {
    static int port;
    static File root;

    protected void setUp() throws Exception {
        // Static fields keep one server across test methods; each later setUp returns at once.
        if (root != null) return;
        root = Files.createTempDirectory("httproot").toFile();
        new File(root, "sub").mkdir();
        FileWriter w = new FileWriter(new File(root, "hello.txt"));
        w.write("hello world");
        w.close();
        // Binding port 0 makes the system pick a free port, which is then released for the server
        // to take.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        Thread t = new Thread() {
            // The server runs on a daemon thread so the test thread can go on to connect.
            public void run() { new HttpServer(port, root.getPath()).startServer(); }
        };
        t.setDaemon(true);
        t.start();
        // Tries up to 50 connects 100 ms apart, about 5 s, returning on the first success; if none
        // succeeds setUp still returns and the tests fail when they connect.
        for (int i = 0; i < 50; i++) {
            try { new Socket("localhost", port).close(); return; } catch (Exception e) { Thread.sleep(100); }
        }
    }

    /** Sends the requests on one connection and returns everything the server wrote. */
    static String exchange(String requests) throws Exception {
        Socket s = new Socket("localhost", port);
        // With keep-alive the server may leave the socket open, so this 5 s read timeout, not end
        // of stream, can be what ends reading.
        s.setSoTimeout(5000);
        OutputStream out = s.getOutputStream();
        out.write(requests.getBytes());
        out.flush();
        InputStream in = s.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        // Reads until end of stream; a SocketTimeoutException is swallowed so whatever arrived
        // before it is still returned.
        try {
            while ((n = in.read(b)) != -1) got.write(b, 0, n);
        } catch (java.net.SocketTimeoutException e) { }
        s.close();
        return got.toString();
    }

    public void testServesFileAndListing() throws Exception {
        String r = exchange("GET /hello.txt HTTP/1.0\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 200 OK"));
        // hello world is 11 bytes, matching Content-Length 11.
        assertTrue(r, r.contains("Content-Length: 11\r\n"));
        assertTrue(r, r.contains("Content-type: text/plain"));
        assertTrue(r, r.endsWith("\r\n\r\nhello world"));

        FileWriter w = new FileWriter(new File(root, "a b.txt"));
        w.write("spaced");
        w.close();
        // The %20 in the path is decoded to a space to find a b.txt.
        r = exchange("GET /a%20b.txt HTTP/1.0\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 200 OK"));
        assertTrue(r, r.endsWith("\r\n\r\nspaced"));

        // The root path yields an HTML directory listing, with sub marked DIR.
        r = exchange("GET / HTTP/1.0\r\n\r\n");
        assertTrue(r, r.startsWith("HTTP/1.1 200 OK"));
        assertTrue(r, r.contains("Content-Type: text/html"));
        assertTrue(r, r.contains(">hello.txt</a>"));
        assertTrue(r, r.contains(">sub</a></td><td><b>DIR</b>"));
    }

    public void testErrors() throws Exception {
        // A path climbing above root gets 403, a missing file 404, a method other than GET 400, a
        // request line with no version 400, and HTTP/1.1 without a Host header 400.
        assertTrue(exchange("GET /../../etc/passwd HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 403"));
        assertTrue(exchange("GET /missing.txt HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 404"));
        assertTrue(exchange("POST /hello.txt HTTP/1.0\r\n\r\n").startsWith("HTTP/1.1 400"));
        assertTrue(exchange("GET /hello.txt\r\n\r\n").startsWith("HTTP/1.1 400"));
        assertTrue(exchange("GET /hello.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400"));
    }

    public void testKeepAlive() throws Exception {
        // Two HTTP/1.1 requests on one socket: the first keeps the connection open and the second
        // asks to close it, so both bodies arrive and then the stream ends.
        String r = exchange("GET /hello.txt HTTP/1.1\r\nHost: localhost\r\n\r\n"
                + "GET /hello.txt HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        assertTrue(r, r.contains("Connection: Keep-Alive"));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of hello world bodies, here 2.
        assertEquals(r, 2, r.split("hello world", -1).length - 1);
        assertTrue(r, r.contains("Connection: Close"));
    }
}
