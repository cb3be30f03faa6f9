package com.calrotec.flip;

import com.calrotec.flipGui.ProgressDlg;
import com.calrotec.util.ApplicationSupport;

import java.awt.Color;
import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 *
 * Class for Programmer progress dialog box for pressing Run button.
 * 
 */
public class Programmer extends Thread implements FlipConst
{

	private boolean statusPass;

	protected ProgressDlg progressDlg;

	/** Min addr of currently loaded buffer */
	private int addrMin;

	/** Max addr of currently loaded buffer */
	private int addrMax;

	protected Flip flip;

	/*
	 * Programmer constructor. Prepares the programming of the device as long as there is
	 * a device selected with a name assigned.
	 * The constructor checks for the following pre- run conditions:
	 * 1- a device has been detected
	 * 2- HEX file exists and it was not modified since loaded 
	 * 3- depending on the case, it activates the GUI progress dialog
	 * @param flip the main application class
	 */
	public Programmer(Flip flip)
	{

		this.flip = flip;
		// A null file means nothing is loaded; both file checks below are then skipped.
		File hexFile = flip.getLastLoadedHexFile();
		
		/*
		 * If the Hex file is currently deleted stop the execution and inform the user
		 * remove the path and the associated size of the file from the GUI and exit
		 */
		if (hexFile != null && !hexFile.exists()) {
			StringBuilder mssg = new StringBuilder(hexFile.getAbsolutePath());
			mssg.append("\n\nThis file does not exist any more.");
			JOptionPane.showMessageDialog(null, mssg, "Calrotec Flip", JOptionPane.WARNING_MESSAGE);
			flip.getGui().getBufferInfoPanel().setHexFilePath(null);
			flip.setLastLoadedHexFile(null);
			// Returning here leaves statusPass false and progressDlg null. run() then does nothing
			// and isStatusPass reports false.
			return;
		}

		Device device = flip.getDevice();

		/*
		 * if the last modification time is different than the one we stored, ask
		 * user if the file should be reloaded
		 */
		if (hexFile != null && hexFile.lastModified() != flip.getLastTimeModifiedHexFile()) {
			StringBuilder mssg = new StringBuilder(hexFile.getAbsolutePath());
			mssg.append("\n\nThis file has been modified.");
			mssg.append(" Do you want to reload it?");
			int reloadHexFile = JOptionPane.showConfirmDialog(null, mssg, "Calrotec Flip", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			/*
			 * if the answer is YES, reload the file
			 */
			if (reloadHexFile == JOptionPane.YES_OPTION) {
				device.parseHexFile(hexFile);
				String size = Long.toString(hexFile.length()) + " bytes";
				flip.getGui().getBufferInfoPanel().setHexFileSize(size);

			}

		}

		statusPass = true;

		// eeprom security must be OFF to execute Run; checked for AT89C51IE2 only
		if (device != null && device.getName() != null) {

			// Applied only while buffer index 1 is current. Any eeprom_security choice above index
			// 0 blocks the run.
			if (device.getName().equalsIgnoreCase("AT89C51IE2") && device.getCurrentBufferIdx() == 1) {
				List<JComponent> widgets = flip.getDevicePanelWidgets();
				for (JComponent c : widgets) {
					if (c instanceof JComboBox && c.getName().equalsIgnoreCase("eeprom_security")) {
						JComboBox ecs = (JComboBox) c;
						if (ecs.getSelectedIndex() > 0) {
							statusPass = false;
							ApplicationSupport.showStatus("Device protection is set.", Color.RED);
							break;
						}
					}
				}
			}
		} else {
			/*
			 * the pre-run conditions are not met: we do not have a device detected
			 */
			statusPass = false;
		}

		/*
		 * if all pre-run conditions are met activate the programming dialog and set its parameters
		 */
		if (statusPass)
		{
			progressDlg = new ProgressDlg(flip, "Programming " + device.getBufferName(), true, ApplicationSupport.getDlgCenter());
			
			// The range is captured now, so later range changes do not affect this run.
			addrMin = device.getBufferAddrMin();
			addrMax = device.getBufferAddrMax();
			
			progressDlg.setBoundaries(addrMin, addrMax);
			
			// run() acts only when progressDlg was created here.
			progressDlg.start();
		}
	}


	/**
	 * Thread method of the Programmer class. 
	 * Runs the programming of the device when the progress dialog has been
	 * activated and reports the elapsed time.
	 */
	public void run()
	{
		try {
			if (progressDlg != null) {

				long t0 = System.currentTimeMillis();

				// Blocks until the native operation ends. When the thread is started with start(),
				// this is off the caller's thread.
				Java2c.programDevice(addrMin, addrMax);

				long t1 = System.currentTimeMillis();

				if (progressDlg.isUserCancelled()) {

					ApplicationSupport.showStatus("Operation cancelled");
				} else {

					ApplicationSupport.showStatus("Programming done in "
							+ DecimalFormat.getInstance().format((t1 - t0) / 1000.0) + " seconds");
				}
				progressDlg.stop();

				flip.updateDevicePanel();
			}
		} catch (UnsatisfiedLinkError ex) {
			statusPass = false;
			progressDlg.stop();
			ApplicationSupport.showStatus(ex.getMessage(), Color.RED);
		}
	}
	/**
	 * Returns the pre-run checks status variable.
	 * 
	 * @return  - If everything is ok before activation of progress dialog,
	 *          then statusPass = true, otherwise it is false.
	 */
	public boolean isStatusPass()
	{
		return statusPass;
	}

}
