/*
 * Drives the buffer editor and the buffer options through menus and dialogs, then checks the
 * device's buffer bytes, the dump text and the checksum label. The device, editor and info panel
 * are static and are set up by the first test only. Every test then sets the whole-buffer range,
 * resets the buffer and waits for a fresh dump. Dump positions follow its layout of 74 characters
 * per row of 16 bytes, so the byte at addr starts at 74 * (addr / 16) + 8 + (addr % 16) * 3.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.Device;
import com.calrotec.flip.FlipConst;
import com.calrotec.flipGui.BufEditDlg;
import com.calrotec.flipGui.BufferInfoPanel;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.StackWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The buffer editor (Buffer > Edit...) with its Edit menu, and Buffer >
 * Options..., on the 1 KB EEPROM buffer of the AT89C5131.
 */
public class BufferMenuTest extends FlipTestSupport
{
   /**
    * Shared by every test, since setUp fills them only while flip is null.
    */
   private static Device device;
   private static BufEditDlg editor;
   private static BufferInfoPanel info;

   protected void setUp() throws Exception
   {
      if (flip == null) {
         startFlip(false);
         selectDevice("AT89C5131");
         connect("USB");
         device = flip.getDevice();
         info = flip.getGui().getBufferInfoPanel();
         // Selecting memory switches the buffer; the wait ends once it holds 1024 bytes.
         edt(info.getSelectMemoryButton()::doClick);
         waitFor("EEPROM", () -> device.getBufferSize() == 1024);
         menuAndWait("Edit...");
         editor = flip.getGui().getBufEditDlg();
      }
      edt(() -> {
         // Redone before each test, so bytes a test writes do not carry into the next one.
         device.setBufferProgRangeType(FlipConst.AddressRangeType.WHOLE);
         device.resetBuffer();
      });
      refilled();
   }

   /** Waits until the editor's dump is written again and shows the buffer. */
   private static void refilled()
   {
      // 64 rows of 74 characters, the last row without its newline: 64 * 74 - 1 = 4735, the length
      // of a full 1024-byte dump.
      waitFor("the dump", () -> editor.isShowing() && editor.getTextArea().isEditable()
                                && editor.getTextArea().getText().length() == 64 * 74 - 1);
      edt(() -> { });
   }

   /** The text fields of a dialog, in order. */
   private static List<JTextField> fields(Container c)
   {
      List<JTextField> list = new ArrayList<>();
      // Searches depth first in component order; a JTextField is taken as a leaf, so its own
      // children are not searched.
      for (Component comp : c.getComponents()) {
         if (comp instanceof JTextField) {
            list.add((JTextField) comp);
         } else if (comp instanceof Container) {
            list.addAll(fields((Container) comp));
         }
      }
      return list;
   }

   /** Opens an editor dialog from the Edit menu, fills its fields and clicks a button. */
   private static Dialog fillIn(String item, String title, String button, String... values)
   {
      menu(item);
      Dialog d = dialog(title);
      List<JTextField> f = fields(d);
      edt(() -> {
         // Values go to the fields in order; any field past values.length keeps its text.
         for (int i = 0; i < values.length; i++) {
            f.get(i).setText(values[i]);
         }
      });
      clickAndWait(d, button);
      return d;
   }

   private static String checksum()
   {
      return "0x" + Integer.toHexString(device.getBufferCheckSum()).toUpperCase();
   }

   private static String dumpAt(int addr)
   {
      // For 0x3A0 this is row 0x3A at byte 0: 74 * 58 + 8 = 4300, and two characters are read
      // there.
      return editor.getTextAtPos(74 * (addr / 16) + 8 + (addr % 16) * 3, 2);
   }

   public void testModifyWritesByteDumpAndChecksum()
   {
      fillIn("Modify...", "Modify EEPROM Buffer", "OK", "3a0", "5a");
      assertEquals(0x5A, device.getBufferData(0x3A0));
      refilled();
      assertEquals("5A", dumpAt(0x3A0));
      // The checksum is the plain sum of the bytes: 1023 bytes of 0xFF plus 0x5A.
      assertEquals("0x" + Integer.toHexString(1023 * 0xFF + 0x5A).toUpperCase(), info.getBufferChecksum());
   }

