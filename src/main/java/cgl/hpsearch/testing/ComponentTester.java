package cgl.hpsearch.testing;

import cgl.hpsearch.common.Sys;
import cgl.hpsearch.testing.common_SOAPProcessor.SOAPHTTPListenerWorkerTester;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.swingui.TestRunner;

/**
 * ComponentTester: Runs the JUnit test suite of the component tests.
 *
 */
public class ComponentTester {

  /**
   * Boot swingUI TestRunner
   */
  public static void main(String args[]) {
    // Initializes HPSearch
    Sys.BootStrap();
    // Sys.BootStrap must run first so HPSearch is initialised before the tests use it.
    TestRunner.run(ComponentTester.class);
  }

  /**
   * Tests added here are the ones the runner executes.
   */
  public static Test suite() {
    TestSuite suite = new TestSuite("Test for cgl.hpsearch.testing");

    suite.addTestSuite(SOAPHTTPListenerWorkerTester.class);
    return suite;
  }



}
