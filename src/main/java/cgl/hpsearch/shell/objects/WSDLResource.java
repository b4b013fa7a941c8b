/*
 * Describes a single web-service call for the engine. The wsdl, operation and param values set
 * from script are copied into a WSHandlerSpec, with the params kept in array order. That spec is
 * marshalled to XML and wrapped in a RequestSpecification that names the SimpleWSHandler proxy and
 * carries the id generated at construction.
 */
package cgl.hpsearch.shell.objects;

import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.objects.RequestSpecification;
import cgl.hpsearch.common.xml.WSHandlerSpec;

import java.io.StringWriter;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.mozilla.javascript.ScriptableObject;

public class WSDLResource extends ScriptableObject implements Resource
{
	static Logger log = Logger.getLogger("WSDLResource");
	private String id;
	private String wsdl, operation;
	private PropertyArray param = new PropertyArray();

	public WSDLResource()
	{
		// Each param entry is later cast to String when the request is built.
		param.setArrayOfClass(String.class, "String");
		id = UIDGenerator.getUID();
	}

	public void jsConstructor()
	{}

	public String getClassName()
	{
		return "WSDLResource";
	}

	public RequestSpecification getRequestSpec()
	{
		cgl.hpsearch.common.xml.Parameters params = new cgl.hpsearch.common.xml.Parameters();

                Vector paramsList = param.getList();

                        // Every param entry is cast to String here, so a non-string entry throws
                        // ClassCastException while the request is being built.
                        for(int i = 0; i < paramsList.size(); i++)
                                params.addParam((String)paramsList.elementAt(i));

		WSHandlerSpec ws = new WSHandlerSpec();
		// Unset wsdl or operation values are passed through as null.
		ws.setWsdl(wsdl);
		ws.setOperation(operation);
		ws.setParameters(params);

		StringWriter o = new StringWriter();

		try
		{
			// A marshalling failure is only logged, and the request carries whatever text was
			// written, possibly an empty string.
			ws.marshal(o);
		}
		catch(Exception e)
		{
			log.error("", e);
		}

		RequestSpecification rs = new RequestSpecification();
		rs.setHandlerProxy("cgl.hpsearch.engine.handlers.SimpleWSHandler");
		rs.setId(id);
		rs.setParameter(o.toString());
		return rs;
	}

	public void usage()
	{
		System.out.println("\tWSDLResource()");
	}
	
	public String getResourceID()	
	{
		return id;
	}
	
	public String jsGet_operation()
	{
		return operation;
	}
	
	public void jsSet_operation(String _operation)
	{
		operation = _operation;
	}

	public Object jsGet_param()
	{
		return param;
	}

	public void jsSet_param(Object param)
	{
		// The replacement must be a PropertyArray, and its entries must be Strings for
		// getRequestSpec to succeed.
		this.param = (PropertyArray)param;
	}
	
	public String jsGet_wsdl()
	{
		return wsdl;
	}

	public void jsSet_wsdl(String _wsdl)
	{
		wsdl= _wsdl;
	}

}
