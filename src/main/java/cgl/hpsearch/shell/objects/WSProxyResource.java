/*
 * Builds one proxy-service description that script calls fill step by step. The constructor sets
 * the service ID and endpoint; setInput and setOutput add names; setParameter adds name/value
 * pairs; and setErrorHandler adds error-to-action mappings. getServiceDescription and
 * getRequestSpec both marshal that same accumulated spec to XML, and getRequestSpec wraps it with
 * the resource id and the WSProxyHandler proxy name. Because the spec is mutable shared state, a
 * request reflects only the calls made before it was built.
 */
package cgl.hpsearch.shell.objects;

import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.objects.RequestSpecification;
import cgl.hpsearch.common.xml.ErrorMap;
import cgl.hpsearch.common.xml.Parameter;
import cgl.hpsearch.common.xml.WSProxySpec;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WSProxyResource extends ScriptableObject implements Resource
{
	static Logger log = Logger.getLogger("WSProxyResource");
	private String id;
	
	/**
	 * Single spec that every setter appends to and both marshalling methods read.
	 */
	private WSProxySpec wsParams = new WSProxySpec();

	public WSProxyResource()
	{
		id = UIDGenerator.getUID();
	}

	static public void jsFunction_setInput(Context _cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		WSProxyResource w = (WSProxyResource) thisObj;
		
		// The argument must be a Java String; an empty one is logged and nothing is added.
		String param = (String)args[0];

		if(param.equals(""))
		{
			log.error("Input cannot be empty");
			return;
		}
		
		w.wsParams.addInput(param);
	}

	static public void jsFunction_setOutput(Context _cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		WSProxyResource w = (WSProxyResource) thisObj;
	
		String param = (String)args[0];
			
		if(param.equals(""))
		{
			log.error("Output cannot be empty");
			return;
		}

		w.wsParams.addOutput(param);

	}

	static public void jsFunction_setParameter(Context _cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		WSProxyResource w = (WSProxyResource) thisObj;
		
		String param = (String)args[0];
		String value = (String)args[1];
		
		// Unlike setInput and setOutput, an empty name is only logged and the parameter is still
		// added under that empty name.
		if(param.equals(""))
			log.error("Parameter name cannot be null");

		Parameter p = new Parameter();
		p.setName(param);
		p.setValue(value);
		
		w.wsParams.addParameter(p);
	}


	/**
	 * An empty action becomes "continue". An action ending in "()" is treated as a function: the
	 * text before "(" is evaluated in the calling script's scope and its string form is stored as the
	 * script. For "retry()" that evaluates "retry". If the result is null or evaluation throws,
	 * the mapping falls back to a plain "continue" action with an empty script.
	 */
	static public void jsFunction_setErrorHandler(Context _cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		WSProxyResource w = (WSProxyResource) thisObj;
		
		System.out.println("Setting Error handler mapping:: ");
		
		String error = (String)args[0];
		String action = (String)args[1];
		
		// An empty error name is likewise only logged, and the mapping is still stored.
		if(error.equals(""))
			log.error("Error name cannot be null");

		// Defaulting happens before the suffix check, so an empty action is stored as an ACTION of
		// type continue.
		if(action.equals(""))
			action = "continue";
	
		ErrorMap ea = new ErrorMap();	
		ea.setError(error);
		ea.setAction(action);

		if(action.endsWith("()"))
		{
			ea.setActionType("FUNCTION");
			try
			{
				String func = action.substring(0, action.indexOf("("));
	
				// Evaluating in the top call scope lets the name resolve to functions defined in
				// the script that made this call.
				Object o = _cx.evaluateString(org.mozilla.javascript.ScriptRuntime.getTopCallScope(_cx), func, "", 1, null);
				if(o != null)
				{
					log.info("Registering: " + Context.toString(o));
					String script = Context.toString(o);
					ea.setScript(script);
				}
				else
				{
					log.warn("Function {" + func + "} NOT found. Setting ACTION == DEFAULT");
					ea.setScript("");
					ea.setAction("continue");
					ea.setActionType("ACTION");
				}
			}
			catch(Exception e)
			{
				log.warn("No such function: Setting ACTION == DEFAULT", e);
				ea.setScript("");
                                ea.setAction("continue");
                                ea.setActionType("ACTION");
			}
		}
		else
		{
			ea.setActionType("ACTION");
			ea.setScript("");
		}	
		
		w.wsParams.addErrorMap(ea);
	}

	static public Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr)
	{
		WSProxyResource w = new WSProxyResource();
		
		// A wrong argument count is only logged; the object is still returned with the service ID
		// and endpoint unset.
		if(args.length != 2 || args[0] == cx.getUndefinedValue()   || args[1] == cx.getUndefinedValue())
				log.fatal("WSProxyResource(serviceID, endPointURI)");
		else
		{
			w.wsParams.setServiceID(Context.toString(args[0]));	
			w.wsParams.setEndPointURI(Context.toString(args[1]));
		}	

		return w;
	}

	public String getClassName()
	{
		return "WSProxyResource";
	}

	static public String jsFunction_getServiceDescription(Context _cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		WSProxyResource w = (WSProxyResource) thisObj;
		
		StringWriter sw = new StringWriter();
		
		try
		{
			// Besides returning the XML, this prints the endpoint and the XML to standard output;
			// on failure the caller receives the literal string "ERROR".
			System.out.println(w.wsParams.getEndPointURI());
	
			w.wsParams.marshal(sw);
		
			System.out.println(sw.toString());
			return sw.toString();
		}
		
		catch(Exception e)
		{
			log.error("Marshalling Error: ", e);
			return "ERROR";
		}
	}
	
	public RequestSpecification getRequestSpec()
        {
		RequestSpecification f = new RequestSpecification();
                f.setId(id);

		StringWriter o = new StringWriter();

		try
		{
			// A marshalling failure is only logged, and the request is still returned with
			// whatever text was written.
			wsParams.marshal(o);
		}
		catch(Exception e)
		{
			log.error("", e);
		}

		f.setHandlerProxy("cgl.hpsearch.engine.handlers.WSProxyHandler");
		f.setParameter(o.toString());
		
	        return f;
	}

	public void usage()
	{
		System.out.println("\tWSProxyResource(serviceID, endpointURI)");
	}
	
	public String getResourceID()	
	{
		return id;
	}
}
