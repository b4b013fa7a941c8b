/*
 * Checks that SynchronizedBin hands values from put to get, including to a get that runs before
 * another thread has called put.
 */
package cgl.hpsearch.common.sync;

import junit.framework.TestCase;

public class SynchronizedBinTest extends TestCase {

    public void testHandsValuesAcrossThreads() throws Exception {
        final SynchronizedBin bin = new SynchronizedBin();
        bin.put("early");
        assertEquals("early", bin.get());

        Thread t = new Thread() {
            public void run() {
                try { Thread.sleep(200); } catch (InterruptedException e) { }
                bin.put("late");
            }
        };
        t.start();
        // This only passes if get waits for the thread's put after its 200 ms sleep and the first
        // get did not leave "early" behind.
        assertEquals("late", bin.get());
    }
}
