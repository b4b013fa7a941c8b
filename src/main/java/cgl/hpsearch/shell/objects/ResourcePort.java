/*
 * Holds the subscribe and publish topics of one resource port for scripts. Setting a subscribe
 * topic also assigns a unique publish topic when none is set yet, so a port that only subscribes
 * still has somewhere to publish. publishTo overrides that value whenever it is called.
 */
package cgl.hpsearch.shell.objects;

import cgl.hpsearch.common.UIDGenerator;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ResourcePort extends ScriptableObject {
    static Logger log = Logger.getLogger("ResourcePort");
    
    private String publish = "";
    private String subscribe = "";
    
    public ResourcePort() {
    }
    public String getClassName() { return "ResourcePort"; }
    
    public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
        ResourcePort r = new ResourcePort();
        return r;
    }
    
    public static void jsFunction_subscribeFrom (Context cx, Scriptable thisObj, Object[] args, Function funObj){
        ResourcePort r = (ResourcePort)thisObj;
        // A missing or undefined argument logs and leaves both topics unchanged.
        if (args.length == 0 || args[0] == Context.getUndefinedValue()) {
                log.error("subscribe - Incorrect parameter");
        }
        else {
            // Goes through the setter so that the publish default is applied.
            r.jsSet_subscribe ((String) args[0]);
        }
    }
    
    public static void jsFunction_publishTo (Context cx, Scriptable thisObj, Object[] args, Function funObj){
        ResourcePort r = (ResourcePort)thisObj;
        if (args.length == 0 || args[0] == Context.getUndefinedValue()) 
                log.error("publish - Incorrect parameter");
        else 
            r.jsSet_publish ((String) args[0]);
    }
    
    public void jsSet_publish(String value) { publish = value; }
    public String jsGet_publish() { return publish; }

    public void jsSet_subscribe(String value) { 
		subscribe = value; 
		// Assign a unique publish topic if none has been set yet
		if(true == publish.equals(""))	{
			publish = "topic:///CGL/WORKFLOW/topicID-" + UIDGenerator.getUID();
		}
	}
    public String jsGet_subscribe() { return subscribe; }
}
