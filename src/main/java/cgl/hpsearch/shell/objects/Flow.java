/*
 * Collects resources into one workflow and submits them to the task scheduler engine registered in
 * SystemObjects. addComponents and addStartActivities turn each resource into a
 * RequestSpecification, marked as a start activity or not, and append it to a shared list. start
 * then either logs that list as XML or passes it with the flow id to the engine, keeping the
 * returned FlowHandler. activityHandler and waitUntilFlowCompletes rely on that handler, so they
 * do nothing useful until start has run in submit mode.
 */
package cgl.hpsearch.shell.objects;

import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.objects.RequestSpecification;
import cgl.hpsearch.engine.FlowHandler;
import cgl.hpsearch.engine.TaskSchedulerEngine;

import java.io.StringWriter;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.Marshaller;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Flow extends ScriptableObject {
    static Logger log = Logger.getLogger("Flow");
    
	private	String	id;
	private Vector components = new Vector();
    /**
     * Generated once per flow and exposed read-only as SessionTOPIC.
     */
    private String FlowSessionTOPIC;
    
    /**
     * Set only by start when the flow is submitted; null means not yet submitted, or started in
     * XML-only mode.
     */
    private FlowHandler flowHandler = null;
            
    public Flow() {
        FlowSessionTOPIC = "topic:///CGL/WORKFLOW/FLOW-UID-" + UIDGenerator.getUID();
		id = "FLOW:" + UIDGenerator.getUID();
    }
    
    public String getClassName() { return "Flow"; }
    
    public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
        Flow f = new Flow();
        return f;
    }
    
    /**
     * Every argument must implement Resource; a non-resource argument fails the cast and leaves
     * the earlier ones already registered.
     */
    public static Object jsFunction_addComponents(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        Flow f = (Flow)thisObj;
        for (int i=0; i < args.length; i++) {
            f.registerComponent((Resource)args[i], false/*isStart*/);
        }
       return true;//Checking if there were any errors ...TBD
    }
    
    /**
     * Same as addComponents, but flags each spec as a start activity.
     */
    public static Object jsFunction_addStartActivities(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        Flow f = (Flow)thisObj;
        for (int i=0; i < args.length; i++) {
            f.registerComponent((Resource)args[i], true/*isStart*/);
        }
       return true;//Checking if there were any errors ...TBD
    }
    
    public static void jsFunction_start(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        Flow f = (Flow)thisObj;
		log.debug("Starting Flow:" + f.id);
		
		/*distributed - action*/
		TaskSchedulerEngine wfe = (TaskSchedulerEngine)SystemObjects.getReferenceToObject("CGL.WORKFLOW.WORKFLOWENGINE");
		log.debug("Components:>> " + f.components.size());
		// start needs at least one argument, and only the string "0" selects the dry run that logs
		// each spec as XML. Any other value, including a numeric 0, submits the flow and replaces
		// any earlier handler.
		if (args[0].equals("0")) {
			f.showRequestSpecificationXML(f.components);
		} else {
			f.flowHandler = wfe.processFlowRequest(f.components, f.id);
		}
    }

	public static Object jsFunction_activityHandler(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		Flow f = (Flow)thisObj;
		
		// Returns null until start has submitted the flow.
		if (f.flowHandler == null)	return null;
		
		Resource r = (Resource) args[0];
		// The lookup key comes from the resource's own getResourceID.
		return f.flowHandler.getHandlerID(r.getResourceID());
    }
	
	private void registerComponent(Resource res, boolean startActivity) {
            // The spec is taken once, here, so it reflects the resource's properties as they stand
            // when it is added.
            RequestSpecification filter = res.getRequestSpec();
            filter.setStartActivity(startActivity);
            components.add(filter);
    }

      
	public void jsSet_id(String value) { id = value; }
        public String jsGet_id() { return (id); }
		public String jsGet_SessionTOPIC () { return FlowSessionTOPIC; }
		
	/**	
	Method getStatus.
	@return the flow status as a String
	**/
	public static Object jsFunction_getStatus(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
			Flow f = (Flow)thisObj;
			TaskSchedulerEngine wfe = (TaskSchedulerEngine)SystemObjects.getReferenceToObject("CGL.WORKFLOW.WORKFLOWENGINE");
			// Queries the engine with the current id, which must match the id the flow was
			// submitted under.
			return "Status: " + wfe.getFlowStatus(f.id);
	}
	
	public static void jsFunction_waitUntilFlowCompletes(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			Flow f = (Flow)thisObj;
			// Without a handler the call logs and returns at once instead of blocking.
			if (f.flowHandler == null) {
				log.error("FlowHandler *NOT* defined");
                                return;
			}
			log.debug("Waiting for Flow Completion Notification...");
                        f.flowHandler.waitUntilFlowCompletes();
            //So this is the part of code that is executed synchronously from your script
			log.debug("Flow *COMPLETED* ");
	}
	
	/**
	return a value that be used as a stream id for subscribing to some -service- where a
	new Id hasnt been assigned by the service
	**/
	public static Object jsFunction_getUniqStreamID(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
			// Returns a fresh topic on each call and does not store it on the flow.
			return "topic:///CGL/WORKFLOW/topicID-" + UIDGenerator.getUID();
	}

	private void showRequestSpecificationXML(Vector listOfEvents) {
	    //print the components as XML
		for (int i = 0; i < listOfEvents.size(); i++) {
			RequestSpecification pce = (RequestSpecification)listOfEvents.elementAt(i);
			StringWriter xmlEvent = new StringWriter();
			// A marshalling failure prints the trace and still logs whatever was written, which
			// may be empty.
			try {
				Marshaller m = new Marshaller(xmlEvent);
				m.marshal(pce);
			} catch (Exception e) {
				e.printStackTrace();
			}
			log.debug("Obj: #" + i + "\n-----\n" + xmlEvent.toString());
		}
	
    }
}
