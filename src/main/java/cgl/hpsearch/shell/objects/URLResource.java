/*
 * Wraps a scripted resource whose port list becomes a request for the stream handler. Scripts fill
 * the port array with ResourcePort entries through the port property. getRequestSpec then turns
 * each entry into one StreamComponent, using its subscribe value as the source and its publish
 * value as the destination. It marshals the resulting Stream to XML and packs it, with this
 * resource's id, into a RequestSpecification. The id is generated at construction and can be
 * replaced from script through jsSet_id.
 */
package cgl.hpsearch.shell.objects;

import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.objects.RequestSpecification;
import cgl.hpsearch.common.xml.Stream;
import cgl.hpsearch.common.xml.StreamComponent;

import java.io.StringWriter;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.mozilla.javascript.ScriptableObject;

public class URLResource extends ScriptableObject implements Resource
{
	static Logger log = Logger.getLogger("URLResource");
	private String id;
	private ResourcePort notify;
	private PropertyArray port = new PropertyArray();
	
        public URLResource()
        {

                // ResourcePort is the element class of the port array, under the name "ResourcePort".
                port.setArrayOfClass(ResourcePort.class, "ResourcePort");

		notify = new ResourcePort();
                id = UIDGenerator.getUID();
        }

	public RequestSpecification getRequestSpec()
	{
		Vector resourcePorts = port.getList();
		Stream connector = new Stream();
		connector.setWaitfor(true);
		// An empty port array still yields a marshalled Stream, just one with no components.
		for(int i = 0; i < resourcePorts.size(); i++)
		{
			ResourcePort r = (ResourcePort)resourcePorts.elementAt(i);
			StreamComponent sc = new StreamComponent();
			sc.setSource(r.jsGet_subscribe());
			sc.setDest(r.jsGet_publish());
			connector.addStreamComponent(sc);
		}
		
		StringWriter o = new StringWriter();
		
		// A marshalling failure is only logged, so the request still goes out with whatever text
		// reached the writer, possibly an empty string.
		try
		{
			connector.marshal(o);
		}
		catch(Exception e)
		{
			log.error("", e);
		}

		RequestSpecification f = new RequestSpecification();
		f.setId(id);
		f.setHandlerProxy("cgl.hpsearch.engine.handlers.StreamHandler");
		f.setParameter(o.toString());

		return f;
	}

        public String getClassName()
        {
                return "URLResource";
        }

        public void jsConstructor(){}

        public String jsGet_id()
        {
                return id;
        }

        public Object jsGet_notify()
        {
                return notify;
        }

	public Object jsGet_port()
	{
		return port;
	}

        public void jsSet_id(String newId)
        {
                id = newId;
        }

        public void jsSet_notify(Object value)
        {
                // The value must be a ResourcePort; anything else throws ClassCastException from
                // this cast.
                notify = (ResourcePort) value;
        }
	
	public void jsSet_port(Object value)
	{
		// Replacing the array keeps the caller's object, so the element class set in the
		// constructor applies only if the new array was configured the same way.
		port = (PropertyArray) value;
	}

	public void usage()
	{
		System.out.println("\tUri(name))");
	}
	
	public String getResourceID()	
	{
		return id;
	}

}
