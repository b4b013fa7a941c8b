/*
 * Gives scripts system helpers: console output, the local host address, the current date, running
 * another script file in a fresh scope, and XPath queries over XML text. The methods keep no state
 * of their own and work only from their arguments and shared objects such as the shell engine in
 * SystemObjects.
 */
package cgl.hpsearch.shell.objects;

import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.XPathEvaluator;
import cgl.hpsearch.shell.ShellEngine;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Sys extends ScriptableObject {
    static Logger log = Logger.getLogger("Sys");
    

    public Sys() { }
    public void jsConstructor() { }
    public String getClassName() { return "Sys"; }
    public static int jsFunction_test(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        // Parses the first argument as an int, prints it and returns it plus one, also writing the
        // incremented text back into args[0]. With "4" it prints 4 and returns 5.
        int x = Integer.parseInt(args[0].toString());
        System.out.println("Recieved :" + x);
        x++;
        args[0] = "" + x;
        return x;
    }
    
    public static String jsFunction_getHostAddress(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        try {
            // Falls back to the literal "localhost" when the local host cannot be resolved.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e){
            return "localhost";
        }
    }

    public static void jsFunction_print(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        // With no argument, or an undefined one, nothing is printed.
        if (args.length == 0 || args[0] == Context.getUndefinedValue()) {
                return;
        }
        else{
                if (args.length > 1)
                {
                    // A second argument of "ERR" sends output to standard error, and any other
                    // value sends it to standard output; the second argument must be a string.
                    if (((String)args[1]).equals("ERR"))
                        System.err.print(args[0].toString());
                    else
                        System.out.print(args[0].toString());
                }
                else{
                    System.out.print(args[0].toString());
                }
        }
    }
    
    public static void jsFunction_println(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        if (args.length == 0 || args[0] == Context.getUndefinedValue()) {
                return;
        }
        else{
                if (args.length > 1)
                {
                    // Unlike print, the first argument is cast to String, so a non-string value
                    // fails the cast.
                    if (((String)args[1]).equals("ERR"))
                        System.err.println((String)args[0]);
                    else
                        System.out.println((String)args[0]);
                }
                else{
                    System.out.println((String)args[0]);
                }
        }
    }
    
    public String jsGet_date() {
        // Evaluated anew on each read, in the default format of Date.toString.
        Date d = new Date();
        return d.toString();
    }

    public static void jsFunction_run(Context cx, Scriptable thisObj, Object[] args, Function funObj){
            Reader f=null;
        if (args.length == 0 || args[0] == Context.getUndefinedValue()) {
                return;
        }
        else{
            try {
                String filename = (String) args[0];
                log.info("Loading File: " + filename);
                // The reader decodes the file with the platform default charset.
                f = new InputStreamReader(new FileInputStream( filename));
                // Now evaluate the file in a new scope
	            ShellEngine s = (ShellEngine)SystemObjects.getReferenceToObject ("CGL.HPSEARCH.SHELL");
                // A new scope keeps the loaded file's variables apart from the caller's scope.
                Scriptable scope = s.createNewScope();
                ShellEngine.executeScript(scope, f);
                
                //Close the file
                f.close();
            } catch(Exception e) {
                // Any failure, from opening to executing, is logged with an empty message, and the
                // reader is closed if it was opened.
                log.error("", e);
                try { if (f != null) f.close(); } catch (IOException e1) {}
            }
        }
    }
    
    public static Object jsFunction_xpath(Context cx, Scriptable thisObj, Object[] args, Function funObj){
            // Exactly two defined arguments are needed; otherwise an empty string, not an array,
            // is returned.
            if (args.length != 2 || args[0] == Context.getUndefinedValue() || args[1] == Context.getUndefinedValue()) {
                return "";
            }
            String xmlString = (String)args[0];
            String xpathCmd = (String)args[1];
            XPathEvaluator xps = new XPathEvaluator(xmlString);
            String[] v = xps.query(xpathCmd);
            log.info("Retrieved " + v.length + " nodes");
            // The array is created with thisObj as its scope.
            return cx.newArray(thisObj, java.util.Arrays.asList(v).toArray());
    }
}
