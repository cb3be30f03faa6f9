/*
 * Drives the AT89C51RD2 over RS232 against the test target, through menus, file choosers, dialogs
 * and the device and exec panels. It checks the buffer bytes, status lines and panel fields each
 * step leaves. The part is selected once per JVM and its Device kept in device, so all tests share
 * one buffer and link. Tests that change shared state put some of it back at the end, such as the
 * ManualSync key, the first Run box and a valid HEX load.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.Device;
import com.calrotec.flipGui.CheckBoxWithLed;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.xmlParsers.XmlGuiBuilder;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The AT89C51RD2 over RS232, with the stand-in target: device selection, HEX files, the RS232
 * link, erase, blank check, program, read, verify, Run and the device panel's handlers.
 */
public class Rd2Rs232Test extends FlipTestSupport
{
   /** Two records: 16 bytes at 0x0100, 4 bytes at 0x2000. */
   static final String HEX = ":10010000000102030405060708090A0B0C0D0E0F77\n"
                           + ":04200000A1B2C3D4F2\n"
                           + ":00000001FF\n";

   /**
    * Taken from flip on the first setUp only; it is valid only as long as flip keeps this Device
    * object.
    */
   private static Device device;

   protected void setUp() throws Exception
   {
      if (flip == null) {
         startFlip(false);
         selectDeviceFromMenu("AT89C51RD2");
         device = flip.getDevice();
      }
   }