   public void testGotoMovesCaretToAddress()
   {
      fillIn("Goto...", "Go To", "OK", "3f5");
      // 0x3F5 lies on row 0x3F at byte 5: 74 * 63 + 8 + 15 = 4685.
      assertEquals(74 * 0x3F + 8 + 5 * 3, editor.getTextArea().getCaretPosition());
   }

   public void testFillThenCheck()
   {
      // Start, end and value: 0x10 to 0x1F inclusive are filled, while 0x20 keeps 0xFF.
      Dialog d = fillIn("Fill...", "Fill & Check", "Fill", "10", "1f", "77");
      assertEquals(0x77, device.getBufferData(0x1F));
      assertEquals(0xFF, device.getBufferData(0x20));
      clickAndWait(d, "Check");
      assertEquals("Check pass", status());
      edt(() -> {
         // Widening the end to 0x20 takes in a byte that still holds 0xFF. The status is set to a
         // blank first, and the Check that follows must leave it empty rather than report a pass.
         fields(d).get(1).setText("20");
         ApplicationSupport.showStatus(" ");
      });
      clickAndWait(d, "Check");
      assertEquals("", status());
      clickAndWait(d, "Cancel");
   }

   public void testRandomizeThenReset()
   {
      menuAndWait("Randomize");
      refilled();
      // 1024 * 0xFF is the all-0xFF sum, which randomized data should not give.
      assertFalse(("0x" + Integer.toHexString(1024 * 0xFF).toUpperCase()).equals(info.getBufferChecksum()));
      menuAndWait("Reset");
      for (int i = 0; i < 1024; i++) {
         assertEquals(0xFF, device.getBufferData(i));
      }
      // The Randomize dump has the same length: wait for the new one.
      waitFor("the reset dump", () -> editor.getTextArea().getText().startsWith(" 00000  FF"));
      refilled();
   }

   public void testCopyKeepsSourceAndRejectsOverflow()
   {
      edt(() -> device.setBufferData(2, 0x12));
      // Source start, source end and destination: 0x0..0x3 go to 0x100..0x103, so byte 2 lands at
      // 0x102 and is still at 2 afterwards.
      fillIn("Copy...", "Copy", "OK", "0", "3", "100");
      assertEquals(0x12, device.getBufferData(0x102));
      assertEquals(0x12, device.getBufferData(2));
      // Four bytes copied from 0x3FE would reach 0x401, past the last address 0x3FF, so the dialog
      // stays open and 0x3FE is untouched.
      Dialog d = fillIn("Copy...", "Copy", "OK", "0", "3", "3fe");
      assertTrue(d.isShowing());
      assertEquals(0xFF, device.getBufferData(0x3FE));
      clickAndWait(d, "Cancel");
   }

   public void testMoveOverlappingUpwards()
   {
      edt(() -> {
         for (int i = 0; i < 4; i++) {
            device.setBufferData(i, i);
         }
      });
      fillIn("Move...", "Move", "OK", "0", "3", "2");
      // Bytes 0..3 moved to 2..5 overlap at 2 and 3, yet 0, 1, 2, 3 arrive intact. Bytes 0 and 1,
      // which the move left behind, read 0xFF.
      int[] expected = { 0xFF, 0xFF, 0, 1, 2, 3 };
      for (int i = 0; i < expected.length; i++) {
         assertEquals("byte " + i, expected[i], device.getBufferData(i));
      }
   }

   public void testTypingInDumpWritesBuffer()
   {
      JTextArea text = editor.getTextArea();
      edt(() -> {
         // Row 2 (0x20) at byte 3, so the typed digits write 0x23.
         text.setCaretPosition(74 * 2 + 8 + 3 * 3);
         text.replaceSelection("a");
         text.replaceSelection("b");
      });
      assertEquals(0xAB, device.getBufferData(0x23));
      assertEquals("AB", dumpAt(0x23));
   }

