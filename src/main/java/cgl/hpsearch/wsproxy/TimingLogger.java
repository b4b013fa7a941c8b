/*
 * Appends labelled timing values, with fixed three-decimal formatting, to a per-id log file.
 * initTimingLogger must be called before printTiming or close.
 */
package cgl.hpsearch.wsproxy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;

public class TimingLogger {
    static Logger log = Logger.getLogger("TimingLogger");
    OutputStream out;
    DecimalFormat format;
    public void initTimingLogger(String id) {
        try {
            out = new FileOutputStream("/u/wsuser/WSProxyLog-" + id + ".log");
        } catch (IOException e) {
            log.error("", e);
            // the timings are dropped when the log cannot be opened
            out = OutputStream.nullOutputStream();
        }
        format = new DecimalFormat();
        format.setMinimumFractionDigits(3);
        format.setMaximumFractionDigits(3);
    }

    public void printTiming(String element, double time) {
        try {
            // Writes the label followed directly by the number; for example, ("parse ", 1.5) gives
            // "parse 1.500". A write failure ends the process.
            out.write((element + format.format(time) + "\n").getBytes());
            out.flush();
        } catch (IOException e) {
            log.error("", e);
            System.exit(-1);
        }
    }

    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            log.error("", e);
        }
    }
}