   public void testSelectDeviceBuildsPanel()
   {
      // Selecting through the menu stores the part in the preferences and builds the buffer panel
      // and a device panel with security-level buttons.
      assertEquals("AT89C51RD2", flip.getPreferences().get("SelectedDevice", ""));
      assertEquals("64 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
      assertEquals("0x0 - 0x0", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
      assertEquals("0xFF", flip.getGui().getBufferInfoPanel().getBufferChecksum());
      assertNotNull(button(flip.getGui().getDevicePanel(), "Level 2"));
      assertTrue(ApplicationSupport.getMenuItem("RS232").isEnabled());
      assertFalse(ApplicationSupport.getMenuItem("USB").isEnabled());
   }

   public void testLoadHexFile() throws Exception
   {
      loadHex(writeFile("rd2.hex", HEX));
      waitStatus("HEX file parsed.");
      // 0x10F is the last byte of the first record; 0x110, just after it, is unfilled and reads
      // 0xFF.
      assertEquals(0x0F, device.getBufferData(0x10F));
      assertEquals(0xD4, device.getBufferData(0x2003));
      assertEquals(0xFF, device.getBufferData(0x110));
      assertEquals("0x100 - 0x2003", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
      // The checksum sums every byte from 0x100 to 0x2003: 0+1+...+15 = 120 for the first record,
      // the four bytes at 0x2000, and 0x2000 - 0x110 = 7920 unfilled bytes of 0xFF between them.
      int sum = 120 + 0xA1 + 0xB2 + 0xC3 + 0xD4 + (0x2000 - 0x110) * 0xFF;
      assertEquals("0x" + Integer.toHexString(sum).toUpperCase(), flip.getGui().getBufferInfoPanel().getBufferChecksum());
   }

   public void testRecentFileLoadsAgain() throws Exception
   {
      File f = loadHex(writeFile("recent.hex", HEX));
      waitStatus("HEX file parsed.");
      edt(() -> {
         // Resetting the buffer and blanking the status make the next check see the reload, not
         // the first load.
         device.resetBuffer();
         ApplicationSupport.showStatus(" ");
      });
      JMenu recent = ApplicationSupport.getMenu("Recent HEX Files");
      for (int i = 0; i < recent.getItemCount(); i++) {
         if (recent.getItem(i).getText().equals(f.getPath())) {
            edt(recent.getItem(i)::doClick);
         }
      }
      waitStatus("HEX file parsed.");
      assertEquals(0xD4, device.getBufferData(0x2003));
   }

   public void testSaveBufferInBothFormatsLoadsBack() throws Exception
   {
      loadHex(writeFile("rd2.hex", HEX));
      waitStatus("HEX file parsed.");
      int[] bytes = device.getCurrentBuffer().getDataArray().clone();
      for (boolean hex386 : new boolean[] { true, false }) {
         // The format is chosen by writing the Hex386 key directly; each format must give a file
         // that loads back to the same bytes.
         flip.getPreferences().putBoolean("Hex386", hex386);
         File saved = new File(new File("../target/test-files"), "saved" + hex386 + ".hex").getCanonicalFile();
         saved.delete();
         menu("Save Buffer As...");
         chooseFile("Save Flip Buffer As", saved);
         waitFor("saved file", saved::exists);
         // Randomizing first means every byte that matches after the reload came from the saved
         // file.
         edt(() -> device.randomizeBuffer());
         loadHex(saved);
         waitStatus("HEX file parsed.");
         for (int i = 0; i < bytes.length; i++) {
            assertEquals("byte " + i, bytes[i], device.getBufferData(i));
         }
      }
   }

   public void testHexAddressOutsideBufferIsReported() throws Exception
   {
      // Under Intel HEX, the type 02 record sets a segment base of 0x1000, so the second data
      // record lands at 0x1000 * 16 = 0x10000, one past the 64 KB buffer, and the report must name
      // that address.
      loadHex(writeFile("outside.hex", ":0100000001FE\n:020000021000EC\n:0100000001FE\n:00000001FF\n"));
      Dialog d = dialog("class com.calrotec.flipGui.FileMenuHandler");
      JOptionPane pane = (JOptionPane) findType(d, JOptionPane.class);
      assertTrue(String.valueOf(pane.getMessage()), String.valueOf(pane.getMessage()).contains("10000"));
      edt(d::dispose);
   }

   public void testRs232ConnectFillsDevicePanel()
   {
      connect("RS232");
      assertTrue(ApplicationSupport.getInfo(), ApplicationSupport.getInfo().matches("/dev/ttyS\\d - \\d+"));
      assertEquals("FF", text("manuf_id"));
      assertEquals("1.F.F", text("boot_loader_version"));
      assertTrue(button(flip.getGui().getDevicePanel(), "Level 0").isEnabled());
   }

   public void testEraseBlankCheckProgramReadVerify() throws Exception
   {
      connect("RS232");
      loadHex(writeFile("rd2.hex", HEX));
      waitStatus("HEX file parsed.");
      menu("Erase");
      waitStatus("Erasing done");
      menu("Blank Check");
      waitStatus("Blank check PASS");
      menu("Program");
      waitStatus("Programming done");
      menu("Blank Check");
      // After programming, the blank check fails at the first programmed address, 0x100.
      waitStatus("Blank check fail at 0x00100");
      menu("Verify...");
      waitStatus("Verify PASS");

      // Changing one buffer byte makes verify fail at exactly that address.
      device.setBufferData(0x2001, 0x00);
      menu("Verify...");
      waitStatus("Verify device fail at 0x02001");

      // The reset means the bytes checked after the read can only come from the target; 0x2004,
      // past the data, reads 0xFF.
      edt(() -> device.resetBuffer());
      menu("Read...");
      Dialog read = dialog("Reading Options");
      clickAndWait(read, "OK");
      waitStatus("Reading done");
      assertEquals(0x0F, device.getBufferData(0x10F));
      assertEquals(0xB2, device.getBufferData(0x2001));
      assertEquals(0xFF, device.getBufferData(0x2004));
   }

   public void testX2FuseOverRs232()
   {
      connect("RS232");
      JCheckBox x2 = (JCheckBox) widget("hardware_byte_7");
      // Ticking X2 clears bit 7 of the hardware byte, 0xFF to 0x7F; unticking sets it again.
      edt(x2::doClick);
      assertEquals("7F", text("hardware_byte"));
      assertTrue(x2.isSelected());
      edt(x2::doClick);
      assertEquals("FF", text("hardware_byte"));
      assertFalse(x2.isSelected());
   }

   public void testBootBytesAreWrittenAndReadBack()
   {
      connect("RS232");
      enter("bsb", "00");
      enter("sbv", "fc");
      enter("eb", "55");
      // The formatter refuses -1, so nothing is sent: the status still shows the eb write, and bsb
      // reads back 00.
      enter("bsb", "-1");
      assertEquals("EB set to 0x55", status());
      edt(flip::updateDevicePanel);
      assertEquals("00", text("bsb"));
      assertEquals("FC", text("sbv"));
      assertEquals("55", text("eb"));
   }

   public void testSecurityLevelRaisedThenLoweredByErase()
   {
      connect("RS232");
      // Each level clears one more low bit of ssb: level 1 gives 0xFE, level 2 gives 0xFC.
      clickAndWait(flip.getGui().getDevicePanel(), "Level 1");
      assertEquals("Security level set to 1", status());
      assertEquals("FE", text("ssb"));
      clickAndWait(flip.getGui().getDevicePanel(), "Level 2");
      assertEquals("FC", text("ssb"));
      assertTrue(((JRadioButton) widget("lev2")).isSelected());
      // Going back to level 0 asks for confirmation and erases; ssb returns to FF.
      lowerSecurityByErase();
   }

   public void testStartApplicationWithResetClosesLink()
   {
      connect("RS232");
      edt(((JCheckBox) widget("reset"))::doClick);
      clickAndWait(flip.getGui().getDevicePanel(), "Start Application");
      assertEquals("Communication OFF", ApplicationSupport.getInfo());
      assertFalse(flip.isConnected());
   }

   public void testRs232ManualSyncAndDisconnect()
   {
      menu("RS232");
      Dialog d = dialog("RS232 Setup");
      clickAndWait(d, "Manual Sync");
      clickAndWait(d, "Connect");
      // With manual sync, Connect alone does not open the link; Sync completes it and closes the
      // dialog.
      assertFalse(flip.isConnected());
      clickAndWait(d, "Disconnect");
      assertEquals("Communication OFF", ApplicationSupport.getInfo());
      clickAndWait(d, "Connect");
      clickAndWait(d, "Sync");
      assertTrue(flip.isConnected());
      assertFalse(d.isShowing());
      // The ManualSync key is set back to false so later connect calls sync by themselves.
      flip.getPreferences().putBoolean("ManualSync", false);
   }

   public void testLoadElfFile() throws Exception
   {
      // One loadable segment: 4 bytes at physical address 0x300 (virtual 0x8000).
      ByteBuffer elf = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
      // ELF identification: 32-bit class, little-endian, version 1, then zero padding up to offset
      // 16.
      elf.put(new byte[] { 0x7F, 'E', 'L', 'F', 1, 1, 1 }).position(16);
      // Header: executable type, machine 0, version 1, entry 0, program headers at offset 52, no
      // section headers, flags 0.
      elf.putShort((short) 2).putShort((short) 0).putInt(1).putInt(0).putInt(52).putInt(0).putInt(0);
      elf.putShort((short) 52).putShort((short) 32).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0);
      // Program header: loadable, data at file offset 84 (52 + 32), flags 5, alignment 1; the data
      // fills bytes 84 to 87 of the 88.
      elf.putInt(1).putInt(84).putInt(0x8000).putInt(0x300).putInt(4).putInt(4).putInt(5).putInt(1);
      elf.put(new byte[] { (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF });
      File f = new File("../target/test-files/prog.elf").getCanonicalFile();
      Files.write(f.toPath(), elf.array());
      loadHex(f);
      // The byte at 0x303 shows that the loader used the physical address, not the virtual 0x8000.
      waitFor("ELF loaded", () -> device.getBufferData(0x303) == 0xEF);
      assertEquals(0xDE, device.getBufferData(0x300));
   }

   public void testRunTurnsLedsGreenThenRedAtFailure() throws Exception
   {
      connect("RS232");
      loadHex(writeFile("rd2.hex", HEX));
      waitStatus("HEX file parsed.");
      List<CheckBoxWithLed> boxes = flip.getGui().getExecPanel().getCheckBoxes();
      JButton run = flip.getGui().getExecPanel().getRunButton();
      mouseClick(run);
      // Once box 3 is green, every box must be green as well.
      waitFor("verify", () -> Color.GREEN.equals(boxes.get(3).getLedColor()));
      for (CheckBoxWithLed box : boxes) {
         assertEquals(Color.GREEN, box.getLedColor());
      }
      // Without the erase, the programmed target is not blank.
      edt(() -> boxes.get(0).setSelected(false));
      mouseClick(run);
      // With box 0 unticked, the run's blank check fails against the programmed target; box 2's
      // step never runs and stays gray.
      waitFor("blank check", () -> Color.RED.equals(boxes.get(1).getLedColor()));
      assertEquals(Color.GRAY, boxes.get(2).getLedColor());
      // Box 0 is ticked again so later runs include it.
      edt(() -> boxes.get(0).setSelected(true));
   }

   /** A handler that is only an ActionListener, as a GUI file may name one. */
   public static class ActionOnlyHandler implements ActionListener
   {
      /**
       * Does nothing; the test only checks that the builder attaches it as the button's action
       * listener.
       */
      public ActionOnlyHandler(Object appliRef)
      {
      }

      public void actionPerformed(ActionEvent e)
      {
      }
   }

   public void testGuiFileButtonGetsActionOnlyHandler() throws Exception
   {
      File gui = writeFile("action.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE JPanel SYSTEM \"gui.dtd\">\n<JPanel>"
                           + "<JButton NAME=\"go\" HANDLER=\"" + ActionOnlyHandler.class.getName() + "\"/></JPanel>\n");
      JPanel panel = new JPanel();
      // The XML names a JButton go with this class as HANDLER; the builder fills the fresh panel
      // on the event thread.
      edt(() -> new XmlGuiBuilder(flip, panel, gui));
      assertTrue(((JButton) find(panel, "go")).getActionListeners()[0] instanceof ActionOnlyHandler);
   }

   public void testSelectCancelledKeepsDeviceForProgram()
   {
      connect("RS232");
      menu("Select...");
      // Cancelling the selection must keep the current part, so Program still succeeds.
      clickAndWait(dialog("Device Selection"), "Cancel");
      edt(() -> ApplicationSupport.showStatus(" "));
      menu("Program");
      waitStatus("Programming done");
   }

   public void testRunEnablesPanelAgainWhenChangedHexFileFailsToReload() throws Exception
   {
      connect("RS232");
      File f = loadHex(writeFile("changed.hex", HEX));
      waitStatus("HEX file parsed.");
      // Changing the second record's checksum byte from F2 to F3 makes the file fail to parse, and
      // the later modification time marks it as changed.
      writeFile("changed.hex", HEX.replace("F2\n", "F3\n"));
      f.setLastModified(f.lastModified() + 2000);
      JButton run = flip.getGui().getExecPanel().getRunButton();
      mouseClick(run);
      waitFor("the reload question", () -> question() != null);
      // Yes reloads the broken file; Run must become enabled again after that failure.
      clickAndWait(question(), "Yes");
      waitFor("Run enabled again", run::isEnabled);
      // A good file is loaded again so later tests start from valid buffer contents.
      loadHex(writeFile("rd2.hex", HEX));
      waitStatus("HEX file parsed.");
   }

   /** The showing message dialog; it has the main window's title. */
   private static Dialog question()
   {
      // The first showing dialog that holds a JOptionPane is taken as the question.
      for (Window w : Window.getWindows()) {
         if (w instanceof Dialog && w.isShowing() && findType(w, JOptionPane.class) != null) {
            return (Dialog) w;
         }
      }
      return null;
   }
}
