/*
 * Issues random-based UUIDs as plain strings, as strings with a "uuid:" prefix, or as non-negative
 * ints.
 */
package cgl.hpsearch.common;

import org.doomdark.uuid.UUIDGenerator;

/**
 * Unique identifiers for flows, resources, messages and broker entities.
 */
public class UIDGenerator {
    private static UUIDGenerator gen = UUIDGenerator.getInstance();

    public static String getUID() {
        return gen.generateRandomBasedUUID().toString();
    }

    public static String getUUID() {
        return "uuid:" + gen.generateRandomBasedUUID().toString();
    }

    public static int getIntId() {
        // The mask clears the sign bit, so a hash of -5 becomes 2147483643.
        return gen.generateRandomBasedUUID().hashCode() & Integer.MAX_VALUE;
    }
}
