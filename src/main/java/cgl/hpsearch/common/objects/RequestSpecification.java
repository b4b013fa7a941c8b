package cgl.hpsearch.common.objects;

/**
 * One activity of a flow: the handler class that runs it and that handler's parameter (XML).
 */
public class RequestSpecification {
    /**
     * Key under which the flow records the handler that runs this activity.
     */
    private String id;
    /**
     * Fully qualified name of an ActivityHandler subclass with a no-argument constructor, loaded
     * by name.
     */
    private String handlerProxy;
    /**
     * Passed unchanged to that handler's init.
     */
    private String parameter;
    private boolean startActivity;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getHandlerProxy() { return handlerProxy; }
    public void setHandlerProxy(String handlerProxy) { this.handlerProxy = handlerProxy; }
    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }
    public boolean getStartActivity() { return startActivity; }
    public void setStartActivity(boolean startActivity) { this.startActivity = startActivity; }
}
