package cgl.axis.services.WSCTX.wsctx_schema;

/**
 * Stand-in for the WS-Context schema's generated FaultType: a general fault reply, no member of
 * it is read.
 */
public class FaultType {
}