   /** Searches for hex data in the Find dialog and waits until the editor responds again. */
   private static void search(Dialog d, String hex)
   {
      edt(() -> {
         fields(d).get(0).setText(hex);
         button(d, "HEXA").setSelected(true);
      });
      click(d, "Find");
      queuedEventsRun();
   }

   public void testFindHighlightsMatchAndEndsWithoutOne()
   {
      edt(() -> {
         device.setBufferData(0x233, 0x41);
         device.setBufferData(0x234, 0x41);
         device.setBufferData(0x235, 0x42);
      });
      menu("Find...");
      Dialog d = dialog("Find");
      search(d, "4142");
      // 0x233 holds 0x41 but is followed by another 0x41, so 41 42 first matches at 0x234: 74 *
      // 0x23 + 8 + 4 * 3.
      assertEquals(74 * 0x23 + 8 + 4 * 3, editor.getTextArea().getSelectionStart());
      // Nothing matches; the dialog must still answer Cancel afterwards.
      search(d, "DEADBEEF");
      clickAndWait(d, "Cancel");
   }

   /** Sets a User Defined range in Buffer > Options... */
   private static void userRange(String min, String max)
   {
      menuAndWait("Options...");
      Dialog d = dialog("EEPROM Buffer Options");
      clickAndWait(d, "User Defined");
      edt(() -> {
         ((JTextField) find(d, "udefSizeMin")).setText(min);
         ((JTextField) find(d, "udefSizeMax")).setText(max);
      });
      clickAndWait(d, "OK");
   }

   public void testLoadInUserRangeKeepsItAndRecordsFileRange() throws Exception
   {
      userRange("000f0", "0014f");
      // One Intel HEX data record of the four bytes 11 22 33 44 at 0x0100, then the end-of-file
      // record.
      loadHex(writeFile("range.hex", ":040100001122334451\n:00000001FF\n"));
      waitStatus("HEX file parsed.");
      // The user range is kept after the load; only Last Loaded HEX File shows the file's 0x100 -
      // 0x103.
      assertEquals("0xF0 - 0x14F", info.getBufferRangeLabel().getText());
      menuAndWait("Options...");
      Dialog d2 = dialog("EEPROM Buffer Options");
      clickAndWait(d2, "Last Loaded HEX File");
      clickAndWait(d2, "OK");
      assertEquals("0x100 - 0x103", info.getBufferRangeLabel().getText());
   }

   public void testOptionsRangeTypesAndResetBeforeLoading() throws Exception
   {
      File hex = writeFile("eeprom.hex", ":040100001122334451\n:00000001FF\n");
      userRange("00010", "0001f");
      assertEquals("0x10 - 0x1F", info.getBufferRangeLabel().getText());
      // The checksum covers only the 16 bytes of the range 0x10 - 0x1F: 16 * 0xFF = 0xFF0.
      assertEquals("0x" + Integer.toHexString(16 * 0xFF).toUpperCase(), info.getBufferChecksum());

      menuAndWait("Options...");
      Dialog d2 = dialog("EEPROM Buffer Options");
      clickAndWait(d2, "Last Loaded HEX File");
      // With No chosen, 0x200, set to 0 just before the load, still reads 0 afterwards, so the
      // buffer is not reset before loading.
      clickAndWait(d2, "No");
      clickAndWait(d2, "OK");
      edt(() -> device.setBufferData(0x200, 0));
      loadHex(hex);
      waitStatus("HEX file parsed.");
      assertEquals("0x100 - 0x103", info.getBufferRangeLabel().getText());
      assertEquals(0, device.getBufferData(0x200));
      assertEquals(0x44, device.getBufferData(0x103));

      menuAndWait("Options...");
      Dialog d3 = dialog("EEPROM Buffer Options");
      // Yes puts the earlier choice back before Whole Buffer gives 0x0 - 0x3FF.
      clickAndWait(d3, "Yes");
      clickAndWait(d3, "Whole Buffer");
      clickAndWait(d3, "OK");
      assertEquals("0x0 - 0x3FF", info.getBufferRangeLabel().getText());
   }

