/*
 * Checks the state of the main window's panels after the AT89C51RD2 device is selected: the buffer
 * information texts, the execution check boxes and Run button, and the device panel widgets. The
 * Robot, the Flip instance and the helper are built once in a static initializer when the class
 * loads. Every test therefore reads the same live GUI, and a change one test makes, such as a
 * check box click, is still there for the tests that run after it.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flipGui.CheckBoxWithLed;

import java.awt.AWTException;
import java.awt.Robot;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

import junit.framework.TestCase;

/**
 * Tests the contents and setup of the GUI panels used in the
 * Flip application.
 */
public class GuiPanelsTest extends TestCase implements FlipConst {

   /**
    * Static so all test instances share them, since JUnit builds a new instance for each test
    * method.
    */
   private static Robot robot = null;
   private static Flip flip = null;
   private static TestUtils utils;
   
   
   static {
      // Runs once per class load; a failure shows a popup instead of being rethrown, so any field
      // not yet assigned stays null.
      try {
         System.out.println("GuiPanelsTest");
         robot = new Robot();
         flip = new Flip(false, true);
         
         utils = new TestUtils(robot, flip);
         // The delays give the GUI time to build and to apply the device selection before the
         // tests read from it.
         robot.delay(1000);
         utils.selectDevice("AT89C51RD2");
         robot.delay(2000);
      } catch(AWTException e) {
         new IspException(flip, "error", e.getMessage(), false).popupDialog();
      } catch(IspException e) {
         new IspException(flip, "error", e.getMessage(), false).popupDialog();
      }
   }

   public GuiPanelsTest() {
   }

   public GuiPanelsTest(String name) {
      super(name);
   }

   protected void setUp() throws Exception {
      super.setUp();
   }

   protected void tearDown() throws Exception {
      super.tearDown();
   }

   /**
    * Tests the setup and contents of the buffer information panel
    */
   public void testBufferInfoPanel() {
      String title = flip.getGui().getBufferInfoPanel().getTitle();
      assertEquals("FLASH Buffer Information", title);
      String size = flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText();
      assertEquals("64 KB", size);
      String range = flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText();
      // These are the values expected right after the device is selected, before any buffer is
      // loaded or edited.
      assertEquals("0x0 - 0x0", range);
      String checksum = flip.getGui().getBufferInfoPanel().getBufferChecksum();
      assertEquals("0xFF", checksum);
      String reset = flip.getGui().getBufferInfoPanel().getBufferResetText();
      assertEquals("Reset Before Loading", reset);
   }

   public void testExecPanel() {      
      ArrayList<CheckBoxWithLed> checkBoxes = flip.getGui().getExecPanel().getCheckBoxes();
      for (CheckBoxWithLed checkBox : checkBoxes) {
         assertTrue(checkBox.isSelected());
      }
      // Each box is clicked at its screen location and must still be selected afterwards.
      for (CheckBoxWithLed checkBox : checkBoxes) {
         utils.mouseMoveAndClick(checkBox.getLocationOnScreen());
         assertTrue(checkBox.isSelected());
      }
      JButton run = flip.getGui().getExecPanel().getRunButton();
      // The Run button is expected to be disabled in this state, with no target connected by the
      // test.
      assertFalse(run.isEnabled());
   }
   
   public void testDevicePanel() {
      // Every widget the Flip instance lists for the device panel must be disabled.
      List<JComponent> widgets = flip.getDevicePanelWidgets();
      
      for (JComponent widget : widgets) {
         assertFalse(widget.isEnabled());
      }
   }

}
