/*
 * Exposes a WSDL-driven SOAP client to scripts. Setting the wsdl property hands the URL to a
 * SOAPClient for parsing. invoke then passes an operation name and stringified arguments to that
 * client and maps the results back to script values: no result gives null, one result is returned
 * directly, and several become a script array.
 */
package cgl.hpsearch.shell.objects;

import cgl.hpsearch.common.SOAPClient;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WSDL extends ScriptableObject
{
	static Logger log = Logger.getLogger("WSDL");
	private String wsdlURL;
	private SOAPClient sc;

	public WSDL()
	{
		sc = new SOAPClient();	
	}

	static public Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr)
	{
		WSDL w = new WSDL();

		// With no argument or an undefined one, the URL is left empty and the client is never
		// given a WSDL to parse.
		if(args.length == 0 || args[0] == cx.getUndefinedValue())
			w.wsdlURL = "";
		else
			w.jsSet_wsdl(Context.toString(args[0]));
		
		return w;
	}

	public String getClassName()
	{
		return "WSDL";
	}

        public void jsSet_wsdl(String url)
	{
		wsdlURL = url;
		// A parse failure is only logged; the property still reports the new URL.
		boolean status = sc.setWSDL(wsdlURL);
		if (status) log.debug("Parsing successful");
		else log.warn("Parsing un-successful");
        }

	public String jsGet_wsdl()
	{
		return wsdlURL;
	}

	static public Object jsFunction_invoke(Context _cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		WSDL w = (WSDL) thisObj;
		
		// The first argument must already be a Java String naming the operation; every later
		// argument is sent as its toString form, so invoke(op, a, b) sends two strings.
		String function = (String)args[0];
		
		String[] params = new String[args.length -1];

		for(int i = 1; i < args.length; i++)
			params[i-1] = args[i].toString();
			
		try
		{
			Object[] result = w.sc.invoke(function, params);

			if(result.length == 0)
				return null;

			if(result.length == 1)	
				return result[0];

			return _cx.newArray(thisObj, result);
		}
		catch(Exception e)
		{
			// Client failures also come back as null, indistinguishable from an empty result.
			log.error("", e);
			return null;
		}
	}

	static public void jsFunction_show(Context _cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		WSDL w = (WSDL) thisObj;

		String output = w.sc.show();
	
		System.out.println(output);
	}
	
}
