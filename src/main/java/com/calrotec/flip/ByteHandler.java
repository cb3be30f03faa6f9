package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * The edit box byte input event handler.
 */
public class ByteHandler extends HandlerAdapter implements FlipConst
{
	/**
	 * Class constructor.
	 * @param appliRef Reference to the main application instance
	 */
	public ByteHandler(Object appliRef)
	{
	    super(appliRef);
	}

	/**
	 * The action listener.
	 */	
	public void actionPerformed(ActionEvent ae)
	{				
		String sCmdExec = null;
		String mssg 		= "";
		String s 			= "";	
		
		// Get entered value text
		String byteValue = ae.getActionCommand();
		
		// Get processed byte name
		String name = ((JFormattedTextField) ae.getSource()).getName();

		// Proceed only if there is something to process
		if (byteValue == null || byteValue.equals(""))
			return;
		
		// Get reference to protocol
		Protocol protocol = ((Flip) appliRef).getProtocol();

		// Get the memory type associated value from device file
		s = "prog_" + name + "_memoryType";		
		// Both command keys come from the field's name, "prog_<name>_memoryType" and
		// "prog_<name>". A null memory type skips the memory selection step.
		String memoryType = protocol.getCommand(s);
		
		// Get command to be executed
		String cmdName = "prog_" + name;
		sCmdExec = protocol.getCommand(cmdName);
		
		// Program the byte
		try {			
			// The formatter parses the text to an Integer and formats it back, so the field shows
			// the canonical form. Unparseable text raises ParseException before any command is
			// sent.
			int i = ((Integer) ((JFormattedTextField) ae.getSource()).getFormatter().stringToValue(byteValue)).intValue();
			String fmtVal = ((JFormattedTextField) ae.getSource()).getFormatter().valueToString(i);
			((JFormattedTextField) ae.getSource()).setText(fmtVal);
				
			// Select memory according to the byte's memory type
			if (memoryType != null) {		    
				s = "select_memory_" + memoryType;
				String selectMemExec = protocol.getCommand(s);   
				Java2c.execCmd(selectMemExec, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY, CHECK_ACK);  
			} 

			// Program byte
			Java2c.execCmd(sCmdExec, protocol.getExpectedNumChars(cmdName), T_1SEC, STORE_REPLY, CHECK_ACK);

			// Program data
			s = "program_data";	
			String progData = protocol.getCommand(s);
			if (progData != null) {
				// The program_data command gets "01" and then the formatted value. It is skipped
				// when the protocol defines no such command.
				progData+= "01";
				progData+= fmtVal;

				Java2c.execCmd(progData, 0, T_1SEC, NO_STORE_REPLY, CHECK_ACK);
			}
			// Back to the memory of the current buffer, which the byte's memory type replaced.
			((Flip) appliRef).selectMemory();
			
			mssg = name + " set to 0x";
			mssg += fmtVal;
			
			ApplicationSupport.showStatus(mssg);
		} catch (java.lang.UnsatisfiedLinkError e) {
			new IspException(null, "error", e.getMessage(), false).popupDialog();
		} catch (ParseException e) {
			new IspException(null, "error", e.getMessage(), false).popupDialog();
		}
	}	
}
