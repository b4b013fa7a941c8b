/*
 * Calls NBDiscover.discover from shell scripts, registering the registry WSDL URL in SystemObjects
 * before each script. setUp does its work once, guarded by errors being null. It starts the shell
 * and a RegistryServer on a free port, and adds a log4j appender that records the NBDiscover
 * logger's ERROR messages into errors.
 */
package cgl.hpsearch.shell.narada;

import cgl.axis.services.registry.RegistryServer;
import cgl.hpsearch.Kernel;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.shell.ShellEngine;

import java.util.Vector;

import junit.framework.TestCase;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * discover() from a script in the shell, against the registry stand-in in-process (serving the
 * shipped conf/registry.conf), and with the registry unreachable.
 */
public class NBDiscoverTest extends TestCase {
    static int registryPort;
    static Vector errors;

    protected void setUp() throws Exception {
        // The static fields keep the registry and appender across tests; later setUp calls return
        // here, so neither is created twice.
        if (errors != null) return;
        errors = new Vector();
        Kernel.startShell();
        registryPort = RegistryServer.start(Kernel.freePort(), "conf/registry.conf").getPort();
        Logger.getLogger("NBDiscover").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                if (e.getLevel() == Level.ERROR) errors.add(e.getRenderedMessage());
            }
            public void close() { }
            public boolean requiresLayout() { return false; }
        });
    }

    String discover(String registryWSDL, String script) {
        SystemObjects.register("CGL.HPSEARCH.REGISTRY.WSDL", registryWSDL);
        return ShellEngine.executeScript(Kernel.newScope(), script);
    }

    public void testDiscover() throws Exception {
        String wsdl = "http://localhost:" + registryPort + "/Registry?wsdl";
        // The shipped registry.conf must list ShellWS exactly once, at this address.
        assertEquals("1 http://localhost:8085/ShellWS?wsdl",
                discover(wsdl, "var d = new NBDiscover().discover('ShellWS'); d.length + ' ' + d[0]"));
        assertEquals("0", discover(wsdl, "new NBDiscover().discover('NoSuchService').length"));
    }

    public void testRegistryUnreachable() throws Exception {
        errors.clear();
        // A fresh free port where nothing listens makes the registry unreachable.
        String wsdl = "http://localhost:" + Kernel.freePort() + "/Registry?wsdl";
        // discover must return null instead of throwing, and log the parse error checked below.
        assertEquals("true", discover(wsdl, "new NBDiscover().discover('ShellWS') === null"));
        assertTrue(errors.contains("Error parsing Registry WSDL"));
    }
}
