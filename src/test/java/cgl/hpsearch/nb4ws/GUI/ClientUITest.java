/*
 * Drives ClientUI and ConsoleUI through their Swing components, using the Echo service and factory
 * set up by NB4WSFactoryTest.start. Both tests return early, without assertions, when the JVM is
 * headless. The UI reaches its states on other threads, so the steps poll with Kernel.waitFor
 * instead of asserting at once.
 */
package cgl.hpsearch.nb4ws.GUI;

import cgl.hpsearch.Kernel;
import cgl.hpsearch.nb4ws.NB4WSFactoryTest;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;

import javax.swing.JTextField;

import junit.framework.TestCase;

/**
 * Join in ClientUI: the factory's CREATE_BRIDGE_RESPONSE opens a console for the selected WSDL,
 * whose calls go through the bridge; closing the console forgets it. Needs a display (.ci/run
 * starts Xvfb); without one it only says so.
 */
public class ClientUITest extends TestCase {
    public void testJoinOpensConsole() throws Exception {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("ClientUITest: no display, not run");
            return;
        }
        final String wsdl = NB4WSFactoryTest.start();
        final ClientUI ui = new ClientUI();
        ui.init();
        // The list is filled directly: index 0 is a URL on port 1, index 1 the Echo WSDL.
        ui.serviceList = new String[] {"http://localhost:1/other?wsdl", wsdl};
        ui.list.setListData(ui.serviceList);
        ui.joinBtn.doClick(); // nothing selected yet: no join
        ui.list.setSelectedIndex(1);
        ui.joinBtn.doClick();
        // Waits until the console exists and its reader is set before the console is inspected.
        Kernel.waitFor("console", () -> ui.consoleTable.get(wsdl) != null
                && ((ConsoleUI) ui.consoleTable.get(wsdl)).reader != null);
        final ConsoleUI console = (ConsoleUI) ui.consoleTable.get(wsdl);
        assertTrue(console.frame.isShowing());
        assertEquals("twice", console.operations.getSelectedItem());

        ((JTextField) console.params.getComponent(1)).setText("ab");
        // Component 1 of params is taken as the text field for the single argument of twice.
        console.invokeBtn.doClick();
        // Echo.twice concatenates its argument with itself, so "ab" gives "abab".
        Kernel.waitFor("answer", () -> console.output.getText().indexOf("abab") >= 0);

        console.frame.dispatchEvent(new WindowEvent(console.frame, WindowEvent.WINDOW_CLOSING));
        // The closing event must remove the console from consoleTable.
        Kernel.waitFor("closed", () -> ui.consoleTable.isEmpty());
    }

    public void testUnreadableWsdlConsoleOpens() {
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("ClientUITest: no display, not run");
            return;
        }
        String wsdl = "http://localhost:1/none?wsdl";
        // A null first argument and a WSDL on port 1 that cannot be read; the console must still
        // open and show the error.
        ConsoleUI console = new ConsoleUI(null, wsdl);
        assertTrue(console.frame.isShowing());
        assertTrue(console.output.getText().indexOf("Unable to read WSDL " + wsdl) >= 0);
        console.frame.dispose();
    }
}
