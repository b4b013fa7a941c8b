package cgl.axis.services.WSCTX.wsctx_schema;

/**
 * Stand-in for the WS-Context schema's generated UnknownContextFault: the reply to a request for
 * a context the service does not hold, no member of it is read.
 */
public class UnknownContextFault {
}
