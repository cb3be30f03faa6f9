/*
 * Reads the P1, P3 and P4 port configuration bytes from the device into three hex entry fields
 * when the dialog opens, and writes the edited values back when OK is pressed. Each read sends a
 * protocol command with its reply stored and then takes that reply from Java2c, so each getResult
 * call has to follow its own execCmd before the next command is sent. In demo mode the constructor
 * returns before building the fields, so they stay null, as do the entries of the array from
 * getPortConfigs.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.Java2c;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.DialogSupport;
import com.calrotec.util.HexFormatter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog to read and write the P1, P3 and P4 port configuration bytes.
 */

public class LpcHwCondDlg 
    extends DialogSupport
    implements FlipConst
{
    private JTextField p1ConfEntry;
    private JTextField p3ConfEntry;
    private JTextField p4ConfEntry;
    private Flip flip;


    /**
     * Build the dialog and fill the fields with the values read from the device.
     */
    public LpcHwCondDlg(Flip flip, Point parentCenter) {
	
	super(flip, "Hardware Conditions Setup", true, parentCenter, 200, 270);
	
	this.flip = flip;
	
	if (flip.isDemo())
	    return;
	
	Box vBox = new Box(BoxLayout.Y_AXIS);
	vBox.setBorder(BorderFactory.createRaisedBevelBorder());
	
	JPanel p1ConfPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
	JPanel p3ConfPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
	JPanel p4ConfPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

	JLabel p1ConfLabel = new JLabel("P1 Config");

	p1ConfEntry = new JFormattedTextField(new HexFormatter(2));
	// Two columns size the field for a two-digit value, matching the width given to HexFormatter.
	p1ConfEntry.setColumns(2);
	p1ConfEntry.setBorder(BorderFactory.createLoweredBevelBorder());
	p1ConfPanel.add(p1ConfLabel);
	p1ConfPanel.add(p1ConfEntry);
	String read_p1cf = flip.getProtocol().getCommand("read_p1cf");
	// STORE_REPLY keeps the device reply so that the getResult call on the next line returns the
	// byte just read.
	Java2c.execCmd(read_p1cf, 0, T_1SEC, STORE_REPLY, CHECK_ACK);
	p1ConfEntry.setText(Java2c.getResult());

	JLabel p3ConfLabel = new JLabel("P3 Config");

	p3ConfEntry = new JFormattedTextField(new HexFormatter(2));
	p3ConfEntry.setColumns(2);
	p3ConfEntry.setBorder(BorderFactory.createLoweredBevelBorder());
	p3ConfPanel.add(p3ConfLabel);
	p3ConfPanel.add(p3ConfEntry);
	String read_p3cf = flip.getProtocol().getCommand("read_p3cf");
	Java2c.execCmd(read_p3cf, 0, T_1SEC, STORE_REPLY, CHECK_ACK);
	p3ConfEntry.setText(Java2c.getResult());

	JLabel p4ConfLabel = new JLabel("P4 Config");

	p4ConfEntry = new JFormattedTextField(new HexFormatter(2));
	p4ConfEntry.setColumns(2);
	p4ConfEntry.setBorder(BorderFactory.createLoweredBevelBorder());
	p4ConfPanel.add(p4ConfLabel);
	p4ConfPanel.add(p4ConfEntry);
	String read_p4cf = flip.getProtocol().getCommand("read_p4cf");
	Java2c.execCmd(read_p4cf, 0, T_1SEC, STORE_REPLY, CHECK_ACK);
	p4ConfEntry.setText(Java2c.getResult());

	m_OKButton.setToolTipText("Write P1, P3 and P4 Configurations");
	// Add all panels

	vBox.add(p1ConfPanel);
	vBox.add(p3ConfPanel);
	vBox.add(p4ConfPanel);
	m_Pane.add(vBox);

	/* Add a vertical space */
	getContentPane().add( Box.createRigidArea( new Dimension(10, 20) ) );
        	
	/* Add final Panel */
	m_Pane.add( m_OkCancelPanel );
	// The dialog is built as modal and made non-modal just before it is shown, so setVisible
	// returns at once instead of blocking inside this constructor.
	setModal(false);
	setVisible(true);
    }
    
    /**
     * On OK, write the three port configurations to the device; on Cancel,
     * close the dialog.
     */
    public void actionPerformed(ActionEvent event) {
	
	try {
	    if (event.getActionCommand().equalsIgnoreCase("OK")) {
		// Each prog command gets the field text appended, for example the prog_p1cf command
		// followed by 3F. The writes go in P1, P3, P4 order, and the dialog closes only after all
		// three have returned.
		String cmd = flip.getProtocol().getCommand("prog_p1cf");
		cmd += p1ConfEntry.getText();
		Java2c.execCmd(cmd, 0, T_1SEC, NO_STORE_REPLY, CHECK_ACK);
		cmd = flip.getProtocol().getCommand("prog_p3cf");
		cmd += p3ConfEntry.getText();
		Java2c.execCmd(cmd, 0, T_1SEC, NO_STORE_REPLY, CHECK_ACK);
		cmd = flip.getProtocol().getCommand("prog_p4cf");
		cmd += p4ConfEntry.getText();
		Java2c.execCmd(cmd, 0, T_1SEC, NO_STORE_REPLY, CHECK_ACK);
		dispose();
	    }
	    else if (event.getActionCommand().equalsIgnoreCase("Cancel")) 
		dispose();
	}
	catch(UnsatisfiedLinkError e) {
	    // A native link error skips the remaining writes and leaves the dialog open, with the
	    // message shown in red in the status bar.
	    ApplicationSupport.showStatus(e.getMessage(), Color.RED);
	}
    }

    /**
     * Return a JTextField object array of the three P1, P3 and P4 configuration
     * bytes fields.
     */

    public JTextField[] getPortConfigs() {

	// Index 0 is P1, 1 is P3 and 2 is P4. The live fields are returned, so callers read or change
	// the same text the dialog writes on OK.
	JTextField[] pconfArray = new JTextField[3];
	pconfArray[0] = p1ConfEntry;
	pconfArray[1] = p3ConfEntry;
	pconfArray[2] = p4ConfEntry;
	return pconfArray;
    }
}
