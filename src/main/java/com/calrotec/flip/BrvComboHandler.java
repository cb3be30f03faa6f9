package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.Utils;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

/**
 * The Boot Reset Vector combobox handler.
 */
public class BrvComboHandler extends HandlerAdapter implements FlipConst
{
    private Protocol protocol;

    /**
	  * Class constructor.
	  * @param appliRef Reference to the main application instance
	  */
	  public BrvComboHandler(Object appliRef)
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
	          if (((Flip) appliRef).isDemo())
	              return;
		  
	          // The selected item must be a decimal string. Only UnsatisfiedLinkError is caught
	          // below, so a non-numeric item propagates as NumberFormatException.
	          String sBrvValue = (String) ((JComboBox) ae.getSource()).getSelectedItem();
	          int nBrvValue = Integer.parseInt(sBrvValue);
		  
                // Select fcb memory
	          String s = "select_memory_configuration";
	          String sCmd = protocol.getCommand(s);
	          Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY, CHECK_ACK);
	      
	          // Read current fcb
	          s = "read_fcb";
	          sCmd = protocol.getCommand(s).toUpperCase();
	          Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, STORE_REPLY, CHECK_ACK);
	          String sFcb = Java2c.getResult();
	          // The FCB reply is parsed as hexadecimal. The next step keeps bits 7..3 (mask 0xF8)
	          // and ORs in the selection, e.g. FCB 0xFD with BRV 2 gives 0xF8 | 2 = 0xFA. A
	          // selection above 7 would also set upper bits.
	          int nFcb = Integer.parseInt(sFcb, 16);
	      
                // Change BRV bits
                nFcb = (nFcb & 0xF8) | nBrvValue;		  
	      
                // Program new fcb
	  	      s = "program_memory";
	  	      sCmd = protocol.getCommand(s).toUpperCase();
	  	      // Each run of L's followed by A's in the command template becomes "010000", then the
	  	      // new FCB value is appended as two hex digits.
	  	      sCmd = sCmd.replaceAll("[L]+[A]+", "010000");
	  	      sCmd = sCmd.concat(Utils.toHexString(nFcb, 2, false)).toUpperCase();

	  	      // Compute checksum
	  	      sCmd += Utils.checkSum(sCmd.substring(1, sCmd.length()));
		   
	  	      // Set memory BRV bits
	  	      Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY, CHECK_ACK);
		  
	  	      // Update device panel
	  	      ((Flip) appliRef).updateDevicePanel();
	  	      String statusMessage = "BRV set to " + nBrvValue;
	  	      ApplicationSupport.showStatus(statusMessage);
	      } catch (UnsatisfiedLinkError e) {
	          // Any native failure from the three commands above ends here, and the device panel
	          // is not refreshed.
	          IspException xx = new IspException((Flip) appliRef, "error", e.getMessage());
	          xx.popupDialog();
	      }	      
	   }
}
