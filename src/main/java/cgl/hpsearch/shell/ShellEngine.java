/*
 * Hosts a Rhino JavaScript runtime for the shell: the constructor builds one global scope holding
 * the standard JavaScript objects plus the project's host classes, and createNewScope hands out
 * per-caller scopes that inherit from it. Callers such as the prompt and the SOAP service take a
 * scope from the registered engine and evaluate code in it, either themselves or through the
 * static executeScript overloads. Each entry point enters a Rhino Context on the current thread
 * and exits it before returning, since Rhino binds contexts to threads.
 */
package cgl.hpsearch.shell;

import cgl.hpsearch.shell.narada.NBDiscover;
import cgl.hpsearch.shell.narada.NaradaBroker;
import cgl.hpsearch.shell.objects.DBResource;
import cgl.hpsearch.shell.objects.Flow;
import cgl.hpsearch.shell.objects.PerfMetrics;
import cgl.hpsearch.shell.objects.Props;
import cgl.hpsearch.shell.objects.Sys;
import cgl.hpsearch.shell.objects.URLResource;
import cgl.hpsearch.shell.objects.WSDL;
import cgl.hpsearch.shell.objects.WSDLResource;
import cgl.hpsearch.shell.objects.WSProxyResource;
import cgl.hpsearch.shell.wsctx.WSContext;

import com.vladium.utils.timing.ITimer;
import com.vladium.utils.timing.TimerFactory;

import java.io.Reader;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ShellEngine {

  static Logger log = Logger.getLogger("ShellEngine");
  /**
   * Shared by every scope from createNewScope as its prototype; set once in the constructor and
   * left null if initStandardObjects throws.
   */
  private Scriptable globalScope;
  ITimer hrtimer = TimerFactory.newTimer();


  public ShellEngine() {

    // registerObject reads this context back with Context.getCurrentContext, so the registrations
    // must run between enter and exit on this same thread.
    Context cx = Context.enter();
    // set up the standard JS objects, then register the Java host objects in the global scope
    try {
      globalScope = cx.initStandardObjects(null);
      // Sys and WSContext are passed true, so a single instance of each is created and bound under
      // its class name; the others only define constructors that scripts call with new.
      registerObject(globalScope, Sys.class, "Sys", true);
      registerObject(globalScope, Flow.class, "Flow", false);
      registerObject(globalScope, Props.class, "Props", false);
      registerObject(globalScope, WSDL.class, "WSDL", false);
      registerObject(globalScope, URLResource.class, "URLResource", false);
      registerObject(globalScope, WSDLResource.class, "WSDLResource", false);
      registerObject(globalScope, DBResource.class, "DBResource", false);
      registerObject(globalScope, WSProxyResource.class, "WSProxyResource", false);
      registerObject(globalScope, NaradaBroker.class, "NaradaBroker", false);
      registerObject(globalScope, WSContext.class, "WSContext", true); 
      registerObject(globalScope, PerfMetrics.class, "PerfMetrics", false);
      registerObject(globalScope, NBDiscover.class, "NBDiscover", false);
      
      
      log.info("ShellEngine Objects initialized !");
    } catch (Exception e) {
      log.error("Error initializing objects::", e);
    }
    Context.exit();
  }

  /**
   * Creates a new top-level scope that sees the global host objects
   * through its prototype.
   */
  public synchronized Scriptable createNewScope() {
    Scriptable newScope = null;
    try {
      Context cx = Context.enter();
      // Together with the next two lines this makes an object whose prototype is globalScope and
      // which has no parent, so it acts as its own top-level scope: variables a script declares
      // land here and stay private to this caller, while names like Flow or Sys fall through to
      // the shared global scope.
      newScope = cx.newObject(globalScope);
      newScope.setPrototype(globalScope);
      newScope.setParentScope(null);
    } catch (Exception e) {
      log.error("", e);
    }finally{
    Context.exit();
    }
    return newScope;
  }

  /**
   * Errors are caught here, logged and not rethrown, so a host class that fails to define or
   * instantiate is skipped and the constructor goes on registering the rest.
   */
  private void registerObject(Scriptable scope, Class c, String classname, boolean instantiate) throws Exception {
    log.info("INIT:" + classname);
    try {
      // build class template
      ScriptableObject.defineClass(scope, c);
      if (instantiate) { //initialized singleton
        Context cx = Context.getCurrentContext();
        // Runs the JavaScript constructor that defineClass just installed, with no arguments;
        // storing the result under the same name then replaces that constructor binding in the
        // scope with the instance.
        Scriptable obj = cx.newObject(scope, classname, null);
        scope.put(classname, scope, obj);
      }
    } catch (Exception e) {
      log.error("Unable to register HostObject: " + classname, e);
    }
  }

  public synchronized void stopShellEngine() {
    log.info("Halted");
  }
  //a simple shell script evaluation
  public static synchronized String executeScript(Scriptable scope, String script){
      String scriptExecutionOutput;
      Context cx = Context.enter();
      //Evaluate the expression
      try {        
        Object result = cx.evaluateString(scope, script, "<script>", 1, null);       
        if (result != null) {
          scriptExecutionOutput = Context.toString(result);         
        } else {
          scriptExecutionOutput="null";
        }
      } catch (Exception e) {
        log.error("** Error evaluating script\n" + script + "\n", e);
        scriptExecutionOutput="null";
      }
      Context.exit();
      return scriptExecutionOutput;
    
  }
  
  /**
   * Same contract as the String overload, reading the source from the reader; the reader is not
   * closed here.
   */
  public static synchronized String executeScript(Scriptable scope, Reader script){
    String scriptExecutionOutput;
    Context cx = Context.enter();
    //Evaluate the expression
    try {        
      Object result = cx.evaluateReader(scope, script, "<script>", 1, null);       
      if (result != null) {
        scriptExecutionOutput = Context.toString(result);         
      } else {
        scriptExecutionOutput="null";
      }
    } catch (Exception e) {
      log.error("** Error evaluating script\n" + script + "\n", e);
      scriptExecutionOutput="null";
    }
    Context.exit();
    return scriptExecutionOutput;
  
}
  
}
