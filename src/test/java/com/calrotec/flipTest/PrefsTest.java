/*
 * Changes settings through the Preferences dialog and checks both the stored keys and the
 * behaviour that reads them: closing on application start, the HEX format, logging, clearing of
 * settings and recent files, and auto-connect on a new Flip. setUp selects the part through the
 * menu, which stores SelectedDevice, so a cleared store has it again before the next test.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.Flip;
import com.calrotec.util.ApplicationSupport;

import java.awt.Dialog;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

/**
 * Settings > Preferences..., and what a new start restores from them.
 */
public class PrefsTest extends FlipTestSupport
{
   static final String HEX = ":04200000A1B2C3D4F2\n:00000001FF\n";

   protected void setUp() throws Exception
   {
      if (flip == null) {
         startFlip(false);
      }
      selectDeviceFromMenu("AT89C51RD2");
   }

   private static Dialog preferences()
   {
      menu("Preferences...");
      return dialog("Preferences");
   }

   public void testOkSavesSettingsThatAreUsedAndDefaultsComeBack()
   {
      connect("RS232");
      Dialog d = preferences();
      // Both controls start at their defaults, so one click turns close-on-start off and picks the
      // HEX 86 format.
      clickAndWait(d, "On Embedded Application Start");
      clickAndWait(d, "HEX 86");
      clickAndWait(d, "OK");
      assertFalse(flip.getPreferences().getBoolean("Hex386", true));
      clickAndWait(flip.getGui().getDevicePanel(), "Start Application");
      // With close-on-start off, Start Application leaves the link open.
      assertTrue("the link stays open", flip.isConnected());

      Dialog again = preferences();
      clickAndWait(again, "Restore Defaults");
      assertTrue(button(again, "On Embedded Application Start").isSelected());
      assertTrue(button(again, "HEX 386").isSelected());
      clickAndWait(again, "OK");
      // The defaults passed to get are the opposite of the expected values, so each assertion
      // holds only if the key was stored.
      assertTrue(flip.getPreferences().getBoolean("closeOnStart", false));
      assertTrue(flip.getPreferences().getBoolean("Hex386", false));
   }

   public void testClearRemovesSettingsAndRecentFiles() throws Exception
   {
      loadHex(writeFile("prefs.hex", HEX));
      waitStatus("HEX file parsed.");
      assertTrue(ApplicationSupport.getMenu("Recent HEX Files").getItemCount() > 0);
      Dialog d = preferences();
      clickAndWait(d, "Clear");
      assertEquals(0, flip.getPreferences().keys().length);
      assertEquals(0, ApplicationSupport.getMenu("Recent HEX Files").getItemCount());
      edt(d::dispose);
      loadHex(writeFile("prefs.hex", HEX));
      waitStatus("HEX file parsed.");
      edt(() -> { });
      // After Clear the recent list starts empty, so one load adds exactly one entry.
      assertEquals(1, ApplicationSupport.getMenu("Recent HEX Files").getItemCount());
   }

   public void testLoggingSwitchedOffStopsWritingFlipLog() throws Exception
   {
      File log = new File("flip.log");
      File hex = writeFile("prefs.hex", HEX);
      Dialog d = preferences();
      // Saved settings are cleared at start, so this first click turns logging on and the second
      // one turns it off.
      clickAndWait(d, "Log information to flip.log");
      clickAndWait(d, "OK");
      loadHex(hex);
      waitStatus("HEX file parsed.");
      assertTrue(log.length() > 0);
      Dialog again = preferences();
      clickAndWait(again, "Log information to flip.log");
      clickAndWait(again, "OK");
      long size = log.length();
      loadHex(hex);
      waitStatus("HEX file parsed.");
      // With logging off, the second load must leave flip.log at the size it had.
      assertEquals(size, log.length());
      log.delete();
   }

   public void testAutoConnectAtStartRestoresDeviceFileAndLink() throws Exception
   {
      loadHex(writeFile("prefs.hex", HEX));
      waitStatus("HEX file parsed.");
      connect("RS232");
      Dialog d = preferences();
      AbstractButton auto = button(d, "Auto-Connect");
      if (!auto.isSelected()) {
         clickAndWait(d, "Auto-Connect");
      }
      clickAndWait(d, "OK");

      // The old window is hidden and a second Flip starts from the stored preferences, which must
      // reselect the part, reload the HEX file and reopen the link by themselves.
      edt(() -> flip.setVisible(false));
      Flip restarted = new Flip(false, true);
      waitFor("the link", () -> restarted.getGui() != null && restarted.isConnected());
      // flip now points at the restarted instance, so later tests in this JVM drive it.
      flip = restarted;
      edt(() -> { });
      assertEquals("AT89C51RD2", restarted.getDevice().getName());
      assertEquals(0xD4, restarted.getDevice().getBufferData(0x2003));
      assertEquals("/dev/ttyS0 - 115200", ApplicationSupport.getInfo());
   }

   public void testEmptyScanPortAndNonNumericTimeoutStillSaveTheRest()
   {
      Dialog d = preferences();
      AbstractButton timeout = button(d, "Set New Timeout Value");
      AbstractButton onTimeout = button(d, "On Time Out Error");
      boolean close = !onTimeout.isSelected();
      edt(() -> {
         ((JTextField) findType(d, JTextField.class)).setText("");
         if (!timeout.isSelected()) {
            timeout.doClick();
         }
         ((JTextField) findType(timeout.getParent(), JTextField.class)).setText("ten");
         onTimeout.doClick();
      });
      clickAndWait(d, "OK");
      assertFalse(d.isShowing());
      // Even with an empty first text field and a non-numeric timeout, OK closes the dialog and
      // stores the scan limit as 4; the default of 0 given to getInt would fail the check.
      assertEquals(4, flip.getPreferences().getInt("ScanComMax", 0));
      assertEquals(close, flip.getPreferences().getBoolean("closeOnTimeout", !close));
   }
}
