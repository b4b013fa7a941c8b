package cgl.hpsearch.wsi.utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;

/**
 * Posts a SOAP message over HTTP without waiting for a SOAP reply: replies, if any, come back
 * to the sender's own listener.
 */
public class SOAPMessageSender {
    static Logger log = Logger.getLogger("SOAPMessageSender");

    /**
     * Failures, including a non-2xx status, are only logged.
     */
    public static void sendMessage(SOAPMessage msg, String to) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(to).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 over HTTP needs a SOAPAction header. It is left empty because routing uses
            // wsa:Action in the envelope.
            conn.setRequestProperty("SOAPAction", "\"\"");
            OutputStream out = conn.getOutputStream();
            msg.writeTo(out);
            out.close();
            // Reading the status completes the exchange. For example, 200, 202 and 204 all give
            // status/100 == 2.
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                log.error("POST to " + to + " answered " + status);
            }
            conn.disconnect();
        } catch (Exception e) {
            log.error("Sending to " + to + " failed", e);
        }
    }
}
