package cgl.axis.services.WSCTX.wsrm_schema;

/**
 * Stand-in for the WS-Context (WS-RM schema) generated ServiceRefType: a service's address.
 */
public class ServiceRefType {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
