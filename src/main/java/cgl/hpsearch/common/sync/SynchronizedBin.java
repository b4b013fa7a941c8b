package cgl.hpsearch.common.sync;

import java.util.LinkedList;

/**
 * Hands values from one thread to another: get blocks until a value has been put. Values put
 * before anyone waits are kept, in order.
 */
public class SynchronizedBin {
    private LinkedList values = new LinkedList();

    public synchronized void put(Object value) {
        values.addLast(value);
        // Wakes every waiter. Each one rechecks for a value, so only as many return as there are
        // values.
        notifyAll();
    }

    public synchronized Object get() {
        while (values.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and null returned, so null can mean interrupted
                // as well as a null put.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return values.removeFirst();
    }
}
