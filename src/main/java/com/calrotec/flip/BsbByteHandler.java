/*
 * Handles entry in the boot security byte field. The entry must be exactly two hex digits. It is
 * appended to the protocol's prog_bsb command, and the command is sent through the native layer,
 * which must acknowledge it. The device panel is then refreshed by reflection and the new value is
 * reported. Demo mode does nothing. Every failure, from input validation to reflection, is shown
 * in an error dialog.
 */
package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.Utils;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * The Boot Security Byte editbox event handler.
 */
public class BsbByteHandler extends HandlerAdapter implements FlipConst
{
    /**
     * Captured once, when the handler is constructed.
     */
    private Protocol protocol;
	    
	/**
	 * Class constructor.
	 * @param appliRef Reference to the main application instance
	 */
	public BsbByteHandler(Object appliRef)
	{
	    super(appliRef);
	    protocol = ((Flip) appliRef).getProtocol();
	}

	/**
	 * The action listener.
	 */	
	public void actionPerformed(ActionEvent ae)
	{	    
		try {		    
		    // In demo mode nothing is sent and the status line is left unchanged.
		    if (((Flip) appliRef).isDemo())
		        return;
		    
    		JTextField textField = (JTextField) ae.getSource();		
    		Document doc = textField.getDocument();
		    
    		// Exactly two hex digits are required, which are sent as the byte's two hex digits.
    		// Anything else goes to the error dialog below.
    		if (doc.getLength() != 2 || !doc.getText(0, 2).matches("[0-9A-Fa-f]{2}"))
    		    throw new NumberFormatException("Illegal entry value.");

    		// Program bsb
    		String s = "prog_bsb";
    		// For protocols whose name starts with RS232, a checksum over the command minus its
    		// first character is appended after the data. Other protocols send the command without
    		// it.
    		String sCmdExec = protocol.getCommand(s);
    		// The digits are upper-cased for the command, so "a5" is sent as "A5", while the
    		// status message shows them as typed.
    		sCmdExec += doc.getText(0, 2).toUpperCase();
	        
    		// Compute checksum
    		if (protocol.getName().startsWith("RS232"))
    		    sCmdExec += Utils.checkSum(sCmdExec.substring(1, sCmdExec.length()));
		    
    		// Program byte
    		Java2c.execCmd(sCmdExec, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

    		// Update device panel
    		Method updateDevicePanel = appliRef.getClass().getMethod("updateDevicePanel");
    		// Looks up a public no-argument updateDevicePanel on appliRef's runtime class. If the
    		// method is absent, NoSuchMethodException is thrown, and exceptions raised inside it
    		// arrive wrapped as InvocationTargetException. Both are caught below.
    		updateDevicePanel.invoke(appliRef, (Object[]) null);	

    		// Update status	        	
    		ApplicationSupport.showStatus("BSB set to 0x" + doc.getText(0, 2));
		} catch (BadLocationException ex) {
            IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
            xx.popupDialog();
		} catch (NumberFormatException ex) {
            // A failed validation lands here with "Illegal entry value." before any command has
            // been sent.
            IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
            xx.popupDialog();		    
		} catch (SecurityException ex) {
            IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
            xx.popupDialog();		    
		} catch (NoSuchMethodException ex) {
            IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
            xx.popupDialog();		    
		} catch (IllegalArgumentException ex) {
            IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
            xx.popupDialog();		    
		} catch (IllegalAccessException ex) {
            IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
            xx.popupDialog();		    
		} catch (InvocationTargetException ex) {
            IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
            xx.popupDialog();		    
		}
	}	
}
