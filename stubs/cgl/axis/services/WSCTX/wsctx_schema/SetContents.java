package cgl.axis.services.WSCTX.wsctx_schema;

/**
 * Stand-in for the WS-Context schema's generated SetContents request: the context it is about.
 */
public class SetContents {
    private ContextType context;

    public ContextType getContext() {
        return context;
    }

    public void setContext(ContextType context) {
        this.context = context;
    }
}
