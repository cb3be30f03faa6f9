/*
 * Exercises the AT89C51IE2 over RS232: the select-memory button that swaps the buffer between
 * FLASH and EEPROM, the buffer editor's dump during that swap, and the fcb, brv and security
 * controls of the device panel. Each test begins connected, because setUp reopens the link
 * whenever an earlier test left it closed.
 */
package com.calrotec.flipTest;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;

/**
 * The AT89C51IE2 over RS232: its memory switch and the handlers of its device panel, with the
 * stand-in target.
 */
public class Ie2Rs232Test extends FlipTestSupport
{
   protected void setUp() throws Exception
   {
      if (flip == null) {
         startFlip(false);
         selectDevice("AT89C51IE2");
      }
      connect("RS232");
   }

   private static void choose(String combo, int index)
   {
      // Setting the index on the event thread fires the combo's listeners as a user's choice
      // would.
      JComboBox<?> box = (JComboBox<?>) widget(combo);
      edt(() -> box.setSelectedIndex(index));
   }

   public void testSelectMemorySwitchesBufferPanel()
   {
      JButton select = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
      assertEquals("Select EEPROM", select.getText());
      edt(select::doClick);
      waitFor("EEPROM", () -> flip.getGui().getBufferInfoPanel().getTitle().equals("EEPROM Buffer Information"));
      assertEquals("2 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
      // EEPROM is buffer index 1; the second click switches back so later tests start on FLASH.
      assertEquals(1, flip.getDevice().getCurrentBufferIdx());
      edt(select::doClick);
      waitFor("FLASH", () -> flip.getGui().getBufferInfoPanel().getTitle().equals("FLASH Buffer Information"));
   }

   public void testMemorySwitchWithEditorOpenDumpsTheNewBuffer()
   {
      menuAndWait("Edit...");
      JTextArea dump = flip.getGui().getBufEditDlg().getTextArea();
      waitFor("the FLASH dump", () -> dump.getDocument().getLength() == 8192 * 74 - 1);
      JButton select = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
      // The event thread is held up between the click and the buffer change, as the scheduler
      // may do; a loop of plain clicks seldom meets that moment.
      ActionEvent click = new ActionEvent(select, ActionEvent.ACTION_PERFORMED, "Select EEPROM") {
         public String getActionCommand()
         {
            try {
               // The sleep runs inside the panel's handler whenever it reads the command, so a 200
               // ms delay falls between the click and the buffer change.
               Thread.sleep(200);
            } catch (InterruptedException e) {
               throw new RuntimeException(e);
            }
            return super.getActionCommand();
         }
      };
      edt(() -> flip.getGui().getBufferInfoPanel().actionPerformed(click));
      // edt waited for the whole handler, so the dump must already have the EEPROM length, not the
      // FLASH one.
      assertEquals(128 * 74 - 1, dump.getDocument().getLength());
      edt(select::doClick);
      assertEquals(8192 * 74 - 1, dump.getDocument().getLength());
      edt(() -> flip.getGui().getBufEditDlg().setVisible(false));
   }

   public void testMemorySwitchAtOnceAfterHexLoadDumpsEeprom() throws Exception
   {
      menuAndWait("Edit...");
      JTextArea dump = flip.getGui().getBufEditDlg().getTextArea();
      loadHex(writeFile("ie2.hex", ":040000001122334452\n:00000001FF\n"));
      JButton select = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
      // Queued right behind the load, while the load's FLASH dump is being written.
      later(select::doClick);
      // Waits for every event queued so far, the click included, before checking which buffer and
      // dump are current.
      queuedEventsRun();
      assertEquals("EEPROM", flip.getDevice().getBufferName());
      assertEquals(128 * 74 - 1, dump.getDocument().getLength());
      edt(select::doClick);
      edt(() -> flip.getGui().getBufEditDlg().setVisible(false));
   }

   public void testFcbX2AndBrvAreWrittenAndReadBack()
   {
      JCheckBox x2 = (JCheckBox) widget("fcb_7");
      edt(x2::doClick);
      // Ticking X2 clears bit 7: 0xFF becomes 0x7F.
      assertEquals("7F", text("fcb"));
      choose("brv", 3);
      // brv index 3 clears bit 2 of fcb, 0x7F to 0x7B, and leaves X2 ticked.
      assertEquals("7B", text("fcb"));
      assertEquals(3, ((JComboBox<?>) widget("brv")).getSelectedIndex());
      assertTrue(x2.isSelected());
      edt(x2::doClick);
      // Unticking X2 sets bit 7 again: 0x7B becomes 0xFB.
      assertEquals("FB", text("fcb"));
      assertFalse(x2.isSelected());
   }

   public void testSecurityCombosAreWrittenAndReadBack()
   {
      choose("flash_security", 2);
      assertEquals("Flash security level set to 2", status());
      choose("eeprom_security", 1);
      assertEquals("EEPROM security level set to 1", status());
      // A new panel, filled from the target on connect.
      selectDevice("AT89C51IE2");
      connect("RS232");
      // The reselected part built a fresh panel, so these indexes can only come from the target.
      assertEquals(2, ((JComboBox<?>) widget("flash_security")).getSelectedIndex());
      assertEquals(1, ((JComboBox<?>) widget("eeprom_security")).getSelectedIndex());
   }
}
