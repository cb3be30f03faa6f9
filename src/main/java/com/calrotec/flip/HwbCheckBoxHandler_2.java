/*
 * Handles a click on a hardware-byte checkbox: outside demo mode it takes the bit number from the
 * last character of the checkbox name, reads the hardware byte from the target, clears the bit
 * when the box is checked or sets it when unchecked, and programs the byte back. Afterwards it
 * refreshes the device panel and shows a status text. If a native call fails with
 * UnsatisfiedLinkError, the checkbox is put back to its state before the click.
 */
package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class HwbCheckBoxHandler_2 extends HandlerAdapter implements ActionListener, FlipConst {

  /**
   * Saved before any command runs, as the opposite of the new checkbox state, so the catch block
   * can undo the click.
   */
  private boolean previouslySelected = false;
  /**
   * A field rather than a local so the catch block can reach it.
   */
  private JCheckBox cb;
  private Protocol protocol;


  public HwbCheckBoxHandler_2(Object appliRef) {
    super(appliRef);
    // Fetched once here and reused for every event.
    protocol = ((Flip) appliRef).getProtocol();
  } // HwbCheckBoxHandler_2

  @Override
  public void actionPerformed(ActionEvent ae) {

    try { // UnsatisfiedLinkError

      String statusMessage = "";
      int bit = 0; // Concerned bit.

      // No operation in demo mode.
      if (((Flip) appliRef).isDemo()) {
        return;
      }

      // The event source must be a JCheckBox with a non-null name; anything else throws an error
      // type that is not caught here.
      cb = (JCheckBox) ae.getSource();
      // Get the name (concerned bit) of the checkbox.
      String sName = cb.getName();
      String sCmd = null;
      String sResult = null;
      if (sName.startsWith("hardware_byte_")) {
        String s = null;

        // Get the bit concerned.
        bit = Integer.parseInt(sName.substring(sName.length() - 1)); // Concerned bit.

        // Checked means the bit is written as 0, unchecked as 1.
        if (cb.isSelected()) {
          // remember this setting in case of failure
          previouslySelected = false;
          // Only bits 7 and 6 send commands; any other bit falls through to the panel refresh with
          // an empty status.
          if (bit == 7) {
            // Reading first keeps the other seven bits as the target reports them.
            s = "read_hardware_byte";
            sCmd = protocol.getCommand(s);
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, STORE_REPLY, CHECK_ACK);
            sResult = Java2c.getResult();
            int nValue = Integer.parseInt(sResult, 16);
            // For example a reply of "FF" gives 255, and 255 & 0x7F is 0x7F.
            nValue &= 0x7F;

            s = "prog_hardware_byte";
            sCmd = protocol.getCommand(s);
            // Integer.toHexString does not pad, so 0x05 would be appended as "5".
            sCmd += Integer.toHexString(nValue).toUpperCase();
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

            statusMessage = "X2 fuse enabled";

          } else if (bit == 6) {
            s = "read_hardware_byte";
            sCmd = protocol.getCommand(s);
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, STORE_REPLY, CHECK_ACK);
            sResult = Java2c.getResult();
            int nValue = Integer.parseInt(sResult, 16);
            nValue &= 0xBF;

            s = "prog_hardware_byte";
            sCmd = protocol.getCommand(s);
            sCmd += Integer.toHexString(nValue).toUpperCase();
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

            statusMessage = "BLJB fuse enabled";
          } // ifElse
        } else { // unchecked
          // remember this setting in case of failure
          previouslySelected = true;

          if (bit == 7) {
            s = "read_hardware_byte";
            sCmd = protocol.getCommand(s);
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, STORE_REPLY, CHECK_ACK);
            sResult = Java2c.getResult();
            int nValue = Integer.parseInt(sResult, 16);
            // OR sets bit 7, for example 0x3F | 0x80 = 0xBF.
            nValue |= 0x80;

            s = "prog_hardware_byte";
            sCmd = protocol.getCommand(s);
            sCmd += Integer.toHexString(nValue).toUpperCase();
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

            statusMessage = "X2 fuse disabled";

          } else if (bit == 6) {
            s = "read_hardware_byte";
            sCmd = protocol.getCommand(s);
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, STORE_REPLY, CHECK_ACK);
            sResult = Java2c.getResult();
            int nValue = Integer.parseInt(sResult, 16);
            nValue |= 0x40;

            s = "prog_hardware_byte";
            sCmd = protocol.getCommand(s);
            sCmd += Integer.toHexString(nValue).toUpperCase();
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

            statusMessage = "BLJB fuse disabled";
          } // ifElse
        } // ifElse

        ((Flip) appliRef).updateDevicePanel(); // Forced read from the target.

        // Let user know if command completed successfully or not.
        ApplicationSupport.showStatus(statusMessage);

      } // if

    } catch (UnsatisfiedLinkError ex) {
      // restore the checkbox and display an error in the info field
      cb.setSelected(previouslySelected);
      ApplicationSupport.showStatus(ex.getMessage(), Color.RED);
    } // try-catch UnsatisfiedLinkError

  } // actionPerformed

} // HwbCheckBoxHandler_2
