/*
 * Stores named, typed values for scripts in a TableOfValues, which can be seeded from XML at
 * construction and written back out with XMLize. set chooses the stored type from the Java class
 * of the value, and get returns what was stored under a name. Values of other types are not
 * stored.
 */
package cgl.hpsearch.shell.objects;

import cgl.hpsearch.common.TableOfValues;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/*****
 * TODO:
 * What happens if you store a Java class
 * Can you store Java classes and get them back?
 * *****/


public class Props extends ScriptableObject {
    static Logger log = Logger.getLogger("Props");
    private TableOfValues propertiesTable = new TableOfValues();
    
    public Props() {
    }
    
    //* JavaScript Constructor.
    //*@jsCtor

    public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
        Props p = new Props();
        // An absent or undefined argument gives an empty table; otherwise the first argument must
        // be an XML string.
        if (args.length != 0 && args[0] != Context.getUndefinedValue()) {
                    String xml = (String)args[0];
                    p.propertiesTable.populate(xml);
        }
        return p;
    }
    
    
    
    public String getClassName() { return "Props"; }
    public static void jsFunction_set(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        // Calls with other than two arguments are ignored without any message.
        if (args.length != 2)
                return;
        String name = (String) args[0];
        String classname = args[1].getClass().getName();
        
        Props p = (Props)thisObj;
        
        // Byte, Short and Integer all become Integer by reparsing their text, so a Short 7 is
        // stored as Integer 7.
        if (classname.equals("java.lang.Byte") || classname.equals("java.lang.Short") || classname.equals("java.lang.Integer")) {
                log.debug("set{INT, " + args[1].toString() + "}");
                p.propertiesTable.set(name, new Integer(args[1].toString()));
        }
        else if (classname.equals("java.lang.String")) {
                log.debug("set{STRING, " + args[1].toString() + "}");
                p.propertiesTable.set(name, (String)args[1]);
        }
        else if (classname.equals("java.lang.Double")) {
                log.debug("set{DOUBLE, " + args[1].toString() + "}");
                p.propertiesTable.set(name, new Double(args[1].toString()));
        }
    }
    
    public static Object jsFunction_get(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        // Returns null unless exactly one name is given.
        if (args.length != 1)
                return null;
        String name = (String) args[0];
        
        Props p = (Props)thisObj;
        return p.propertiesTable.get(name);
        
    }
    
    public static String jsFunction_XMLize(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        Props props = (Props)thisObj;
        return props.propertiesTable.toXML();
    }
    
}
