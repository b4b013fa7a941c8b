/*
 * Shared constants: the transport protocol name and the factory's request and response topics.
 */
package cgl.hpsearch.nb4ws;

public class Defaults
{
    public static final String PROTOCOL = "niotcp";
    public static final int INPUT = 0;
    public static final int OUTPUT= 1;
    public static String IN = "/CGL/HPSEARCH/NB4WS/Factory/REQUEST";
    public static String OUT = "/CGL/HPSEARCH/NB4WS/Factory/RESPONSE";
}
