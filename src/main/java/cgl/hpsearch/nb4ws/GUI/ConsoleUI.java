/*
 * A Swing window for calling any operation of one WSDL through the broker. The constructor reads
 * the WSDL with SOAPClient to list operations and their parameter names, then builds the frame.
 * setIO must be called before Invoke is pressed, since it creates the writer used to send. Invoke
 * packs the chosen operation and the field texts into an OperationInfo inside an INVOKE
 * NB4WSPacket, and answers arrive through processEvent from the reader's topic. Closing the window
 * closes the connectors, if set, and tells the owning ClientUI to drop this WSDL.
 */
package cgl.hpsearch.nb4ws.GUI;

import cgl.hpsearch.common.SOAPClient;
import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.nb4ws.NB4WSFactoryCommands;
import cgl.hpsearch.nb4ws.NB4WSPacket;
import cgl.hpsearch.nb4ws.WSDL.OperationInfo;
import cgl.hpsearch.nb4ws.connector.ConnectorListener;
import cgl.hpsearch.nb4ws.connector.NBConnector;
import cgl.narada.event.NBEvent;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.wsdl.Operation;

import org.apache.log4j.Logger;

/**
 * A window for one service: pick an operation, fill in its parameters, and Invoke sends the call
 * as an INVOKE packet on the bridge's command topic. Every INVOKE_RESPONSE on the bridge's result
 * topic (the answers to all the consoles joined to that bridge) is shown.
 */
public class ConsoleUI implements ConnectorListener, NB4WSFactoryCommands, ActionListener
{
    static Logger log = Logger.getLogger("ConsoleUI");
    private ClientUI ui;
    private String wsdl;
    /**
     * Sent as clientID in each packet. processEvent does not filter on it, so responses meant for
     * other consoles appear too.
     */
    private String id = UIDGenerator.getUID();
    NBConnector reader;
    private NBConnector writer;
    /** operation -> its parameter names */
    private Hashtable paramNames = new Hashtable();
    /**
     * Text fields in parameter order, rebuilt by showParams. actionPerformed reads them by index,
     * matching the names in paramNames.
     */
    private Vector fields = new Vector();
    JFrame frame;
    JComboBox operations = new JComboBox();
    JPanel params = new JPanel(new GridLayout(0, 2));
    JButton invokeBtn = new JButton("Invoke");
    JTextArea output = new JTextArea(10, 50);

    public ConsoleUI(ClientUI clientUI, String _wsdl)
    {
        ui = clientUI;
        wsdl = _wsdl;
        output.setEditable(false);
        SOAPClient client = new SOAPClient();
        // With an unreadable WSDL the combo stays empty, and Invoke then sends nothing because no
        // item is selected.
        if (client.setWSDL(wsdl))
        {
            for (Iterator o = client.getOperations().iterator(); o.hasNext();)
            {
                Operation op = (Operation) o.next();
                // Keyed by operation name, so an overloaded name keeps only the last operation's
                // parameter names, while the combo lists the name twice.
                paramNames.put(op.getName(), SOAPClient.getParameterNames(op));
                operations.addItem(op.getName());
            }
        }
        else
        {
            output.append("Unable to read WSDL " + wsdl + "\n");
        }
        // Registered only after the items are added. Adding the first item selects it and fires an
        // action event, and showParams would then call pack on a frame not yet built.
        operations.addActionListener(this);
        invokeBtn.addActionListener(this);

        JPanel call = new JPanel(new BorderLayout());
        call.add(operations, BorderLayout.NORTH);
        call.add(params, BorderLayout.CENTER);
        call.add(invokeBtn, BorderLayout.SOUTH);
        frame = new JFrame(wsdl);
        frame.getContentPane().add(call, BorderLayout.NORTH);
        frame.getContentPane().add(new JScrollPane(output), BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                close();
            }
        });
        // Builds the fields for the operation that addItem selected first. It needs frame, so it
        // runs after the frame is built.
        showParams();
        frame.setLocation(150, 150);
        frame.setVisible(true);
    }

    /** Connects to the bridge: calls go out on commandTopic, answers come in on resultTopic. */
    public void setIO(String commandTopic, String resultTopic)
    {
        // The writer gets no listener, so it only publishes. The reader subscribes and passes
        // every event on the result topic to processEvent.
        writer = new NBConnector(commandTopic, null);
        reader = new NBConnector(resultTopic, this);
    }

    public void bringToFront()
    {
        frame.setVisible(true);
        frame.toFront();
    }

    /** A text field for each parameter of the chosen operation. */
    private void showParams()
    {
        // Old labels and fields are removed first, so switching operations leaves no stale inputs.
        params.removeAll();
        fields.clear();
        Object op = operations.getSelectedItem();
        // names is null when nothing is selected, and the loop then adds no fields.
        String[] names = op == null ? null : (String[]) paramNames.get(op);
        for (int i = 0; names != null && i < names.length; i++)
        {
            JTextField field = new JTextField(30);
            params.add(new JLabel(names[i]));
            params.add(field);
            fields.add(field);
        }
        // pack resizes the window to the new row count. The grid has 2 columns, label then field,
        // so an operation with 3 parameters gives 3 rows.
        frame.pack();
    }

    public void actionPerformed(ActionEvent evt)
    {
        if (evt.getSource() == operations)
        {
            showParams();
        }
        // Invoke with no operation chosen sends nothing.
        if (evt.getSource() == invokeBtn && operations.getSelectedItem() != null)
        {
            String[] values = new String[fields.size()];
            for (int i = 0; i < values.length; i++)
            {
                values[i] = ((JTextField) fields.get(i)).getText();
            }
            NB4WSPacket packet = new NB4WSPacket();
            packet.setClientID(id);
            packet.setCommand(INVOKE);
            // For example, operation add with fields 2 and 3 gives params [2, 3], serialized as
            // XML into the packet's message.
            packet.setMessage(new OperationInfo(wsdl, (String) operations.getSelectedItem(), values).toString());
            // writer is null until setIO has run.
            writer.send(packet.toXML());
        }
    }

    public void processEvent(NBEvent nbEvent)
    {
        byte[] content = nbEvent.getContentPayload();
        // Decoded with the platform charset, the same charset NBConnector.send uses to encode.
        NB4WSPacket packet = NB4WSPacket.getFromString(new String(content, 0, content.length));
        // Text that is no packet gives null and is ignored, as is any packet with another command.
        if (packet != null && INVOKE_RESPONSE.equals(packet.getCommand()))
        {
            output.append(packet.getMessage() + "\n");
        }
    }

    private void close()
    {
        // reader is null when setIO was never called; there is then nothing to close.
        if (reader != null)
        {
            reader.close();
            writer.close();
        }
        // Tells ClientUI to forget this window, keyed by its WSDL.
        ui.removeMe(wsdl);
    }
}
