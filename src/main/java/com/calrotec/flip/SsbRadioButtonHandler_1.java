/*
 * Reacts to the SSB panel's security level radio buttons. actionPerformed first looks up the text
 * field named "ssb" among the device panel widgets. In demo mode it only writes the byte for the
 * chosen level into that field. Otherwise it compares the chosen level with the Device's current
 * level: lowering it goes through performErase, while raising it sends a protocol command through
 * Java2c.execCmd, stores the new level on the Device and refreshes the device panel.
 */
package com.calrotec.flip;

import com.calrotec.flipGui.EraseConfirmDlg;
import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
* Handles the security level radio buttons of the SSB panel.
*
* Level 0 = erase first and then disable security, Level 1 / Level 2 = raise security.
*/
public class SsbRadioButtonHandler_1 extends HandlerAdapter implements FlipConst {

   /**
    * Held as Object and cast to Flip at each use; the constructor already casts it once, so a
    * non-Flip argument fails there with ClassCastException.
    */
   private Object appliRef;
   /**
    * Fetched once at construction and reused for every command lookup in this handler.
    */
   private Protocol protocol;


   public SsbRadioButtonHandler_1(Object appliRef) {
      super(appliRef);
      this.appliRef = appliRef;
      protocol = ((Flip) appliRef).getProtocol();
   }

   public void actionPerformed(ActionEvent ae) {

      Device device = ((Flip) appliRef).getDevice();

      // The name match ignores case and the first match wins; if no field matches, ssb stays null,
      // and it is read only in the demo branch.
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

      // Demo mode never sends anything: it only shows the byte each level maps to (level 0 FF,
      // level 1 FE, level 2 FC) and returns, and any other command changes nothing.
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

         // Matching ignores case, so "level 1" and "Level 1" take the same branch; any other
         // action command falls through and does nothing.
         String s = ae.getActionCommand();
         if (s.equalsIgnoreCase("Level 0")) {
            ApplicationSupport.showStatus(" ");
            // An erase is needed only when the device is above level 0; choosing level 0 on a
            // device already at 0 just clears the status line.
            if (device.getCurrentSecurityLevel() > 0) {
               performErase();
            }
         }
         else if (s.equalsIgnoreCase("Level 1")) {
            ApplicationSupport.showStatus(" ");
            if (device.getCurrentSecurityLevel() > 1) {    //if current level is 2 then erase
               performErase();
            }
            else {
               // The Device's level is set only after execCmd returns, so an error thrown by the
               // call leaves the stored level unchanged.
               cmd = "set_security_level_1";
               sCmd = protocol.getCommand(cmd);
               Java2c.execCmd(sCmd, protocol.getExpectedNumChars(cmd), T_1SEC, NO_STORE_REPLY, CHECK_ACK);
               device.setCurrentSecurityLevel(1);
               ((Flip) appliRef).updateDevicePanel();
               ApplicationSupport.showStatus("Security level set to 1");
            }
         }
         else if (s.equalsIgnoreCase("Level 2")) {
            ApplicationSupport.showStatus(" ");
            // If the device is already at 2, nothing is sent and only the status line is cleared.
            if (device.getCurrentSecurityLevel() < 2) {
               cmd = "set_security_level_2";
               sCmd = protocol.getCommand(cmd);
               Java2c.execCmd(sCmd, protocol.getExpectedNumChars(cmd), T_1SEC, NO_STORE_REPLY, CHECK_ACK);
               device.setCurrentSecurityLevel(2);
               ((Flip) appliRef).updateDevicePanel();
               ApplicationSupport.showStatus("Security level set to 2");
            }
         }
      }
      catch (UnsatisfiedLinkError ex) {
         IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
         xx.popupDialog();
      }
   }


   /**
    * WarnBeforeErase defaults to true, so with no stored preference the confirmation dialog is
    * used. Otherwise an Eraser is built directly with T_40SEC.
    */
   private void performErase() {
      // if "warn before erase" then perform confirmation dialog
      if (((Flip) appliRef).getPreferences().getBoolean("WarnBeforeErase", true)) {
         // getEraser is called for its effect, and its return value is not kept.
         new EraseConfirmDlg((Flip) appliRef, ApplicationSupport.getDlgCenter()).getEraser();
      }
      else {
         // Constructing the Eraser is the whole action here; the object is not stored.
         new Eraser((Flip) appliRef, T_40SEC);
      }
   }
}
