/*
 * Boots the system from main and then runs an interactive JavaScript console on standard input.
 * main starts the SOAP server with the script service, registers the workflow engine and the
 * ShellEngine under fixed names in SystemObjects, and starts this thread. The thread's run loop
 * reads multi-line commands through getCommand, evaluates each in one persistent scope from the
 * registered engine and logs the result at debug level; typing exit, or closing standard input,
 * shuts the system down.
 */
package cgl.hpsearch.shell;

import cgl.hpsearch.common.Sys;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.endpoint.SOAPServiceHTTPServer;
import cgl.hpsearch.engine.TaskSchedulerEngine;
import cgl.hpsearch.wsproxy.WSSConnector;

import com.vladium.utils.timing.ITimer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ShellPrompt extends Thread {
  static Logger log = Logger.getLogger("Shell");
  BufferedReader ins = new BufferedReader(new InputStreamReader(System.in));
  private ITimer hrtimer;

  public ShellPrompt() {
    super("SHELL-PROMPT");
  }

  /**
   * Starts the kernel: the SOAP server (before the ShellEngine, whose WSContext reads it), the
   * workflow engine and the shell, then the prompt.
   */
  public static void main(String[] args) throws Exception {
    Sys.BootStrap();
    // The port is fetched from SystemObjects, cast to String and parsed, so Sys.BootStrap must
    // already have registered it; a non-numeric value stops startup with a NumberFormatException.
    final SOAPServiceHTTPServer ws = new SOAPServiceHTTPServer(Integer.parseInt((String) SystemObjects.getReferenceToObject("CGL.HPSEARCH.WS.PORT")));
    ws.deploy("ShellWS", ShellWS.class);
    ws.deploy("WSSConnector", WSSConnector.class);
    ws.start();
    SystemObjects.register("CGL.HPSEARCH.WS", ws);
    SystemObjects.registerForShutdown(new Runnable() { public void run() { ws.stop(); } });
    SystemObjects.register("CGL.WORKFLOW.WORKFLOWENGINE", new TaskSchedulerEngine());
    final ShellEngine sh = new ShellEngine();
    SystemObjects.register("CGL.HPSEARCH.SHELL", sh);
    SystemObjects.registerForShutdown(new Runnable() { public void run() { sh.stopShellEngine(); } });
    new ShellPrompt().start();
  }

  public void run() {
    String cmd = "";
    ShellEngine sh = (ShellEngine)SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL");
    
    //this is my new default scope
    Scriptable scope = sh.createNewScope();
    sh = null;
    // The scope is taken once and one Context stays entered for the thread's whole life, so
    // variables and functions defined by one command remain visible to later ones.
    Context cx = Context.enter();    
    
    while (true) {
      cmd = getCommand();
      // exit is matched only as the whole assembled command; the Context is left before
      // SystemObjects runs its shutdown tasks and the JVM ends.
      if ( cmd.equals("exit") ) {
        Context.exit();
        log.info("EXIT");
        SystemObjects.shutdown(0);
        System.exit(1);
      } else {
        String scriptExecutionOutput;   
        try {        
 
          //Evaluate the expression
          Object result = cx.evaluateString(scope, cmd , "<script>", 1, null);

          if (result != null) {
            scriptExecutionOutput = Context.toString(result);                            
          }else{
            scriptExecutionOutput ="null";
          }
        } catch (Exception e) {
          log.error("** Error evaluating script\n" + cmd + "\n" , e);
          scriptExecutionOutput ="null";
        }
        log.debug(scriptExecutionOutput); 
      }
    }//loop
  }//run

  /**
   * Collects lines until they form a complete command, counting '{' and '}' across all lines of
   * this command, including braces inside strings or comments. For example "function f()" has no
   * braces and starts with function, so it is held with a trailing space; then "{ return 1; }"
   * balances the counts and "function f() { return 1; }" is returned.
   */
  private String getCommand() {
    StringBuffer sbin = new StringBuffer();
    String input = null;
    int lbcount = 0;
    int rbcount = 0;
    boolean extended = false;
    while (true) {
      //prompt for user input
      if (extended) {
        // "==> " marks a backslash continuation, "--> " unbalanced braces, and the normal prompt
        // shows otherwise, including after a held function header.
        System.out.print("==> ");
      } else if (lbcount == rbcount) {
        System.out.print("Shell $> ");
      } else {
        System.out.print("--> ");
      }

      System.out.flush();

      //read in the input
      try {
        input = ins.readLine();
      } catch (IOException e) {
        e.printStackTrace();
        System.err.println(e);
        System.exit(1);
      }

      //end of input stream ends the shell as exit does
      if (input == null)
        return "exit";

      //ignore empty lines
      if (input.equals(""))
        continue;

        //count braces
      int ilen = input.length();
      for (int i = 0; i < ilen; i++) {
        char ichar = input.charAt(i);
        if (ichar == '{')
          lbcount++;
        else if (ichar == '}')
          rbcount++;
      }

      //determine if more input is needed for a complete expression
      extended = (input.lastIndexOf("\\") == input.length() - 1);
      // For "a +\" the backslash is cut off, giving "a +", and no space is added below, so the
      // next line joins directly onto it.
      if (extended)
        input = input.substring(0, input.lastIndexOf("\\"));

      sbin.append(input);

      // The function test looks only at the current line and the running open-brace count, so a
      // header is held even though the counts are equal.
      if (lbcount == rbcount
          && !(input.indexOf("function") == 0 && lbcount == 0)
          && !extended)
        return sbin.toString();

      if (!extended)
        sbin.append(" ");
    } //end while
  }

}
