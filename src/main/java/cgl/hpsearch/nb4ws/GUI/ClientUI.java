/*
 * Runs a Swing chooser window through which a user asks a bridge factory for a bridge. It
 * publishes request packets on the factory request topic and hears the replies on the response
 * topic. The list shows either WSDL entries read from a configuration file or the bridge session
 * keys sent back by the factory, and the mode field records which of the two is shown. A Join
 * click sends CREATE_BRIDGE or GET_BRIDGE_TOPICS for the selected entry, or brings that entry's
 * console forward if one is open. When the reply arrives, processEvent opens a ConsoleUI wired to
 * the bridge's command and result topics and stores it in consoleTable under the joined entry.
 */
package cgl.hpsearch.nb4ws.GUI;

import cgl.hpsearch.common.Sys;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.nb4ws.Defaults;
import cgl.hpsearch.nb4ws.NB4WSFactoryCommands;
import cgl.hpsearch.nb4ws.NB4WSPacket;
import cgl.hpsearch.nb4ws.connector.ConnectorListener;
import cgl.hpsearch.nb4ws.connector.NBConnector;
import cgl.narada.event.NBEvent;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;
import org.doomdark.uuid.UUIDGenerator;

/**
 * ClientUI is the GUI to interact with all the other types.
 * All UI features are developed here.
 */
