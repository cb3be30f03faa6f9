package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.Utils;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * The handler for the selection of SBV (software boot vector) value. 
 * 
 * 
 */
public class SbvByteHandler extends HandlerAdapter implements FlipConst
{

	/** Device's protocol used in command execution */
	private Protocol protocol;

	/**
	 * Constructor. Get the terminal commands reference.
	 * 
	 * @param appliRef
	 *            The reference to the whole application.
	 */
	public SbvByteHandler(Object appliRef)
	{

		super(appliRef);
		protocol = ((Flip) appliRef).getProtocol();
	}

	/**
	 * The method that gets called when an action is fired on the SBV text
	 * field. It reads the SBV value and executes the SBV protocol command
	 * 
	 * @param ae
	 *            A reference to the published event causing the invocation
	 *            (ActionEvent).
	 */
	public void actionPerformed(ActionEvent ae)
	{
		try {
			// In demo mode nothing is sent to the device.
			if (((Flip) appliRef).isDemo()) {
				return;
			}
			JTextField textField = (JTextField) ae.getSource();

			Document doc = textField.getDocument();

			// Exactly two hex digits are required; anything else is reported as an error
			// dialog.
			if (doc.getLength() == 2 && doc.getText(0, 2).matches("[0-9A-Fa-f]{2}")) {
				// Execute the prog_sbv command; RS232 protocols append a checksum
				String s = "prog_sbv";
				
				String sCmdExec = protocol.getCommand(s);
				sCmdExec += doc.getText(0, 2).toUpperCase();
				if (protocol.getName().startsWith("RS232")) {
					// The checksum covers the command without its first character and is appended
					// after the SBV value.
					sCmdExec += Utils.checkSum(sCmdExec.substring(1, sCmdExec.length()));
				}
				Java2c.execCmd(sCmdExec, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

				((Flip) appliRef).updateDevicePanel();

				// Shows the value as typed, before upper-casing.
				ApplicationSupport.showStatus("SBV set to 0x" + doc.getText(0, 2));
			} else {
				throw new NumberFormatException("Illegal entry value.");
			}
		} catch (BadLocationException ex) {
			IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
			xx.popupDialog();
		} catch (NumberFormatException ex) {
			IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
			xx.popupDialog();
		}
	}
}
