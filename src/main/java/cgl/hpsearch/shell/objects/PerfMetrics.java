/*
 * Exposes broker performance data to scripts through an NBPerfData store built from the broker
 * host and port held in SystemObjects. The monitoring flag guards startReceivingEvents and
 * stopReceivingEvents so that repeated calls are skipped. The query methods read the store and
 * return its string results as JavaScript arrays in the caller's top-level scope.
 */
package cgl.hpsearch.shell.objects;

import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.shell.narada.NBPerfData;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class PerfMetrics extends ScriptableObject {
    static Logger log = Logger.getLogger("PerfMetrics");

    private NBPerfData perfDataStore;
    private boolean monitoring;
    
    /*** JavaScript Constructor. Takes the broker host/port
     * from SystemObjects
     *@jsCtor**/
    public void jsConstructor() {
    	// The defaults apply only if a lookup throws; a lookup that returns null replaces them
    	// with null.
    	String hostname = "localhost", port = "3045";
    	try {
    		hostname = (String) SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_HOST");
    		port = (String) SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_PORT");
    	} catch (Exception e) {
    		log.error("Unable to get BROKER_HOST/BROKER_PORT from SystemObjects", e);
    	}
    	
    	// The store is created here and the script methods read it, so the constructor must have
    	// run first.
    	perfDataStore = new NBPerfData(hostname, port);
    	
    	// The flag starts true without calling startReceivingEvents, so startMonitoring returns at
    	// once until stopMonitoring has cleared it.
    	this.monitoring = true;
    }
    
    public String getClassName() { return "PerfMetrics";}

    public static void jsFunction_startMonitoring(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        PerfMetrics pm = (PerfMetrics)thisObj;
        // A start while already monitoring is skipped.
        if(true == pm.monitoring) {
        	//no operation required
        	return;
        } else {
        	boolean result = pm.perfDataStore.startReceivingEvents();
        	if(true == result) {
        		log.info("Monitoring Started");
        	} else {
        		log.error("Unable to start monitoring");
        	}
        }
        // The flag is set even when starting failed, so a later start is skipped and a stop will
        // still be attempted.
        pm.monitoring = true;
    }

    public static void jsFunction_stopMonitoring(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        PerfMetrics pm = (PerfMetrics)thisObj;
        if(false == pm.monitoring) {
        	//no operation required
        	return;
        } else {
        	boolean result = pm.perfDataStore.stopReceivingEvents();
        	if(true == result) {
        		log.info("Monitoring Stopped");
        	} else {
        		log.error("Unable to stop monitoring");
        	}
        }
        
        // Likewise, the flag is cleared even if stopping failed.
        pm.monitoring = false;
    }

    public static void jsFunction_printTree(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        PerfMetrics pm = (PerfMetrics)thisObj;
        pm.perfDataStore.printTree();
    }
    
    public static Object jsFunction_getNodes(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    	PerfMetrics pm = (PerfMetrics)thisObj;
    	String[] result = pm.perfDataStore.getNodes();
    	Context ctx = Context.getCurrentContext();
    	Scriptable scope = ScriptableObject.getTopLevelScope(thisObj);
    	// asList(...).toArray() yields an Object[] of the strings, which newArray turns into a
    	// JavaScript array rooted in the top-level scope.
    	return ctx.newArray(scope, java.util.Arrays.asList(result).toArray());
    }
    
    public static Object jsFunction_getLinks(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    	PerfMetrics pm = (PerfMetrics)thisObj;
    	// The first argument must be a string node id.
    	String nodeid = (String)args[0];
    	String[] result = pm.perfDataStore.getLinks(nodeid);
    	Context ctx = Context.getCurrentContext();
    	Scriptable scope = ScriptableObject.getTopLevelScope(thisObj);
    	return ctx.newArray(scope, java.util.Arrays.asList(result).toArray());
    }
    
    public static Object jsFunction_query(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    	PerfMetrics pm = (PerfMetrics)thisObj;
    	String query = (String)args[0];
    	// The query text is passed to the store as given, and the results keep the store's order.
    	String[] results = pm.perfDataStore.query(query);
    	
    	Context ctx = Context.getCurrentContext();
    	Scriptable scope = ScriptableObject.getTopLevelScope(thisObj);
    	return ctx.newArray(scope, java.util.Arrays.asList(results).toArray());
    }
}
