// Stand-in for the service registry that NBDiscover asks (the Axis web service "Registry" with the
// operation Discover(name)): the WSDL addresses registered under a name, read from a file.
package cgl.axis.services.registry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Registry {
    static Logger log = Logger.getLogger("Registry");
    static String file = "conf/registry.conf";

    /** Every address registered under the name, in file order; none for an unknown name. */
    public String[] Discover(String name) throws Exception {
        Vector found = new Vector();
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line);
                if (!line.startsWith("#") && st.countTokens() == 2 && st.nextToken().equals(name)) {
                    found.add(st.nextToken());
                }
            }
        } finally {
            in.close();
        }
        log.info("Discover " + name + ": " + found);
        return (String[]) found.toArray(new String[0]);
    }
}