   /** Puts the caret at a dump offset and types keys there. */
   private static void type(int pos, String... keys)
   {
      JTextArea text = editor.getTextArea();
      edt(() -> {
         text.setCaretPosition(pos);
         for (String k : keys) {
            text.replaceSelection(k);
         }
      });
   }

   public void testTypingEditsTheByteUnderTheCaret()
   {
      // The caret is on the second digit of byte 0x23, yet the two keys still write the whole
      // byte, giving 0xAB.
      type(74 * 2 + 8 + 3 * 3 + 1, "a", "b");
      // The caret is on the space after byte 0x25, and typing there edits that byte.
      type(74 * 2 + 8 + 5 * 3 + 2, "c", "d");
      type(74 * 63 + 8 + 10 * 3, "1", "2");
      // Offset 3 is in the address column " 00020"; the check below shows that it is unchanged.
      type(74 * 2 + 3, "5");
      assertEquals(0xAB, device.getBufferData(0x23));
      assertEquals(0xCD, device.getBufferData(0x25));
      assertEquals(0x12, device.getBufferData(0x3FA));
      assertEquals(" 00020  FF FF FF AB FF CD FF", editor.getTextAtPos(74 * 2, 28));
      // Only the three typed bytes differ from 0xFF: 1021 * 0xFF + 0xAB + 0xCD + 0x12.
      assertEquals(1021 * 0xFF + 0xAB + 0xCD + 0x12, device.getBufferCheckSum());
   }

   /** Clicks Find for text in a mode, "ASCII" or "HEXA", and returns where the selection starts. */
   private static int find(Dialog d, String mode, String text)
   {
      edt(() -> {
         fields(d).get(0).setText(text);
         button(d, mode).setSelected(true);
      });
      click(d, "Find");
      queuedEventsRun();
      return editor.getTextArea().getSelectionStart();
   }

   public void testFindReachesBufferEnd()
   {
      // A search that failed near the end would open a window with this title; the last assertion
      // checks that none is showing.
      Thread.setDefaultUncaughtExceptionHandler(new StackWindow("Flip - Exception Stack", 400, 200));
      edt(() -> {
         for (int a : new int[] { 0x10, 0x3FE }) {
            device.setBufferData(a, 0x41);
            device.setBufferData(a + 1, 0x42);
         }
      });
      menu("Find...");
      Dialog d = dialog("Find");
      for (String[] m : new String[][] { { "HEXA", "4142" }, { "ASCII", "AB" } }) {
         // Each mode first finds 0x10, at 74 + 8 = 82, then 0x3FE, on row 63 at byte 14: 74 * 63 +
         // 8 + 42 = 4712.
         assertEquals(m[0], 74 + 8, find(d, m[0], m[1]));
         assertEquals(m[0], 74 * 63 + 8 + 14 * 3, find(d, m[0], m[1]));
      }
      // The last byte, 42, starts a match that the buffer's end cuts off.
      find(d, "HEXA", "4243");
      // 'B' at 0x3FF starts a match whose 'C' would lie past the end.
      find(d, "ASCII", "BC");
      clickAndWait(d, "Cancel");
      assertNull(showing("Flip - Exception Stack"));
   }

   public void testMoveOntoItselfKeepsBytesAndEmptyFieldIsReported()
   {
      edt(() -> device.setBufferData(1, 0x12));
      // The destination equals the source start, so byte 1 keeps 0x12.
      fillIn("Move...", "Move", "OK", "0", "3", "0");
      assertEquals(0x12, device.getBufferData(1));
      // An empty source start leaves the dialog open.
      Dialog d = fillIn("Move...", "Move", "OK", "", "3", "8");
      assertTrue(d.isShowing());
      clickAndWait(d, "Cancel");
   }

   public void testFillPastBufferEndIsRefused()
   {
      // 0x400 is one past the last address 0x3FF. The dialog stays open, and 0x3F0 keeps 0xFF, so
      // nothing is filled.
      Dialog d = fillIn("Fill...", "Fill & Check", "Fill", "3f0", "400", "77");
      assertTrue(d.isShowing());
      assertEquals(0xFF, device.getBufferData(0x3F0));
      clickAndWait(d, "Cancel");
   }
}
