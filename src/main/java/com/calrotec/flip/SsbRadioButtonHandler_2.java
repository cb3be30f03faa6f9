/*
 * Handles the SSB security level radio buttons by writing the security byte into boot config
 * memory. actionPerformed finds the "ssb" field, which it uses only for the demo display. For
 * level 1 or 2 it sends three commands in a fixed order through Java2c.execCmd: select boot config
 * memory, start programming with a fixed parameter, then write one data byte. Lowering the level
 * goes through performErase, which requires the FLASH buffer to be current and then shows the
 * erase confirmation or builds an Eraser directly. The Device's stored level is not changed here;
 * the code only calls updateDevicePanel after writing.
 */
package com.calrotec.flip;

import com.calrotec.flipGui.EraseConfirmDlg;
import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
* Handles the security level radio buttons of the SSB panel by writing the
* security byte into the boot config memory.
*/
public class SsbRadioButtonHandler_2 extends HandlerAdapter implements FlipConst {

   /**
    * Held as Object and cast to Flip at each use; a non-Flip argument fails in the constructor's
    * cast.
    */
   private Object appliRef;
   /**
    * Looked up once in the constructor and reused for all three commands of each write.
    */
   private Protocol protocol;


   public SsbRadioButtonHandler_2(Object appliRef) {
      super(appliRef);
      this.appliRef = appliRef;
      protocol = ((Flip) appliRef).getProtocol();
   }

   public void actionPerformed(ActionEvent ae) {

      Device device = ((Flip) appliRef).getDevice();

      // Case-insensitive name lookup; the first match wins, and ssb stays null when no field is
      // named "ssb".
      JTextField ssb = null;
      List<JComponent> widgets = ((Flip) appliRef).getDevicePanelWidgets();
      for (int i = 0; i < widgets.size(); i++) {
         if (widgets.get(i) instanceof JTextField) {
            String name = ((JTextField) widgets.get(i)).getName();
            if (name != null) {
               if (name.equalsIgnoreCase("ssb")) {
                  ssb = (JTextField) widgets.get(i);
                  break;
               }
            }
         }
      }

      // Demo mode only shows the byte each level would write (FF, FE, FC) and returns without
      // contacting the device.
      if ( ((Flip) appliRef).isDemo() ) {

         if ( ae.getActionCommand().equalsIgnoreCase("level 0") ) {
            ssb.setText("FF");
         }
         else if ( ae.getActionCommand().equalsIgnoreCase("level 1") ) {
            ssb.setText("FE");
         }
         else if ( ae.getActionCommand().equalsIgnoreCase("level 2") ) {
            ssb.setText("FC");
         }
         return;
      }

      try {
         String cmd;
         String sCmd;

         String s = ae.getActionCommand();
         if (s.equalsIgnoreCase("Level 0")) {
            ApplicationSupport.showStatus(" ");
            // Level 0 triggers an erase only when the current level is above 0.
            if (device.getCurrentSecurityLevel() > 0) {
               performErase();
            }
         }
         else if (s.equalsIgnoreCase("Level 1")) {
            ApplicationSupport.showStatus(" ");
            // Going from 2 down to 1 takes the erase path rather than a memory write.
            if (device.getCurrentSecurityLevel() > 1) {    //if current level is 2 then erase
               performErase();
            }
            else {
               // select memory bootconfig
               cmd = "select_memory_bootconfig";
               // The three calls must run in this order: memory selection first, then
               // program_start, then program_data, each with the T_1SEC timeout and CHECK_ACK.
               sCmd = protocol.getCommand(cmd);
               Java2c.execCmd(sCmd, protocol.getExpectedNumChars(cmd), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

               // start programming with parameter 0001 0001
               cmd = "program_start";
               sCmd = protocol.getCommand(cmd);
               // Parameters are appended as hex text after the protocol's command string, while
               // the expected reply length still comes from the bare command name.
               sCmd += "00010001";
               Java2c.execCmd(sCmd, protocol.getExpectedNumChars(cmd), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

               // write FE as the new value for level 1 security
               cmd = "program_data";
               sCmd = protocol.getCommand(cmd);
               // The data string is "01" followed by the byte, so level 1 sends 01FE and level 2
               // sends 01FC.
               sCmd += "01FE";
               Java2c.execCmd(sCmd, protocol.getExpectedNumChars(cmd), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

               // since memory has changed, then update the GUI
               ((Flip) appliRef).updateDevicePanel();
               ApplicationSupport.showStatus("Security level set to 1");
            }
         }
         else if (s.equalsIgnoreCase("Level 2")) {
            // Unlike level 1, no current-level check is made, so the write is sent even when the
            // device is already at 2.
            ApplicationSupport.showStatus(" ");
            // select memory bootconfig
            cmd = "select_memory_bootconfig";
            sCmd = protocol.getCommand(cmd);
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(cmd), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

            // start programming with parameter 0001 0001
            cmd = "program_start";
            sCmd = protocol.getCommand(cmd);
            sCmd += "00010001";
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(cmd), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

            // write FC as the new value for level 2 security
            cmd = "program_data";
            sCmd = protocol.getCommand(cmd);
            sCmd += "01FC";
            Java2c.execCmd(sCmd, protocol.getExpectedNumChars(cmd), T_1SEC, NO_STORE_REPLY, CHECK_ACK);

            // since memory has changed, then update the GUI
            ((Flip) appliRef).updateDevicePanel();
            ApplicationSupport.showStatus("Security level set to 2");
         }
      }
      catch (UnsatisfiedLinkError ex) {
         // Only UnsatisfiedLinkError is turned into a popup here; other unchecked errors
         // propagate.
         IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
         xx.popupDialog();
      }
   }


   /**
    * Before erasing, checks the name of the device's current buffer ignoring case; if it is not
    * FLASH, a warning is shown, the panel is refreshed and nothing is erased.
    */
   private void performErase() {
      if ( ! ((Flip) appliRef).getDevice().getCurrentBuffer().getName().equalsIgnoreCase("FLASH") ) {
         final String mssg = "This operation requires the FLASH memory to be selected";
         final String title = "Security Level Change";
         JOptionPane.showMessageDialog(null, mssg, title, JOptionPane.WARNING_MESSAGE);
         ((Flip) appliRef).updateDevicePanel();
         return;
      }

      // if "warn before erase" then perform confirmation dialog
      if (((Flip) appliRef).getPreferences().getBoolean("WarnBeforeErase", true)) {
         new EraseConfirmDlg((Flip) appliRef, ApplicationSupport.getDlgCenter()).getEraser();
      }
      else {
         new Eraser((Flip) appliRef, T_40SEC);
      }
   }
}