public class ClientUI
        extends JPanel implements ConnectorListener, NB4WSFactoryCommands
{
    /**
     * Modes for the list: WSDL_MODE when it holds WSDL entries from the configuration file,
     * UUID_MODE when it holds bridge keys from an ENUMERATE_BRIDGES reply.
     */
    public static final int WSDL_MODE = 0;
    public static final int UUID_MODE = 1;

    static Logger log = Logger.getLogger("ClientUI");

    private ClientUIActionListener uiListener;
    private NBConnector reader;
    private NBConnector writer;
    /**
     * Random UUID sent as the client ID in every request, so that replies on the shared response
     * topic can be matched to this window.
     */
    private String id;
    /**
     * Chooses which request doJoin sends, and is set by the WSDLs and Sessions buttons.
     */
    private int mode;
    /**
     * Only the most recent join is held here; the bridge reply does not name its entry, so the
     * console it opens is keyed by this value.
     */
    private String joining;

    /**
     * Called by the reader connector for each packet on the response topic. Any parse or read
     * error is caught and logged, so one bad packet does not stop the listener.
     */
    public void processEvent(NBEvent nbEvent)
    {
        try
        {
            byte[] content = nbEvent.getContentPayload();
            log.debug("Rcvd: " + content.length + " bytes");

            String msg = new String(content, 0, content.length);
            NB4WSPacket packet = NB4WSPacket.getFromString(msg);
            String cmd = packet.getCommand();

            // Every client reads the same response topic, so replies carrying another client's ID
            // are dropped.
            if (packet.getClientID().equals(id))
            {
                if (cmd.equals(CREATE_BRIDGE_RESPONSE) ||
                    cmd.equals(GET_BRIDGE_TOPICS_RESPONSE))
                {
                    String streams = packet.getMessage();
                    System.out.println("RCVD: \n" + streams);
                    // The message has the form CMD#<command>,RES#<result>; for "CMD#/a,RES#/b" the
                    // comma is at 6, so input is substring(4,6) = "/a" and output starts at 6+4+1
                    // = 11, giving "/b".
                    int sep = streams.indexOf(",");
                    String input = streams.substring("CMD#".length(), sep);
                    String output = streams.substring(sep + "RES#".length() + 1);
                    log.info("INPUT: " + input);
                    log.info("OUTPUT: " + output);

                    //NOW:
                    //start a console here, for the entry Join asked for:
                    String wsdl = joining;
                    ConsoleUI console = new ConsoleUI(this, wsdl);
                    // Registering the console here makes a later Join on the same entry bring it
                    // forward rather than sending another request.
                    consoleTable.put(wsdl, console);
                    console.setIO(input, output);
                }
                else if (cmd.equals(ENUMERATE_BRIDGES_RESPONSE))
                {
                    log.debug("Recieved: " + packet.getMessage());
                    BufferedReader r = new BufferedReader(new StringReader(packet.getMessage()));
                    String x;
                    // The factory sends one bridge key per line; an empty message gives an empty
                    // list.
                    Vector v = new Vector();
                    while ((x = r.readLine()) != null)
                    {
                        v.add(x);
                    }
                    //set this as the new list
                    serviceList = (String[]) v.toArray(new String[v.size()]);
                    list.setListData(serviceList);
                }
            }
        }
        catch (Exception e)
        {
            log.error("Error reading bytes. ", e);
        }
    }

    /**
     * Open consoles, keyed by the list entry they were joined from.
     */
    Hashtable consoleTable;
    /**
     * Filled when the instance is built, before the constructor body runs, so the configuration
     * file is read at that point.
     */
    String[] serviceList = getServiceList();
    JButton joinBtn, exitBtn, loadWSDLS;
    JButton loadBridgeSessions;
    JLabel header;
    JList list;

    public ClientUI()
    {
        //publish on the IN socket
        writer = new NBConnector(Defaults.IN, null);
        // Passing this as listener routes factory replies to processEvent; the writer has no
        // listener because it only publishes.
        reader = new NBConnector(Defaults.OUT, this);
        consoleTable = new Hashtable();
        uiListener = new ClientUIActionListener(this);
        id = UUIDGenerator.getInstance().generateRandomBasedUUID().toString();
        mode = WSDL_MODE;
    }

    public void removeMe(String key)
    {
        consoleTable.remove(key);
    }

    /**
     * Sys.BootStrap is called before construction because building the window reads the home
     * directory and file separator through SystemObjects.
     */
    public static void main(String[] args)
    {
        Sys.BootStrap();

        ClientUI ui = new ClientUI();
        ui.init();
    }

    public void init()
    {
        //turn on the GUI cooking:
        JFrame.setDefaultLookAndFeelDecorated(true);
        JFrame frame = new JFrame("NB4WS Service Chooser");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        //Finish setting up the frame, and show it.

        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                System.exit(0);
            }
        }
        );

        CreateControls(frame);

        //Display the window.
        frame.setVisible(true);
    }

    /**
     * Positions each control in dialog units through DialogLayout on a 400 by 200 grid.
     */
    public void CreateControls(JFrame c)
    {
        // Set the font for the dialog
        Font NewFnt = new Font("Arial", Font.PLAIN, 10);
        c.setFont(NewFnt);

        Container pane = c.getContentPane();

        DialogLayout m_Layout = new DialogLayout(c, 400, 200);
        pane.setLayout(m_Layout);

        Dimension size = m_Layout.getDialogSize();
        Insets insets = c.getInsets();
        // The frame size is the layout's dialog size plus the frame insets, with 40 more pixels of
        // height.
        c.setSize(insets.left + size.width +
                  insets.right,
                  insets.top + size.height +
                  insets.bottom + 40);

        header = new JLabel("<html><h2>NB4WS Client Console</h2></html>");
        m_Layout.setShape(header, 10, 5, 150, 20);
        pane.add(header);

        list = new JList();

        list.setListData(serviceList);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setSelectedIndex(0);
        list.setVisibleRowCount(5);
        JScrollPane listScrollPane = new JScrollPane(list);

        m_Layout.setShape(listScrollPane, 10, 30, 300, 100);
        pane.add(listScrollPane);

        loadWSDLS = new JButton("WSDLs");
        m_Layout.setShape(loadWSDLS, 320, 30, 60, 20);
        pane.add(loadWSDLS);
        loadWSDLS.addActionListener(uiListener);

        loadBridgeSessions = new JButton("Sessions");
        m_Layout.setShape(loadBridgeSessions, 320, 60, 60, 20);
        pane.add(loadBridgeSessions);
        loadBridgeSessions.addActionListener(uiListener);

        joinBtn = new JButton("Join");
        m_Layout.setShape(joinBtn, 10, 140, 60, 20);
        pane.add(joinBtn);
        joinBtn.addActionListener(uiListener);
        exitBtn = new JButton("Exit");
        m_Layout.setShape(exitBtn, 80, 140, 60, 20);
        pane.add(exitBtn);
        exitBtn.addActionListener(uiListener);

        c.setResizable(false);
        c.setLocation(100, 100);
    }

    /**
     * Reads the WSDL list file, one entry per line, at <home><sep>conf<sep>NB4WS-wsdlList.conf. A
     * missing or unreadable file is logged, and the lines read so far are returned, so the result
     * may be empty but is never null.
     */
    public static String[] getServiceList()
    {
        String file =
                (String) SystemObjects.getReferenceToObject("CGL.HPSEARCH.HOME");
        String sep =
                (String) SystemObjects.getReferenceToObject("SYSTEM.FILESEPARATOR");
        file += sep + "conf" + sep + "NB4WS-wsdlList.conf";
        ArrayList list = new ArrayList();
        try (BufferedReader br = new BufferedReader(new FileReader(file)))
        {
            while (true)
            {
                String line = br.readLine();
                if (line == null)
                {
                    break;
                }
                list.add(line);
            }
        }
        catch (Exception e)
        {
            log.error("", e);
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Inner listener for all four buttons; it tells them apart by event source and works on the
     * enclosing window's fields.
     */
    class ClientUIActionListener implements ActionListener
    {
        private ClientUI ui;

        public ClientUIActionListener(ClientUI clientui)
        {
            ui = clientui;
        }

        public void actionPerformed(ActionEvent performer)
        {
            if (performer.getSource() == exitBtn)
            {
                System.exit(0);
            }
            if (performer.getSource() == joinBtn)
            {
                doJoin();
            }
            if (performer.getSource() == loadWSDLS)
            {
                doLoadWSDLs();
            }
            if (performer.getSource() == loadBridgeSessions)
            {
                doLoadSessions();
            }
        }

        /**
         * Rereads the file each time, so edits to the list file appear without a restart.
         */
        public void doLoadWSDLs()
        {
            mode = WSDL_MODE;
            //update the list with preferences from the file.
            serviceList = getServiceList();
            list.setListData(serviceList);
        }

        /**
         * The list is not changed here; it is replaced only when the ENUMERATE_BRIDGES_RESPONSE
         * for this client ID reaches processEvent.
         */
        public void doLoadSessions()
        {
            mode = UUID_MODE;
            NB4WSPacket packet = new NB4WSPacket();
            packet.setClientID(id);
            packet.setCommand(ENUMERATE_BRIDGES);
            packet.setMessage("");
            writer.send(packet.toXML());
        }

        /**
         * Sends a request only when no console exists for the selected entry; the console itself
         * is opened later by processEvent.
         */
        public void doJoin()
        {
            //For WSDL mode we have to wait for a response from some factory.
            if (list.getSelectedIndex() == -1) //nothing selected, e.g. after a reload
            {
                return;
            }
            String wsdl = serviceList[list.getSelectedIndex()];
            // The lookup uses the entry text, so a WSDL and a session key with the same text would
            // share one console.
            ConsoleUI console = (ConsoleUI) consoleTable.get(wsdl);
            if (console == null) //we have never served this service before.
            {
                log.info("Connecting to: " + serviceList[list.getSelectedIndex()]);
                //create a NB4WS packet to send to Factory - lets get a ConsoleUI started for us.
                NB4WSPacket packet = new NB4WSPacket();
                packet.setClientID(id); //matching IDs - id is a random UUID.
                packet.setNB4WSFactoryId(""); //skip this info
                // In WSDL mode the factory creates or reuses a bridge for the WSDL, and in UUID
                // mode it looks up topics for an existing bridge key; both replies are handled
                // alike.
                if (mode == WSDL_MODE)
                {
                    packet.setCommand(CREATE_BRIDGE);
                }
                else if (mode == UUID_MODE)
                {
                    packet.setCommand(GET_BRIDGE_TOPICS);
                }
                packet.setMessage(serviceList[list.getSelectedIndex()]);
                // Stored before sending so that the value is set by the time the reply is handled.
                joining = wsdl;
                writer.send(packet.toXML());
            }
            else
            {
                console.bringToFront();
                log.debug("Transferring focus...");
            }
        }
    }
}
