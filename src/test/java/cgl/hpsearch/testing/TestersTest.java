/*
 * Runs the project's tester programs in process and checks how they end: the component suite
 * through a JUnit text runner, and the two schema testers' main methods with System.out captured
 * and root-logger ERROR events collected. Output and appender are restored in a finally block so
 * later tests print and log normally.
 */
package cgl.hpsearch.testing;

import cgl.hpsearch.testing.schemas.PerformanceDataTester;
import cgl.hpsearch.testing.schemas.ServiceSpecTester;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;
import junit.framework.TestResult;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The project's own testers: the component suite and the two schema testers.
 */
public class TestersTest extends TestCase {

    public void testComponentSuite() {
        TestResult r = junit.textui.TestRunner.run(ComponentTester.suite());
        // Exactly one test is expected in ComponentTester.suite; a different count fails here.
        assertEquals(1, r.runCount());
        assertTrue(r.wasSuccessful());
    }

    public void testSchemaTesters() {
        final StringBuffer errors = new StringBuffer();
        AppenderSkeleton a = new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                // Only events at ERROR or above are kept; warnings and info are ignored.
                if (e.getLevel().isGreaterOrEqual(Level.ERROR)) errors.append(e.getRenderedMessage());
            }
            public void close() { }
            public boolean requiresLayout() { return false; }
        };
        Logger.getRootLogger().addAppender(a);
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            PerformanceDataTester.main(new String[0]);
            ServiceSpecTester.main(new String[0]);
        } finally {
            System.setOut(old);
            Logger.getRootLogger().removeAppender(a);
        }
        String s = out.toString();
        assertTrue(s, s.contains("<per:lossrate>0.5</per:lossrate>"));
        assertTrue(s, s.contains("<res:source>src</res:source>"));
        // Empty means no ERROR-level event was logged while the testers ran.
        assertEquals("", errors.toString());
    }
}
