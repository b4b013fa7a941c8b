/*
 * Provides a script array that grows on read: reading past the end creates a new object of a
 * configured scriptable class and keeps it, while writes and putInVector append values.
 * setArrayOfClass must be called before any such read, since the class and its script name drive
 * the creation.
 */
package cgl.hpsearch.shell.objects;

import java.util.Vector;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class PropertyArray extends ScriptableObject {
    static Logger log = Logger.getLogger("PropertyArray");
    
    private Vector values = new Vector();
    private Class valueClass;
    private String valueName;

    public PropertyArray() { }
    
    public void setArrayOfClass(Class c, String s) {
        valueClass = c;
        valueName = s;
    }
    
    public String getClassName() { return "PropertyArray"; }
    
    public Object get(int index, Scriptable start) {
        try { 
                // Any index at or past the end appends just one element at the end. With two
                // stored, reading index 5 creates the third element at position 2, not 5.
                if (index >= values.size()) {
                    // Create a new element of the configured class on demand
                    Context cx = Context.getCurrentContext();
                    // Registers the class in the scope before building it by name; any failure is
                    // logged and null is returned.
                    ScriptableObject.defineClass(start, valueClass);
                    Object result = cx.newObject(start, valueName);
                    values.add(result);
                    return result;
                }
                    return values.elementAt(index);
        } catch (Exception pe) {
                log.error("PropertyArray:" + valueName, pe);
                System.out.println("returning null");
        }
        return null;
    }
    
    public void put(int index, Scriptable start, Object value) {
        // The index is ignored, so values land in the order they are assigned.
        values.add(value);
    }
    
    public void putInVector(Object value){
        values.add(value);
    }
    
    public Vector getList(){
        return values;
    }
}
