package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.Utils;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

/**
 * Writes one fuse bit when its hardware_byte_N checkbox is clicked, then rereads the device panel.
 * A checked box means the bit is cleared, the same sense HwbByteHandler uses when it displays the
 * byte.
 */
public class HwbCheckBoxHandler_1 extends HandlerAdapter implements FlipConst {

  private boolean previouslySelected = false;
  private JCheckBox cb;
  private Protocol protocol;

  public HwbCheckBoxHandler_1(Object appliRef) {
    super(appliRef);
    // The protocol is read once here, and every command this handler sends is built from that
    // object.
    protocol = ((Flip) appliRef).getProtocol();
  } // HwbCheckBoxHandler_1

  @Override
  public void actionPerformed(ActionEvent ae) {

    // Dispatch on the protocol name prefix. Any name that starts with neither RS232 nor USB takes
    // the CAN path.
    if (protocol.getName().startsWith("RS232")) {
      setHardwareByteRs232(ae);

    } else if (protocol.getName().startsWith("USB")) {
      setHardwareByteUsb(ae);

    } else {
      setHardwareByteCan(ae);
    } // ifElse

  } // actionPerformed

  /**
   * Read-modify-write of the hardware byte: read it, change one bit, program it back. Only bit 7
   * (X2) and bit 6 (BLJB) are handled. Any other bit sends nothing but still refreshes the panel
   * and shows an empty status.
   */
  private void setHardwareByteCan(ActionEvent ae) {
    try { // UnsatisfiedLinkError

      String statusMessage = "";
      int bit = 0; // Concerned bit.

      // No operation in demo mode.
      if (((Flip) appliRef).isDemo()) {
        // Returns before cb is set, so the box keeps the state the click gave it and nothing is
        // written.
        return;
      }

      cb = (JCheckBox) ae.getSource();
      // Get the name (concerned bit) of the checkbox.
      String sName = cb.getName();
      String sCmd = null;
      String sResult = null;
      // A name ending in a non-digit throws NumberFormatException, which the catch below does not
      // cover.
      if (sName.startsWith("hardware_byte_")) {
        String s = null;

        // Get the bit concerned.
        bit = Integer.parseInt(sName.substring(sName.length() - 1)); // Concerned bit.

        // previouslySelected is the state before the click, the opposite of isSelected(). The
        // catch puts it back if the native call fails.
        if (cb.isSelected()) {
          // remember this setting in case of failure
          previouslySelected = false;
          if (bit == 7) {
            s = "read_hardware_byte";
            sCmd = protocol.getCommand(s);
            // Each native command gets 1000 ms. STORE_REPLY keeps the reply so getResult() returns
            // the byte just read.
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, STORE_REPLY, CHECK_ACK);
            sResult = Java2c.getResult();
            // The reply is parsed as hex. Example: "C3" is 0xC3; masking with 0x7F clears bit 7
            // and gives 0x43, appended as "43".
            int nValue = Integer.parseInt(sResult, 16);
            nValue &= 0x7F;

            s = "prog_hardware_byte";
            sCmd = protocol.getCommand(s);
            // Two digits, so 0x05 is appended as "05".
            sCmd += Utils.toHexString(nValue, 2, false);
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

            statusMessage = "X2 fuse enabled";

          } else if (bit == 6) {
            s = "read_hardware_byte";
            sCmd = protocol.getCommand(s);
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, STORE_REPLY, CHECK_ACK);
            sResult = Java2c.getResult();
            int nValue = Integer.parseInt(sResult, 16);
            // 0xBF clears bit 6 only: 0xC3 becomes 0x83.
            nValue &= 0xBF;

            s = "prog_hardware_byte";
            sCmd = protocol.getCommand(s);
            sCmd += Utils.toHexString(nValue, 2, false);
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
            // Setting bit 7 disables X2: 0x43 becomes 0xC3.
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
            // 0x40 sets bit 6: 0x83 becomes 0xC3.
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

      } //if

    } catch (UnsatisfiedLinkError ex) {
      // restore the checkbox and display an error in the info field
      cb.setSelected(previouslySelected);
      // Only UnsatisfiedLinkError from the native layer is handled here. The box is restored and
      // the message is shown in red on the status line.
      ApplicationSupport.showStatus(ex.getMessage(), Color.RED);
    } // try-catch UnsatisfiedLinkError

  } // setHardwareByteCan

