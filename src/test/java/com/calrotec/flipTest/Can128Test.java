/*
 * Drives the AT90CAN128 through the CAN node dialog and its device panel, and checks the info and
 * status lines and panel fields each action leaves. Flip is started once per JVM and its link
 * stays open between tests, so each test opens the link only when it is closed.
 */
package com.calrotec.flipTest;

import com.calrotec.util.ApplicationSupport;

import java.awt.Dialog;

import javax.swing.JTextField;

/**
 * The AT90CAN128 over CAN: the CAN link and the handlers of its device panel, with the stand-in
 * target.
 */
public class Can128Test extends FlipTestSupport
{
   protected void setUp() throws Exception
   {
      // flip is static, so only the first test of the class starts Flip and selects the part;
      // later tests keep that state.
      if (flip == null) {
         startFlip(false);
         selectDevice("AT90CAN128");
      }
   }

   public void testCanInitThenConnectToNode()
   {
      // A link left open by an earlier test is kept, and only the node, connection and ssb checks
      // below apply.
      if (!flip.isConnected()) {
         menu("IXXAT");
         Dialog d = dialog("CAN Node Setup");
         clickAndWait(d, "Init");
         assertEquals("CAN Interface ON", ApplicationSupport.getInfo());
         clickAndWait(d, "Connect");
      }
      assertEquals("Node FF ON", ApplicationSupport.getInfo());
      assertTrue(flip.isConnected());
      assertEquals("FF", text("ssb"));
   }

   public void testCanParametersDialogWritesRegisters()
   {
      connect("IXXAT");
      clickAndWait(flip.getGui().getDevicePanel(), "CAN Parameters...");
      Dialog d = dialog("CAN Node Setup");
      String[] names = { "nnb", "cris", "btc1", "btc2", "btc3" };
      String[] values = { "12", "05", "0E", "04", "13" };
      // All five fields are filled in one task on the event thread, each name paired with the
      // value at the same index.
      edt(() -> {
         for (int i = 0; i < names.length; i++) {
            ((JTextField) find(d, names[i])).setText(values[i]);
         }
      });
      clickAndWait(d, "OK");
      menu("Blank Check");
      waitStatus("Blank check PASS");
      // Reopening the dialog after a blank check must still show each value that was written.
      clickAndWait(flip.getGui().getDevicePanel(), "CAN Parameters...");
      Dialog reopened = dialog("CAN Node Setup");
      for (int i = 0; i < names.length; i++) {
         assertEquals(names[i], values[i], ((JTextField) find(reopened, names[i])).getText());
      }
      clickAndWait(reopened, "Cancel");
   }

   public void testByteFieldWrittenThenFlashStillSelected()
   {
      connect("IXXAT");
      menu("Erase");
      waitStatus("Erasing done");
      enter("cbtr1", "2a");
      // The lowercase entry comes back upper-cased, 0x2A in the status line and 2A in the field
      // once updateDevicePanel refills the panel.
      assertEquals("cbtr1 set to 0x2A", status());
      menu("Blank Check");
      waitStatus("Blank check PASS");
      edt(flip::updateDevicePanel);
      assertEquals("2A", text("cbtr1"));
   }

   public void testStartAtAddressClosesLink()
   {
      connect("IXXAT");
      enter("SA_H", "12");
      enter("SA_L", "34");
      clickAndWait(flip.getGui().getDevicePanel(), "Start");
      assertFalse(flip.isConnected());
      assertEquals("Communication OFF", ApplicationSupport.getInfo());
   }

   public void testByteFieldSendsTheFormattedValue()
   {
      connect("IXXAT");
      menuAndWait("Enter Debug Mode");
      // Debug mode is toggled on before the write and off again right after the log is read, as
      // the same item enters and quits it.
      enter("cbtr2", "5");
      String log = debugLog();
      menuAndWait("Enter Debug Mode");
      assertTrue(log, log.contains("> 001010105\n"));
   }
}
