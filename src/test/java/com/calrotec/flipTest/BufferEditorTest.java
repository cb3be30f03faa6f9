package com.calrotec.flipTest;

import com.calrotec.flip.Device;
import com.calrotec.flipGui.BufEditDlg;

import java.awt.Dialog;

import javax.swing.JTextField;

/**
 * Job 10: the buffer editor (Buffer > Edit...) and its Edit menu, on the AT89C51RD2's buffer.
 */
public class BufferEditorTest extends FlipTestSupport
{
   private static Device device;
   private static BufEditDlg editor;

   protected void setUp() throws Exception
   {
      if (flip == null) {
         startFlip(false);
         selectDevice("AT89C51RD2");
         device = flip.getDevice();
         menuAndWait("Edit...");
         editor = flip.getGui().getBufEditDlg();
         waitFor("the dump", () -> editor.isShowing() && editor.getTextArea().isEditable());
      }
   }

   /** Searches for hex data in the Find dialog and waits until the editor responds again. */
   private static void find(Dialog d, String hex)
   {
      edt(() -> {
         ((JTextField) findType(d, JTextField.class)).setText(hex);
         button(d, "HEXA").setSelected(true);
      });
      click(d, "Find");
      boolean[] done = { false };
      later(() -> done[0] = true);
      waitFor("the search to end", () -> done[0]);
   }

   public void testFindHighlightsMatchAndEndsWithoutOne()
   {
      edt(() -> {
         device.setBufferData(0x1234, 0x41);
         device.setBufferData(0x1235, 0x42);
      });
      menu("Find...");
      Dialog d = dialog("Find");
      find(d, "4142");
      assertEquals(74 * (0x1234 / 16) + 8 + 4 * 3, editor.getTextArea().getSelectionStart());
      find(d, "DEADBEEF");
      clickAndWait(d, "Cancel");
   }
}
