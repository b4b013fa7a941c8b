package cgl.axis.services.WSCTX.wsctx_schema;

import org.apache.axis.types.URI;

/**
 * Stand-in for the WS-Context schema's generated ContextIdentifierType: the context's URI.
 */
public class ContextIdentifierType {
    private URI _value;

    public URI get_value() {
        return _value;
    }

    public void set_value(URI _value) {
        this._value = _value;
    }
}
