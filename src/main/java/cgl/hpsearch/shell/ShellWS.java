/*
 * Web-service entry points, deployed by ShellPrompt on the SOAP server, that run JavaScript in the
 * registered ShellEngine. execute takes script text, executeScript reads a script from a URI, and
 * submit runs a URI script on a new thread through ScriptRunner and returns at once. Each call
 * builds a fresh scope, seeds it through parseAndRegisterArguments, evaluates the script and then
 * evaluates the name RETURN_VALUE to read back what the script left there, so scripts return data
 * by assigning that variable.
 */
package cgl.hpsearch.shell;

import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.engine.URIBindings.URIUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ShellWS {
  static Logger log = Logger.getLogger("ShellWS");
  public static final String RETURN_VALUE_ID ="RETURN_VALUE";
  
  public String executeScript(String scriptURI, String arguments) throws Exception{
    log.info("Executing Script");
    // Opened before the try, so anything URIUtils.getInputStream throws reaches the SOAP caller
    // rather than becoming "null".
    InputStreamReader in = new InputStreamReader(URIUtils.getInputStream(scriptURI));
    ShellEngine s = (ShellEngine)SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL");
    
    Scriptable scope = s.createNewScope();
    Context cx = Context.enter();
    String scriptExecutionOutput;   
    try {        
      parseAndRegisterArguments(arguments, scope, cx);

      //Evaluate the expression
      cx.evaluateReader(scope, in, "<script>", 1, null);
      // Evaluating the bare identifier yields the value the script last assigned to RETURN_VALUE,
      // or the String object seeded by parseAndRegisterArguments if it never assigned one; any
      // evaluation error yields "null".
      Object result = cx.evaluateString(scope, RETURN_VALUE_ID, "<script>", 1, null);
      
      scriptExecutionOutput = Context.toString(result);                            
          
    } catch (Exception e) {
      log.error("** Error evaluating script: "+scriptURI, e);
      scriptExecutionOutput ="null";
    } finally {
      in.close();
    }
    Context.exit();
    return scriptExecutionOutput;
  }
  
public String execute(String script, String arguments) throws Exception{
  log.info("Executing Script");
  
  ShellEngine s = (ShellEngine)SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL");

  Scriptable scope = s.createNewScope();
  Context cx = Context.enter();
  String scriptExecutionOutput;   
  try {        
    parseAndRegisterArguments(arguments, scope, cx);

    //Evaluate the expression
    cx.evaluateString(scope, script, "<script>", 1, null);
    Object result = cx.evaluateString(scope, RETURN_VALUE_ID, "<script>", 1, null);
    scriptExecutionOutput = Context.toString(result);                            
        
  } catch (Exception e) {
    log.error("** Error evaluating script\n" + script + "\n", e);
    scriptExecutionOutput ="null";
  }
  Context.exit();
         
  return scriptExecutionOutput;
}

/**
 * Executes the script at the given URI asynchronously.
 * @param scriptURI
 * @param arguments
 * @return "OK"
 */
public String submit(String scriptURI, String arguments){
  // Returns before the script runs; its result and any error only reach the log, since
  // ScriptRunner discards the RETURN_VALUE lookup.
  ScriptRunner sr = new ScriptRunner( scriptURI,  arguments);
  new Thread(sr).start();
  return "OK";
}

/**
 * Inner class, so each runner keeps a reference to the ShellWS that created it; run enters its own
 * Context because the script runs on a thread other than the request's.
 */
public class ScriptRunner implements Runnable {
  private String scriptURI;
  private String arguments;  
  
  public ScriptRunner(String _uri, String _args){
    scriptURI = _uri;
    arguments = _args; 
  }
    
  public void run(){
    log.debug("Executing Script");
    InputStreamReader in = new InputStreamReader(URIUtils.getInputStream(scriptURI));
    ShellEngine s = (ShellEngine)SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL");
    
    Scriptable scope = s.createNewScope();
    Context cx = Context.enter();
      
    try {        
      parseAndRegisterArguments(arguments, scope, cx);

      //Evaluate the expression
      cx.evaluateReader(scope, in, "<script>", 1, null);
      cx.evaluateString(scope, RETURN_VALUE_ID, "<script>", 1, null);
      
    } catch (Exception e) {
      log.error("** Error evaluating script: "+scriptURI, e);

    } finally {
      try { in.close(); } catch (IOException e) { log.error("", e); }
    }

    Context.exit();
    log.debug("Script execution finished");
  }
  
}


/**
 * Binds RETURN_VALUE before the script runs so a script can read or assign it, then splits the
 * argument string on spaces into the ARGS array. StringTokenizer skips repeated separators, so "a
 * b" gives ["a","b"]; an empty or all-space string returns early and leaves ARGS undefined.
 */
private static void parseAndRegisterArguments(String args, Scriptable scope, Context cx){
  // initialize the return value object the script may assign to, with or without arguments
  Scriptable returnVal = null;
  try {
    returnVal = cx.newObject(scope, "String");
  }catch (Exception e) {
    log.error("", e);
  }
  // If creating the String object failed, RETURN_VALUE is still bound, to null.
  scope.put(RETURN_VALUE_ID, scope, returnVal);

  StringTokenizer st = new StringTokenizer(args, " ");
  if(st.countTokens()==0) return;
  Object[] ret = new Object[st.countTokens()];
  int i=0;
  while(st.hasMoreElements()){
    ret[i++] = st.nextToken();
  }
  Scriptable obj = cx.newArray(scope, ret);
  scope.put("ARGS", scope, obj);
}

}
