/*
 * Checks the USB link and the AT89C5131 device panel handlers against the connected target. The
 * tests drive check boxes, dialogs and buttons, then compare the status message, the info text and
 * the hex fields. Flip starts once, but every test selects the AT89C5131 again and connects over
 * USB. A test that closes the link or switches device is therefore followed by a fresh connection.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.FlipConst;
import com.calrotec.flip.Java2c;
import com.calrotec.flipGui.BufEditDlg;
import com.calrotec.flipGui.CheckBoxWithLed;
import com.calrotec.util.ApplicationSupport;

import java.awt.Dialog;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * The USB parts, AT89C5131 and AT90USB1287: the USB link and the handlers of the AT89C5131's
 * device panel, with the stand-in target.
 */
public class C5131UsbTest extends FlipTestSupport
{
   protected void setUp() throws Exception
   {
      if (flip == null) {
         startFlip(false);
      }
      use("AT89C5131");
      connect("USB");
   }

   public void testUsbOpenFillsPanelAndCloseEndsLink()
   {
      // The right side of the status area reads "USB ON" while connected.
      assertEquals("USB ON", ApplicationSupport.getInfo());
      assertEquals("FF", text("bsb"));
      menu("USB");
      Dialog d = dialog("USB Port Connection");
      // Close ends the link but leaves the dialog open, hence the Cancel at the end.
      clickAndWait(d, "Close");
      assertEquals("Communication OFF", ApplicationSupport.getInfo());
      assertFalse(flip.isConnected());
      clickAndWait(d, "Cancel");
   }

   public void testX2OverUsbAndBljb()
   {
      // A checked box clears its bit: 0xFF with bit 7 cleared is 0x7F, and clearing bit 6 as well
      // gives 0x3F.
      edt(((JCheckBox) widget("hardware_byte_7"))::doClick);
      assertEquals("X2 fuse enabled", status());
      assertEquals("7F", text("hardware_byte"));
      edt(((JCheckBox) widget("hardware_byte_6"))::doClick);
      assertEquals("3F", text("hardware_byte"));
      assertTrue(((JCheckBox) widget("hardware_byte_6")).isSelected());
      // Clicking both boxes again sets the bits back, restoring 0xFF.
      edt(((JCheckBox) widget("hardware_byte_7"))::doClick);
      edt(((JCheckBox) widget("hardware_byte_6"))::doClick);
      assertEquals("FF", text("hardware_byte"));
   }

   public void testOscillatorDialogWritesHardwareByte()
   {
      clickAndWait(flip.getGui().getDevicePanel(), "Oscillator...");
      Dialog d = dialog("Oscillator Setup");
      clickAndWait(d, "16 MHz");
      clickAndWait(d, "OK");
      assertEquals("Oscillator set to 16 MHz", status());
      clickAndWait(flip.getGui().getDevicePanel(), "Oscillator...");
      d = dialog("Oscillator Setup");
      // A fresh open shows 16 MHz selected, so the choice made with OK is kept.
      assertTrue(((JRadioButton) button(d, "16 MHz")).isSelected());
      clickAndWait(d, "Cancel");
   }

   public void testHardwareConditionsDialogWritesPorts()
   {
      clickAndWait(flip.getGui().getDevicePanel(), "Hardware Conditions...");
      // The port fields of the dialog just opened; the first shows FF before any change.
      JTextField[] ports = flip.getGui().getLpcHwCondDlgRef().getPortConfigs();
      assertEquals("FF", ports[0].getText());
      edt(() -> {
         ports[0].setText("01");
         ports[1].setText("02");
         ports[2].setText("03");
      });
      clickAndWait(dialog("Hardware Conditions Setup"), "OK");
      clickAndWait(flip.getGui().getDevicePanel(), "Hardware Conditions...");
      // Reading the fields after a fresh open checks that OK kept 01, 02 and 03.
      JTextField[] reread = flip.getGui().getLpcHwCondDlgRef().getPortConfigs();
      assertEquals("01", reread[0].getText());
      assertEquals("02", reread[1].getText());
      assertEquals("03", reread[2].getText());
      clickAndWait(dialog("Hardware Conditions Setup"), "Cancel");
   }

   public void testBootConfigSecurityLevelRaisedThenLoweredByErase()
   {
      clickAndWait(flip.getGui().getDevicePanel(), "Level 1");
      assertEquals("Security level set to 1", status());
      // Level 1 clears bit 0 of the ssb: 0xFF becomes 0xFE.
      assertEquals("FE", text("ssb"));
      // The target stays connected for later tests, so the raised level is lowered before the test
      // ends.
      lowerSecurityByErase();
   }

   public void testAt90usb1287SelectedFromEepromMemoriesAndOperations()
   {
      JButton select = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
      edt(select::doClick);
      // Index 1 is the EEPROM buffer here, and the editor is opened on it before the device
      // changes.
      waitFor("EEPROM", () -> flip.getDevice().getCurrentBufferIdx() == 1);
      menuAndWait("Edit...");
      BufEditDlg editor = flip.getGui().getBufEditDlg();
      selectDeviceFromMenu("AT90USB1287");
      connect("USB");
      // 120 KB is 0x1E000 bytes, so the last dump row starts at 0x1DFF0, as the wait below checks.
      assertEquals("120 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
      assertEquals("FLASH Buffer Information", flip.getGui().getBufferInfoPanel().getTitle());
      assertEquals("Edit FLASH Buffer", editor.getTitle());
      waitFor("the FLASH dump", () -> editor.getTextArea().getText().endsWith("\n 1DFF0  FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF  ................"));
      edt(() -> editor.setVisible(false));
      List<CheckBoxWithLed> boxes = flip.getGui().getExecPanel().getCheckBoxes();
      assertFalse(boxes.get(1).isSelected());
      assertTrue(boxes.get(0).isSelected() && boxes.get(2).isSelected() && boxes.get(3).isSelected());
      edt(select::doClick);
      waitFor("EEPROM", () -> flip.getGui().getBufferInfoPanel().getTitle().equals("EEPROM Buffer Information"));
      // With EEPROM selected, the first two boxes and the Erase menu item are disabled.
      assertFalse(boxes.get(0).isEnabled() || boxes.get(1).isEnabled());
      assertFalse(ApplicationSupport.getMenuItem("Erase").isEnabled());
      edt(select::doClick);
   }

   public void testX2OverUsbSendsTwoDigitHardwareByte()
   {
      // A board whose hardware byte is 0x8F: X2 enabled leaves 0x0F.
      edt(() -> {
         // The byte is written straight through Java2c and the panel reread, not set through the
         // check box.
         Java2c.execCmd("040200008F", 0, FlipConst.T_1SEC, FlipConst.NO_STORE_REPLY, FlipConst.CHECK_ACK);
         flip.updateDevicePanel();
      });
      menuAndWait("Enter Debug Mode");
      edt(((JCheckBox) widget("hardware_byte_7"))::doClick);
      // Debug mode is on between the two menu clicks, so the command sent by the click is logged.
      String log = debugLog();
      menuAndWait("Enter Debug Mode");
      edt(() -> {
         // The byte is put back to FF before the assertion, so a failure cannot leave the board at
         // 0x8F.
         Java2c.execCmd("04020000FF", 0, FlipConst.T_1SEC, FlipConst.NO_STORE_REPLY, FlipConst.CHECK_ACK);
         flip.updateDevicePanel();
      });
      // 0x8F with bit 7 cleared is 0x0F, and it must be sent as the two digits "0F".
      assertTrue(log, log.contains("> 040200000F\n"));
   }
}
