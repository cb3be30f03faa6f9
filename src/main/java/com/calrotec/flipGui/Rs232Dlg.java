/*
 * Lets the user pick a serial port and baud rate, open the port and synchronize the target, then
 * turns on the main GUI. The constructor probes for ports, restores the baud rate and the Manual
 * Sync choice from preferences, and shows the modal dialog. actionPerformed handles all four
 * buttons by their command text: Connect opens the port and synchronizes at once unless Manual
 * Sync is set, Sync does it later, Disconnect closes the port, and Cancel closes a port that was
 * never synchronized and leaves. The dialog disposes itself as soon as the application reports a
 * connection, and demo mode walks the same button states without touching the port.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Java2c;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.DialogSupport;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Rs232Dlg extends DialogSupport
                      implements FlipConst
{
    /**
     * Preferences node for the Flip package, used here only to read the saved baud rate; saving
     * goes through flip.getPreferences().
     */
    private Preferences userPrefs;
    private JButton butConnect, butDisconnect, butSync;
    private JCheckBox cboxManualSync;
    private JComboBox portListBox = new JComboBox();
    /**
     * These are strings, so a saved rate must match one of these texts exactly to be picked; an
     * unknown value leaves the first entry, 115200, selected.
     */
    private String [] baudList = {"115200", "57600", "38400", "19200", "9600"};
    private JComboBox baudListBox = new JComboBox(baudList);   
    
    private Flip flip;

    public Rs232Dlg(Flip flip, Point parentCenter)
    {
        super(flip, "RS232 Setup", /*setModal*/true, parentCenter, 450, 150);
        this.flip = flip;
        
        // buttons
        butConnect = new JButton("Connect");
        butConnect.addActionListener( this );
        butConnect.setToolTipText("Opens the serial port and synchronizes the target");
        butDisconnect = new JButton("Disconnect");
        butDisconnect.addActionListener( this );
        butDisconnect.setEnabled(false);
        butDisconnect.setToolTipText("Closes the serial port");
        butSync = new JButton("Sync");
        butSync.addActionListener( this );
        butSync.setToolTipText("Synchronizes the target");
        butSync.setEnabled(false);
        JButton bCancel = new JButton("Cancel");
        bCancel.addActionListener( this );
        
        JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2,10));       
        m_Pane.add(portPanel);
        
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 10));
        m_Pane.add(buttonsPanel);
        
        // add the port combobox together with the label
        portPanel.add(Box.createRigidArea(new Dimension(10, 10)));
        
        JLabel portLabel = new JLabel("Port");
        portPanel.add(portLabel);
        portPanel.add(portListBox);   
        // Runs after the combo box is in the panel; if no port answers, the scan pops up an error
        // before the dialog is shown.
        buildRs232PortsList();
        
        portPanel.add(Box.createRigidArea(new Dimension(20, 10)));        

        // insert the buadrate combobox together with the label
        userPrefs = Preferences.userNodeForPackage(Flip.class);
        String rs232Baud = userPrefs.get("Rs232Baud", "115200");
        JLabel baudLabel = new JLabel("Baudrate");
        portPanel.add(baudLabel);
        portPanel.add(baudListBox); 
        baudListBox.setSelectedItem(rs232Baud);
                
        portPanel.add(Box.createRigidArea(new Dimension(20, 10)));        

        // add the manuel sync checkbox
        cboxManualSync = new JCheckBox("Manual Sync");
        cboxManualSync.setToolTipText("Allows postponed target synchronization through the Sync button");
        // Only the Connect tooltip follows the checkbox here; the choice itself is read when
        // Connect is pressed.
        cboxManualSync.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent ie){
            int state = ie.getStateChange();
            if(state == ItemEvent.SELECTED) // chech if the chechbox is selected
                    butConnect.setToolTipText("Opens the serial port");
            else butConnect.setToolTipText("Opens the serial port and synchronizes the target");	
        }});
        // Restored once the listener is there, so that the tooltip follows the saved choice.
        cboxManualSync.setSelected(flip.getPreferences().getBoolean("ManualSync", false));
        portPanel.add(cboxManualSync);

        // add the buttons
        buttonsPanel.add(butConnect);
        // Pressing Enter in the dialog triggers Connect.
        getRootPane().setDefaultButton(butConnect);
        buttonsPanel.add(butDisconnect);
        buttonsPanel.add(butSync);
        buttonsPanel.add(bCancel);

        // refresh and display the dialog
        repaint();
        // Modal: the constructor blocks here until the dialog is hidden or disposed.
        setVisible(true);
    }
    
    // build the Rs232 ports list combo box
    private void buildRs232PortsList()
    {
        // These defaults give the names /dev/ttyS0 to /dev/ttyS4; on Windows they switch to COM1
        // to COM20.
        int FIRST_PORT_IDX = 0;
        String COM_PREFIX = "/dev/ttyS";
        int MAX_PORT = 4;
        
        if (Flip.isRunningWindows())
        {
            FIRST_PORT_IDX = 1;
            COM_PREFIX = "COM";
            MAX_PORT = 20;
        }
        
        int nScanComMaxValue = 0;
        int nScanComMaxDefaultValue = 0;
        
        portListBox.setEditable(true);
        portListBox.setSize(30, 20);
        portListBox.removeAllItems();

        // check maximum port number to scan
        nScanComMaxDefaultValue = MAX_PORT;
        // A ScanComMax preference overrides the platform maximum. The bound is inclusive, so the
        // default probes 20 names on Windows and 5 elsewhere; for example, ScanComMax 3 on Windows
        // probes COM1, COM2 and COM3.
        nScanComMaxValue = flip.getPreferences().getInt("ScanComMax", nScanComMaxDefaultValue);
        flip.getLogger().info(COM_PREFIX + " ports scanned up to " + nScanComMaxValue);
        
        if (flip.isDemo())
        {
            // Demo mode skips probing and lists only the first name, COM1 or /dev/ttyS0.
            portListBox.addItem(COM_PREFIX + Integer.toString(FIRST_PORT_IDX));
        }
        else
        {
            /* scan the ports from first port to the maximum port */
            for (int i=FIRST_PORT_IDX ; i <= nScanComMaxValue ; i++)
            {
                // Each probe opens the port at 19200 baud and closes it again at once, and only
                // ports that open are listed. A link error on one name is ignored and the scan
                // moves on to the next.
                try
                {
                    /* use native layer to check if the port exist
                     because the API does not allow to scan all ports
                     there is an exception raised when a port does not exist*/
                    if (Java2c.openRs232Port(COM_PREFIX + i , 19200))
                    {
                        portListBox.addItem(COM_PREFIX + i);
                        flip.getLogger().info(COM_PREFIX + i + " found.");
                        Java2c.closePort();
                    }
                }
                catch(UnsatisfiedLinkError ex)
                {
                }
            }
            
            if (portListBox.getItemCount() == 0)
            {
                IspException xx = new IspException(flip, "error", "No RS232 port available.", true);
                xx.popupDialog();
            }
            else
            {
                // get the current selected port from preferences
                String sPort = flip.getPreferences().get("Rs232Port", (String) portListBox.getItemAt(0));
                // The box is editable, so a saved port that the scan did not find is still
                // selected and shown as typed text. With no saved port, the first port found is
                // chosen.
                portListBox.setSelectedItem(sPort);
            }
        }
    }
    
    public void actionPerformed(ActionEvent ae)
    {
        // Port and baud are read for every command, Cancel and Disconnect included; the port comes
        // from an editable box, so it may be typed text.
        String sPort = (String) portListBox.getSelectedItem();
        String sBaud = (String) baudListBox.getSelectedItem();
        int baud = Integer.parseInt(sBaud, 10);
        
        try
        {   
            if (ae.getActionCommand().equals("Connect"))
            {
                // Demo mode mirrors the Connect states without opening any port; with Manual Sync
                // set, the main GUI waits for the Sync button.
                if (flip.isDemo()) 
                {
                    ApplicationSupport.showInfo(sPort +" - " + baud);
                    butConnect.setEnabled(false);
                    butDisconnect.setEnabled(true);
                    butSync.setEnabled(false);
                    cboxManualSync.setEnabled(false);
                    if (cboxManualSync.isSelected()) // if not synchronizing activate the sync button
                        butSync.setEnabled(true);
                    else
                    {
                        flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(), true);
                        flip.updateDevicePanel();
                        flip.setConnected(true);
                    }
                }
                else
                if (Java2c.openRs232Port(sPort, baud))
                {
                    // store as default port and baudrate in the prefs
                    flip.getPreferences().put("Rs232Port", sPort);
                    flip.getPreferences().put("Rs232Baud", sBaud);    
                    // store the preferences
                    flip.getPreferences().putBoolean("ManualSync", cboxManualSync.isSelected());
                    
                    // From here the port is open: Connect and the checkbox are locked and
                    // Disconnect is the way back, whether or not a sync follows.
                    butConnect.setEnabled(false);
                    butDisconnect.setEnabled(true);
                    butSync.setEnabled(false);
                    cboxManualSync.setEnabled(false);
                    // Auto-ISP settings reach the native layer after the port opens and before any
                    // sync.
                    boolean bAutoIsp = flip.getPreferences().getBoolean("AutoIsp", false);
                    if (bAutoIsp)
                    {
                        boolean bRstHi = flip.getPreferences().getBoolean("ResetHi", false);
                        boolean bPsenLo = flip.getPreferences().getBoolean("PsenLo", false);
                        Java2c.setAutoIsp(bRstHi, bPsenLo);
                    }
                    if (!cboxManualSync.isSelected()) // synchronize now, otherwise activate the sync button
                    {
                        // A failed sync leaves the port open with Disconnect enabled and the main
                        // GUI off; Disconnect or Cancel then closes the port.
                        if (Java2c.syncTarget())
                        {
                            // show the rs232 port used in the applet message panel
                            ApplicationSupport.showInfo(sPort +" - " + baud);
                            // enable the main GUI
                            flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(), true);
                            flip.updateDevicePanel();
                            flip.setConnected(true);
                            // The communication medium is saved only after a successful sync, both
                            // here and in the Sync branch.
                            flip.getPreferences().putInt("communication_medium", RS232_COM);
                        }
                    }
                    else butSync.setEnabled(true);
                }
            }
            else if (ae.getActionCommand().equals("Disconnect"))
            {
                // Short-circuit: in demo mode closePort is never called, and a false return from
                // closePort leaves every state as it was.
                if (flip.isDemo() || Java2c.closePort()) 
                {
                    ApplicationSupport.showInfo("Communication OFF");
                    ApplicationSupport.showStatus("");
                    
                    butConnect.setEnabled(true);
                    butDisconnect.setEnabled(false);
                    butSync.setEnabled(false);
                    cboxManualSync.setEnabled(true);
                    flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(), false);
                    flip.setConnected(false);
                }
            }
            else if (ae.getActionCommand().equals("Sync"))
            {
                // The Sync button is enabled only after a Connect with Manual Sync, so the port is
                // already open here; success locks Connect and enables the main GUI.
                if (flip.isDemo() || Java2c.syncTarget())
                {
                    ApplicationSupport.showInfo(sPort + " - " + baud);
                    butConnect.setEnabled(false);
                    butDisconnect.setEnabled(true);
                    // enable the main GUI
                    flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(), true);
                    flip.updateDevicePanel();
                    flip.setConnected(true);
                    flip.getPreferences().putInt("communication_medium", RS232_COM);
                }
            }
            else if (ae.getActionCommand().equals("Cancel"))
            {
                // A port opened here but never synchronized (Disconnect still enabled) is closed.
                if (!flip.isDemo() && butDisconnect.isEnabled())
                    Java2c.closePort();
                // Only Cancel re-enables the RS232 menu item; the connect paths dispose the dialog
                // without doing so.
                dispose();
                ApplicationSupport.getMenuItem("RS232").setEnabled(true);
            }
            // Runs after every command, Cancel included; a connection reached through Connect or
            // Sync then closes the dialog.
            flip.getGui().update("RS232");
            if (flip.isConnected())
                dispose();
        }
        catch(UnsatisfiedLinkError ex)
        {
            // A link error from any native call resets the dialog to the disconnected state: the
            // port is closed and Connect is usable again.
            flip.setConnected(false);
            Java2c.closePort();
            butConnect.setEnabled(true);
            butDisconnect.setEnabled(false);
            butSync.setEnabled(false);
            cboxManualSync.setEnabled(true);

            new IspException(flip, "error", ex.getMessage(), false).popupDialog();
        }
        catch(IspException e)
        {
            // Only the message is shown; button states stay as they were set before the failure.
            new IspException(flip, "error", e.getMessage(), false).popupDialog();
        } 
    } 
}
