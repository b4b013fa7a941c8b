/*
 * Boots the JVM-wide state once: log4j from the classpath, then the shared objects and every
 * setting of HOME/conf/hpsearch.properties into SystemObjects, where components look them up by
 * name.
 */
package cgl.hpsearch.common;

import cgl.hpsearch.common.sync.SynchronizedBin;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Initializes the system once per JVM: log4j, the settings of conf/hpsearch.properties and the
 * shared objects that the components read from SystemObjects.
 */
public class Sys {
    static Logger log = Logger.getLogger("Sys");
    private static boolean booted = false;

    public static synchronized void BootStrap() {
        if (booted) {
            return;
        }
        // Set before the work, so a second caller, or a retry after a failure below, returns at
        // once.
        booted = true;
        PropertyConfigurator.configure(Sys.class.getResource("/log4j.properties"));

        // HOME comes from the cgl.hpsearch.home system property, or else the working directory.
        String home = System.getProperty("cgl.hpsearch.home", ".");
        SystemObjects.register("CGL.HPSEARCH.HOME", home);
        SystemObjects.register("SYSTEM.FILESEPARATOR", File.separator);
        SystemObjects.register("CGL.HPSEARCH.WSCONTEXT.BIN", new SynchronizedBin());

        // every setting is registered under its own name
        Properties props = new Properties();
        File conf = new File(new File(home, "conf"), "hpsearch.properties");
        try (FileInputStream in = new FileInputStream(conf)) {
            props.load(in);
        } catch (Exception e) {
            // A missing or unreadable file is logged, and boot goes on with only the three entries
            // above.
            log.error("Unable to read " + conf, e);
        }
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            // Settings register after the fixed entries, so a setting with one of their names
            // replaces it. Values are trimmed, so "a = x " registers a as "x".
            SystemObjects.register(name, props.getProperty(name).trim());
        }
        log.info("Initialized, home: " + home);
    }
}
