package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;

import javax.swing.JOptionPane;

/**
 * Used for the demo mode.
 * Simply pretends that it does something, then discards the progress dialog.
 * 
 * 
 * 
 */
public class ProgrammerDemo extends Programmer
{

	public ProgrammerDemo(Flip flip)
	{
		super(flip);
	}

	/**
	 * Run the demo dummy code: sleep, then stop progress dialog display.
	 */
	public void run()
	{
		try {
			// A fixed 2000 ms pause; an interrupt ends it early and shows a warning.
			sleep(2000);
		} catch (InterruptedException ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Calrotec Flip", JOptionPane.WARNING_MESSAGE);
		}
		// Relies on the inherited pre-run checks having created progressDlg.
		progressDlg.stop();
		progressDlg = null;
		ApplicationSupport.showStatus("Programming done");
		flip.updateDevicePanel();
	}
}
