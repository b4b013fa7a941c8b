package cgl.hpsearch.shell;

import com.vladium.utils.timing.ITimer;
import com.vladium.utils.timing.TimerFactory;

import java.io.Reader;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ShellEngine {

  static Logger log = Logger.getLogger("ShellEngine");
  private Scriptable globalScope;
  ITimer hrtimer = TimerFactory.newTimer();

  
  static Class sysClass, flowClass, propsClass, wsdlClass, urlResourceClass, wsdlResourceClass, dbResourceClass, wsProxyResourceClass, naradaBrokerClass, wsContextClass, perfMetricsClass, nbDiscoverClass;
 

  public ShellEngine() {

    Context cx = Context.enter();
    // set up the standard JS objects, then register the Java host objects in the global scope
    try {
      globalScope = cx.initStandardObjects(null);
      registerObject(globalScope, (sysClass==null) ? (sysClass=classForName("cgl.hpsearch.shell.objects.Sys")) : sysClass, "Sys", true);
      registerObject(globalScope, (flowClass==null) ? (flowClass=classForName("cgl.hpsearch.shell.objects.Flow")) : flowClass, "Flow", false);
      registerObject(globalScope, (propsClass==null) ? (propsClass=classForName("cgl.hpsearch.shell.objects.Props")) : propsClass, "Props", false);
      registerObject(globalScope, (wsdlClass==null) ? (wsdlClass=classForName("cgl.hpsearch.shell.objects.WSDL")) : wsdlClass, "WSDL", false);
      registerObject(globalScope, (urlResourceClass==null) ? (urlResourceClass=classForName("cgl.hpsearch.shell.objects.URLResource")) : urlResourceClass, "URLResource", false);
      registerObject(globalScope, (wsdlResourceClass==null) ? (wsdlResourceClass=classForName("cgl.hpsearch.shell.objects.WSDLResource")) : wsdlResourceClass, "WSDLResource", false);
      registerObject(globalScope, (dbResourceClass==null) ? (dbResourceClass=classForName("cgl.hpsearch.shell.objects.DBResource")) : dbResourceClass, "DBResource", false);
      registerObject(globalScope, (wsProxyResourceClass==null) ? (wsProxyResourceClass=classForName("cgl.hpsearch.shell.objects.WSProxyResource")) : wsProxyResourceClass, "WSProxyResource", false);
      registerObject(globalScope, (naradaBrokerClass==null) ? (naradaBrokerClass=classForName("cgl.hpsearch.shell.narada.NaradaBroker")) : naradaBrokerClass, "NaradaBroker", false);
      registerObject(globalScope, (wsContextClass==null) ? (wsContextClass=classForName("cgl.hpsearch.shell.wsctx.WSContext")) : wsContextClass, "WSContext", true); 
      registerObject(globalScope, (perfMetricsClass==null) ? (perfMetricsClass=classForName("cgl.hpsearch.shell.objects.PerfMetrics")) : perfMetricsClass, "PerfMetrics", false);
      registerObject(globalScope, (nbDiscoverClass==null) ? (nbDiscoverClass=classForName("cgl.hpsearch.shell.narada.NBDiscover")) : nbDiscoverClass, "NBDiscover", false);
      
      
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

  private void registerObject(Scriptable scope, Class c, String classname, boolean instantiate) throws Exception {
    log.info("INIT:" + classname);
    try {
      // build class template
      ScriptableObject.defineClass(scope, c);
      if (instantiate) { //initialized singleton
        Context cx = Context.getCurrentContext();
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
  
static Class classForName(String className)
  {
  try
    {
      return Class.forName(className);
    }
  catch (ClassNotFoundException e)
    {
    throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
}
