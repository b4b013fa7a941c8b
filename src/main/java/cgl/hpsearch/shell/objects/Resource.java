/*
 * Contract for objects a Flow registers: request spec, usage text and ID.
 */
package cgl.hpsearch.shell.objects;

import cgl.hpsearch.common.objects.RequestSpecification;

public interface Resource{
    public RequestSpecification getRequestSpec();
	public void usage();
	public String getResourceID();
}
