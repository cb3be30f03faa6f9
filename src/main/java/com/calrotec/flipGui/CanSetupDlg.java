/*
 * Opens the CAN interface and attaches to one CAN node, using the button labels as the dialog's
 * state. The Init button relabels itself to Cancel, and Connect relabels itself to Disconnect.
 * Each click reaches actionPerformed with the button's current text as its action command, which
 * picks the branch to run. A successful Init stores the bit rate, CRIS, node and CAN medium in the
 * preferences and enables Connect. A successful Connect rebuilds the protocol's CAN commands from
 * CRIS, enables the main GUI and marks the parent connected, which closes the dialog.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Java2c;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.HexFormatter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Dialog used to open the CAN interface and connect
  * to a CAN node.
  */
public final class CanSetupDlg
  extends JDialog
  implements FlipConst, ActionListener {

  private static final long serialVersionUID = 1L;
  private JTextField nodeEntry;
  private JTextField crisEntry;
  private JButton initCancel;
  private JButton connectDisconnect;
  /**
   * Bit rates in kbit/s, matching the label beside the combo box; actionPerformed parses the
   * selected string, so "500" becomes 500.
   */
  private String[] sBitRate = {"20","100", "125", "250", "500", "1000"};
  private JComboBox bitRateList;
  // parent interface
  private Flip flip;

  /** Creates a dialog and displays it.
    * @param cf parent Flip instance.
    * @param parentCenter centre of the parent window.
    */
  public CanSetupDlg(Flip cf, Point parentCenter) {

    super(cf, "CAN Node Setup");

    // Center the dialog
    Point p = new Point((int)parentCenter.getX() - 175,
                        (int)parentCenter.getY() - 100);

    // The offsets are half of the 350 x 200 size set below, so the dialog is centred on the
    // parent's centre point.
    setLocation(p);
    setSize(350, 200);
    setResizable(false);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    flip = cf;

    // Panel layout and GUI components
  FlowLayout fl = new FlowLayout(FlowLayout.CENTER);
  fl.setVgap(20);
 	JPanel p1 = new JPanel(fl);
  	p1.setBorder(BorderFactory.createRaisedBevelBorder());
  	JLabel nodeLabel=new JLabel("Node");
  	nodeEntry = new JFormattedTextField(new HexFormatter(2));
   	// The defaults are node FF and CRIS 00, both read as hex when the buttons are used.
   	nodeEntry.setText("FF");
  	nodeEntry.setColumns(2);
  	nodeEntry.setBorder(BorderFactory.createLoweredBevelBorder());
  	nodeEntry.setToolTipText("CAN Node Number to be Programmed");
  	p1.add(nodeLabel);
  	p1.add(nodeEntry);
  	p1.add(Box.createRigidArea(new Dimension(10, 10)));
  	JLabel crisLabel=new JLabel("CRIS");
  	crisEntry = new JFormattedTextField(new HexFormatter(2));
  	crisEntry.setText("00");
  	crisEntry.setColumns(2);
  	crisEntry.setBorder(BorderFactory.createLoweredBevelBorder());
  	crisEntry.setToolTipText("CAN Relocatable Identifier Segment");
  	p1.add(crisLabel);
  	p1.add(crisEntry);
  	p1.add(Box.createRigidArea(new Dimension(10, 10)));
  	JLabel bitRateLabel=new JLabel("Bit Rate");
  	JLabel bpsLabel=new JLabel("Kbit/s");
  	bitRateList= new JComboBox(sBitRate);
  	// Index 4 preselects "500".
  	bitRateList.setSelectedIndex(4);
   	// The combo box shares this listener, so a bit-rate change also runs actionPerformed. Its
   	// action command matches no branch, so it only clears the connected flag and refreshes the
   	// GUI.
   	bitRateList.addActionListener(this);
  	bitRateList.setToolTipText("CAN Bit Rate");
  	p1.add(bitRateLabel);
  	p1.add(bitRateList);
  	p1.add(bpsLabel);

  	initCancel = new JButton("Init");
  	initCancel.addActionListener(this);
  	initCancel.setToolTipText("Open CAN Interface");
  	connectDisconnect = new JButton("Connect");
  	connectDisconnect.addActionListener(this);
  	connectDisconnect.setToolTipText("Connect to CAN Node");
  	// Connect stays disabled until an Init succeeds, so a node is only selected on an open
  	// interface.
  	connectDisconnect.setEnabled(false);
  	JPanel bp = new JPanel(new FlowLayout(FlowLayout.CENTER));
  	bp.add(initCancel);
  	bp.add(Box.createRigidArea(new Dimension(30, 10)));
  	bp.add(connectDisconnect);

  	Container pane = getContentPane();
  	pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
  	pane.add(p1);
  	pane.add(Box.createRigidArea(new Dimension(10, 10)));
  	pane.add(bp);
  	// Enter triggers the Init/Cancel button, whichever label it has at the time.
  	getRootPane().setDefaultButton(initCancel);

    // Make the dialog visible
    setVisible(true);
  }

  /** called in response to user events. */
  public void actionPerformed(ActionEvent ae) {
    int canBitRate=0;
    // reset connection
    flip.setConnected(false);
    // Nothing to do in demo mode
    if(flip.isDemo()) {return;}

    try {
    	if (ae.getActionCommand().equalsIgnoreCase("Init")) {
    		// The selected index maps back into sBitRate, e.g. index 2 gives "125" and then 125.
    		canBitRate = Integer.parseInt(sBitRate[bitRateList.getSelectedIndex()]);
    		// The CRIS text is read as hex, e.g. "7F" becomes 127.
    		int cris=Integer.parseInt(crisEntry.getText(), 16);
    		if(Java2c.initCan(canBitRate,cris,115200))
    		{
    			// The settings are saved only when initCan returns true; a false result leaves the
    			// buttons and preferences unchanged.
    			flip.getPreferences().putInt("can_bitrate",canBitRate);
    			flip.getPreferences().put("can_cris",crisEntry.getText());
    			flip.getPreferences().putInt("communication_medium", CAN_COM);
    			flip.getPreferences().put("can_node",nodeEntry.getText());
    			// A JButton with no explicit action command reports its label, so the next click
    			// on this button arrives as "Cancel".
    			initCancel.setText("Cancel");
    			initCancel.setToolTipText("Close CAN Interface");
    			connectDisconnect.setEnabled(true);
    			ApplicationSupport.showInfo("CAN Interface ON");
    		}
    	}
    	else if (ae.getActionCommand().equalsIgnoreCase("Cancel")) {
    		if(Java2c.closePort())
    		{
    			flip.setConnected(false);
    			initCancel.setText("Init");
    			initCancel.setToolTipText("Open CAN Interface");
    			connectDisconnect.setEnabled(false);
    			ApplicationSupport.showInfo("CAN Interface OFF");
    		}
    	}
    	else if (ae.getActionCommand().equalsIgnoreCase("Connect")) {
    		//update CRIS value
    		flip.getProtocol().updateCanCmds(Integer.parseInt(crisEntry.getText(), 16));
    		// Node text is hex, e.g. the default "FF" selects node 255.
    		if(Java2c.selectCanNode(Integer.parseInt(nodeEntry.getText(),16))) {
  		  		ApplicationSupport.showInfo("Node "+nodeEntry.getText()+" ON");
  		  		connectDisconnect.setText("Disconnect");
    			connectDisconnect.setToolTipText("Disconnect from CAN Node");
    			flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(),true);
  		  		flip.updateDevicePanel();
  		  		// Set last, after the panels are enabled and refreshed, so the check below
  		  		// disposes the dialog.
  		  		flip.setConnected(true);
    		}
    		else
    		{
  		  		ApplicationSupport.showInfo("Node "+nodeEntry.getText()+" OFF");
  		  		flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(),false);
  		  		flip.setConnected(false);
    		}
    	}
    	else if (ae.getActionCommand().equalsIgnoreCase("Disconnect")) {
    		// Disconnect selects the node again. Only a failed selection relabels the button back
    		// to Connect; a successful one keeps the node on and connected.
    		if(Java2c.selectCanNode(Integer.parseInt(nodeEntry.getText(),16))) {
  		  		ApplicationSupport.showInfo("Node "+nodeEntry.getText()+" ON");
      			flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(),true);
  		  		flip.updateDevicePanel();
  		  		flip.setConnected(true);
    		}
    		else
    		{
  		  		ApplicationSupport.showInfo("Node "+nodeEntry.getText()+" OFF");
  		  		connectDisconnect.setText("Connect");
    			connectDisconnect.setToolTipText("Connect to CAN Node");
    			flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(),false);
  		  		flip.setConnected(false);
    		}
    	}
    	// Runs after every event that reaches the try block, including Init, Cancel and combo
    	// changes, which leave the dialog open.
    	flip.getGui().update("CAN");
    	if(flip.isConnected()) {
    		this.dispose();
    	}
    } catch (UnsatisfiedLinkError ex) {
      flip.setConnected(false);
      Java2c.closePort();
	  // Init is re-enabled so the user can reopen the interface.
	  initCancel.setEnabled(true);
	  // The interface is closed, so Connect waits for a new Init.
	  connectDisconnect.setEnabled(false);
	  new IspException(flip,"error",ex.getMessage(),false).popupDialog(this.getClass().getSimpleName());
    }
    catch (IspException e) {
      // pop up error message
        new IspException(flip,"error",e.getMessage(),false).popupDialog(this.getClass().getSimpleName());
    }
  }
}
