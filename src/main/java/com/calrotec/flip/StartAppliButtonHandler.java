/*
 * Sends a start-application or reset command when a device panel button is pressed, choosing the
 * command by the button's component name. SA_ADD appends the texts of the SA_H and SA_L fields to
 * the start-without-reset command. RESET sends the reset command. start_appli picks the with-reset
 * or without-reset command from the checkbox named "reset". After each send, onClose runs: when
 * the closeOnStart preference is on, and Java2c.closePort returns true, it disables the main panel
 * and marks Flip disconnected. Demo mode sends nothing and only runs those disconnect steps.
 */
package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

public class StartAppliButtonHandler extends HandlerAdapter implements FlipConst {

   /**
    * The constructor argument cast once to Flip; a non-Flip argument fails at construction.
    */
   private final Flip flip;
   /*** Whether to perform a reset before performing the start application command */
   private static boolean startWithReset = false;
   /**
    * Fetched once at construction; the SA_ADD and RESET branches look the protocol up again
    * through flip instead.
    */
   private Protocol protocol;

   public StartAppliButtonHandler(Object appliRef) {
      super(appliRef);
      this.flip = (Flip) appliRef;
      protocol = ((Flip) appliRef).getProtocol();
   }

   /**
    * Called by StartAppliResetCheckBoxHandler with the checkbox's selected state.
    */
   public static void enableReset(boolean reset) {
      startWithReset = reset;
   }

   public void actionPerformed(ActionEvent ae) {
      try {
         List<JComponent> widgets = flip.getDevicePanelWidgets();
         Class clazz = null;

         // The event source must be a JButton; any other source throws ClassCastException, which
         // neither catch below handles.
         String buttonName = ((JButton) ae.getSource()).getName();

         // With closeOnStart on (default true), demo mode runs the same disconnect steps as
         // onClose without calling closePort; with it off, nothing happens.
         if (flip.isDemo()) {
            if (((Flip) appliRef).getPreferences().getBoolean("closeOnStart", true)) {
               ApplicationSupport.showInfo("Communication OFF");
               ApplicationSupport.showStatus("");
               flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(), false);
               ((Flip) appliRef).setConnected(false);
            }
            return;
         }

         // A button with no name, or with a name other than the three below, does nothing.
         if (buttonName != null) {
            if (buttonName.equals("SA_ADD")) {          // use "Start Application without reset" command with the supplied address
               String sah = null;
               String sal = null;
               // get high and low addresses from text fields
               for (int i = 0; i < widgets.size(); i++) {
                  // Matching the exact class name accepts only plain JFormattedTextField
                  // instances, not subclasses; each matched field needs a non-null name.
                  clazz = widgets.get(i).getClass();
                  if (clazz.getName().equalsIgnoreCase("javax.swing.JFormattedTextField")) {
                     String sName = ((JFormattedTextField) widgets.get(i)).getName();
                     if (sName.equalsIgnoreCase("SA_H")) {
                        sah = ((JFormattedTextField) widgets.get(i)).getText();
                     }
                     if (sName.equalsIgnoreCase("SA_L")) {
                        sal = ((JFormattedTextField) widgets.get(i)).getText();
                     }
                  }
               }

               // The loop does not stop early, so with duplicate names the last field's text wins;
               // a missing field leaves its value null, which StringBuilder appends as "null". For
               // example, SA_H "12" and SA_L "34" add "1234".
               StringBuilder cmd = new StringBuilder(flip.getProtocol().getCommand("startAppliWithoutReset"));
               cmd.append(sah);
               cmd.append(sal);
               Java2c.startApplication(cmd.toString());
               onClose();
            }
            else if (buttonName.equals("RESET")) {      // use "Reset" command for simply resetting
               StringBuilder cmd = new StringBuilder(flip.getProtocol().getCommand("reset"));
               Java2c.startApplication(cmd.toString());
               onClose();
            }
            else if (buttonName.equalsIgnoreCase("start_appli")) {   // This is the standard "Start Application". If reset is checked, then "Start _with_ reset", otherwise simply "Start Application without reset"
               StringBuilder sCmd = new StringBuilder();
               boolean resetCheckboxExists = false;
               // Stops at the first JCheckBox named "reset", ignoring case, and takes the command
               // from its current selection.
               for (int i = 0; i < widgets.size(); i++) {
                  clazz = widgets.get(i).getClass();
                  if (clazz.getName().equalsIgnoreCase("javax.swing.JCheckBox")) {
                     String sName = ((JCheckBox) widgets.get(i)).getName();
                     if (sName.equalsIgnoreCase("reset")) {
                        if (((JCheckBox) widgets.get(i)).isSelected()) {
                           sCmd.append(protocol.getCommand("startAppliWithReset"));
                        }
                        else {
                           sCmd.append(protocol.getCommand("startAppliWithoutReset"));
                        }
                        resetCheckboxExists = true;
                        break;
                     }
                  }
               }
               // With no such checkbox, the default is start without reset.
               if (resetCheckboxExists == false) {
                  sCmd.append(protocol.getCommand("startAppliWithoutReset"));
               }
               Java2c.startApplication(sCmd.toString());

               onClose();
            }                 
         }
      }
      catch (UnsatisfiedLinkError ex) {
         IspException xx = new IspException(flip, "error", ex.getMessage());
         xx.popupDialog();
         ApplicationSupport.showStatus(" ");
      }
      catch (IspException ex) {
         IspException xx = new IspException(flip, "error", ex.getMessage());
         xx.popupDialog();
         ApplicationSupport.showStatus(" ");
      }
   }

   private void onClose() throws IspException{
      // The && short-circuits, so closePort runs only when closeOnStart is on and demo mode is
      // off; a false return leaves the GUI enabled and Flip still connected.
      if (((Flip) appliRef).getPreferences().getBoolean("closeOnStart", true) && (flip.isDemo() || Java2c.closePort())) {
         ApplicationSupport.showInfo("Communication OFF");
         ApplicationSupport.showStatus("");
         flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(), false);
         flip.setConnected(false);
      }
   }
}