  /**
   * Same read-modify-write sequence and masks as the CAN path, built from the USB protocol's
   * commands.
   */
  private void setHardwareByteUsb(ActionEvent ae) {
    try { // UnsatisfiedLinkError

      String statusMessage = "";
      int bit = 0; // Concerned bit.

      // No operation in demo mode.
      if (((Flip) appliRef).isDemo()) {
        return;
      }

      cb = (JCheckBox) ae.getSource();
      // Get the name (concerned bit) of the checkbox.
      String sName = cb.getName();
      String sCmd = null;
      String sResult = null;
      if (sName.startsWith("hardware_byte_")) {
        String s = null;

        // Get the bit concerned.
        bit = Integer.parseInt(sName.substring(sName.length() - 1)); // Concerned bit.

        if (cb.isSelected()) {
          // remember this setting in case of failure
          previouslySelected = false;
          if (bit == 7) {
            s = "read_hardware_byte";
            sCmd = protocol.getCommand(s);
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, STORE_REPLY, CHECK_ACK);
            sResult = Java2c.getResult();
            int nValue = Integer.parseInt(sResult, 16);
            nValue &= 0x7F;

            s = "prog_hardware_byte";
            sCmd = protocol.getCommand(s);
            sCmd += Utils.toHexString(nValue, 2, false);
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
            sCmd += Utils.toHexString(nValue, 2, false);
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

  } // setHardwareByteUsb

  /**
   * RS232 has a dedicated enable and disable command for each fuse, so no read is needed. Bit 5
   * (OSC) is handled too.
   */
  private void setHardwareByteRs232(ActionEvent ae) {
    try {
      String statusMessage = "";
      // Check the selected checkbox.
      int bit = 0; // Concerned bit.

      String sCmd = null; // Use throughout the method.
      String s = null; // Use throughout the method.

      // No operation in demo mode.
      if (((Flip) appliRef).isDemo()) {
        return;
      }

      cb = (JCheckBox) ae.getSource();
      String sName = cb.getName();

      if (sName.startsWith("hardware_byte_")) {

        bit = Integer.parseInt(sName.substring(sName.length() - 1));

        if (cb.isSelected()) {
          // remember this setting in case of failure
          previouslySelected = false;
          if (bit == 7) {
            s = "enable_x2_fuse";
            sCmd = protocol.getCommand(s);

            statusMessage = "X2 fuse enabled.";
          } else if (bit == 6) {
            s = "enable_bljb_fuse";
            sCmd = protocol.getCommand(s);

            statusMessage = "BLJB fuse enabled.";
          } else if (bit == 5) {
            s = "enable_osc_fuse";
            sCmd = protocol.getCommand(s);

            statusMessage = "OSC fuse enabled.";
          } // ifElse-2
        } else { // unchecked
          // remember this setting in case of failure
          previouslySelected = true;
          if (bit == 7) {
            s = "disable_x2_fuse";
            sCmd = protocol.getCommand(s);

            statusMessage = "X2 fuse disabled.";
          } else if (bit == 6) {
            s = "disable_bljb_fuse";
            sCmd = protocol.getCommand(s);

            statusMessage = "BLJB fuse disabled.";
          } else if (bit == 5) {
            s = "disable_osc_fuse";
            sCmd = protocol.getCommand(s);

            statusMessage = "OSC fuse disabled.";
          } // ifElse-2
        } // ifElse-1

        // sCmd stays null for bits other than 5-7. In that case nothing is sent and the panel is
        // not refreshed.
        if (sCmd != null) {

          Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

          ((Flip) appliRef).updateDevicePanel(); // Forced read from the target.

          // Let user know if command completed successfully or not.
          ApplicationSupport.showStatus(statusMessage);
        } // if

      } // if
    } catch (UnsatisfiedLinkError ex) {
      // restore the checkbox and display an error in a popup
      cb.setSelected(previouslySelected);
      // Unlike the CAN and USB paths, the failure is shown in a popup.
      IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
            xx.popupDialog();
    } // try-catch UnsatisfiedLinkError
  } // setHardwareByteRs232

} // HwbCheckBoxHandler_1
