package com.calrotec.flipTest;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import junit.framework.TestCase;

/**
 * test the buffer editor
 *
 */
public class EditBufferTest extends TestCase
{

   /** the Robot instance for executing user commands */
   private static Robot robot = null;

   /** the key variables of the whole application */
   private static Flip flip = null;

   /** a utils class for various helper methods */
   private static TestUtils utils;

   /** the screen location of the buffer editor dialog */
   private static int bufEditDlgX,bufEditDlgY;

   /** the screen resolution, taken from the tool kit */
   private static Dimension screenSize;

   /**
    * the test cases are run within a loop making this
    * initialization only occurring the first time
    */
   private static byte runCount = 0;


   /**
    * set up the testing environment
    */
   protected void setUp() throws Exception
   {
      super.setUp();
      try
      {
         // JUnit builds a new instance for each test method, so the static fields and this counter
         // keep the Robot, Flip and dialog position alive across tests. Only the first setUp
         // that gets through creates them; a failed one is tried again by the next test.
         if (runCount == 0)
         {
            // retrieve the screen size for resolution specific
            // screen positioning of the simulated keyboard and mouse input
            screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // instantiate the Robot component to simulate keyboard and mouse input
            robot = new Robot();
            // instantiate the base Flip object
            flip = new Flip(false, true);
            // instantiate the test utils class
            utils = new TestUtils(robot, flip);
            // select AT89C51RD2 device using helper method
            utils.selectDevice("AT89C51RD2");
            // open the buffer edit dialog, simulate keyboard input by ALT-CTRL-B-B
            utils.altCtrlSequence(KeyEvent.VK_B,KeyEvent.VK_B);
            // determine position of buffer editor dialog
            bufEditDlgX = flip.getGui().getBufEditDlg().getLocationOnScreen().x;
            // The position is read only once. Every dialog click below is an offset from this
            // top-left corner, so moving the dialog between tests makes those clicks miss.
            bufEditDlgY = flip.getGui().getBufEditDlg().getLocationOnScreen().y;
            runCount++;
         }
         // reset the buffer and set the range type to HEXFILE for
         // all test cases
         flip.getDevice().resetBuffer();
         // This runs before every test. testBufferFill and testBufferCopy then switch the range to
         // WHOLE themselves.
         flip.getDevice().setBufferProgRangeType(FlipConst.AddressRangeType.HEXFILE);
      }
      catch(AWTException e)
      {
         // Setup failures are reported in a popup and rethrown, so the test does not run.
         new IspException(flip, "error", e.getMessage(), false).popupDialog();
         throw e;
      }
      catch(IspException e)
      {
         new IspException(flip, "error", e.getMessage(), false).popupDialog();
         throw e;
      }
   }

   /**
    * clean up the testing environment
    */
   protected void tearDown() throws Exception
   {
      super.tearDown();
   }

   /**
    * Edits the first two fields of the dialog and expects the shown checksum to become 0x0
    * afterwards.
    */
   public void testBufferModify()
   {
      // simulate ALT + E key to activate buffer editor from the menu
      utils.altSequence(KeyEvent.VK_E);
      // select the 'Edit' radio button
      utils.mouseMoveAndClick(bufEditDlgX+20,bufEditDlgY+50);
      robot.delay(500);
      // change the data of the first byte to 0x00
      utils.keyAlphaNumAction('0'); // change to 0x0? where ? is unchanged
      robot.delay(500); // important to control the input otherwise the driver cannot follow
      // press TAB, change to next input: now address -> data
      utils.keyAction(KeyEvent.VK_TAB);
      robot.delay(500);
      utils.keyAlphaNumAction('0'); // change to 0?; where ? is unchanged
      robot.delay(500);
      // simulate a 'Enter' key press to continue
      utils.keyAction(KeyEvent.VK_ENTER);
      robot.delay(2000);
      String checksum =
         flip.getGui().getBufferInfoPanel().getBufferChecksum();
      assertEquals("0x0",checksum);
   }

   public void testBufferGoto()
   {
      utils.altSequence(KeyEvent.VK_E);
      // select the 'Goto' radio button
      utils.mouseMoveAndClick(bufEditDlgX+20,bufEditDlgY+70);
      robot.delay(100);
      // enter address 0xFFFF to go to the end of the buffer
      utils.keyAction('F');
      utils.keyAction('F');
      utils.keyAction('F');
      utils.keyAction('F');
      // press <Enter> to proceed
      utils.keyAction(KeyEvent.VK_ENTER);
      robot.delay(1000);
      // get the scroll pane of the data view
      int n =
         flip.getGui().getBufEditDlg().getScrollPane().
         getVerticalScrollBar().getValue();
      // This is the same scroll position that testBufferSearch expects, since both tests end at
      // address 0xFFFF.
      assertEquals(69335,n);
   }

   public void testBufferFill()
   {
      // WHOLE makes the checksum cover all 0x10000 bytes, so a fill with 0x55 gives 0x55 x 0x10000
      // = 0x550000 (5570560), the value asserted below.
      flip.getDevice().setBufferProgRangeType(FlipConst.AddressRangeType.WHOLE);
      utils.altSequence(KeyEvent.VK_E);
      // select the 'Fill' radio button
      utils.mouseMoveAndClick(bufEditDlgX+20,bufEditDlgY+90);
      // address range start points to range end point
      utils.keyAction(KeyEvent.VK_TAB);
      utils.keyAction(KeyEvent.VK_TAB);
      // clear the current input
      utils.keyAction(KeyEvent.VK_BACK_SPACE);
      utils.keyAction(KeyEvent.VK_BACK_SPACE);
      // enter fill value 0x55
      utils.keyAlphaNumAction('5');
      utils.keyAlphaNumAction('5');
      // press <Enter> to proceed
      utils.keyAction(KeyEvent.VK_ENTER);
      robot.delay(100);
      // give the focus to the top level frame
      utils.mouseMoveAndClick(screenSize.width/2 + 100,screenSize.height/2 + 20);
      // This click depends on the screen size read in setUp, not on the dialog position.
      String checksum =
         flip.getGui().getBufferInfoPanel().getBufferChecksum();
      assertEquals("0x550000",checksum);
   }

   public void testBufferRandomize()
   {
      utils.altSequence(KeyEvent.VK_E);
      // select the 'Radomize' radio button
      utils.mouseMoveAndClick(bufEditDlgX+20,bufEditDlgY+120);
      // get the first byte of the buffer; should be random
      String sData =
         "0x" + Integer.toHexString(flip.getDevice().getBufferData(0)).toUpperCase();
      // Under the HEXFILE range from setUp, the shown checksum is expected to equal the byte at
      // address 0 alone. The byte is formatted as 0x plus unpadded uppercase hex, e.g. 10 gives
      // "0xA".
      String checksum =
         flip.getGui().getBufferInfoPanel().getBufferChecksum();
      // compare first byte with checksum!!
      assertEquals(sData,checksum);
   }

   public void testBufferReset()
   {
      // As in testBufferRandomize, the expected checksum is the value of one byte, here 0xFF again
      // after the reset.
      utils.altSequence(KeyEvent.VK_E);
      // select the 'Reset' radio button
      utils.mouseMoveAndClick(bufEditDlgX+20,bufEditDlgY+200);
      // get the new buffer checksum
      String checksum =
         flip.getGui().getBufferInfoPanel().getBufferChecksum();
      // the checksum should now be the initialization value
      assertEquals("0xFF",checksum);
   }

   /**
    * The value is written straight into the device buffer, bypassing the dialog, so the search has
    * a known target at the last address.
    */
   public void testBufferSearch()
   {
      // set the last byte 0xFFFF to the value 0x30
      flip.getDevice().setBufferData(0xFFFF,0x30);
      utils.altSequence(KeyEvent.VK_E);
      // select the 'Search' radio button
      utils.mouseMoveAndClick(bufEditDlgX+20,bufEditDlgY+150);
      // simulate the key sequence to search for the value 0x30
      utils.keyAlphaNumAction('0');
      utils.keyAction(KeyEvent.VK_ENTER);
      robot.delay(100);
      int n =
         flip.getGui().getBufEditDlg().getScrollPane().
         getVerticalScrollBar().getValue();
      // check if the last byte has been found
      assertEquals(69335,n);
   }

   public void testBufferCopy()
   {
      // WHOLE again, so the checksum after the fill spans the whole buffer.
      flip.getDevice().setBufferProgRangeType(FlipConst.AddressRangeType.WHOLE);
      utils.altSequence(KeyEvent.VK_E);
      // select the 'Fill' radio button
      utils.mouseMoveAndClick(bufEditDlgX+20,bufEditDlgY+90);
      // goto the start address input field
      utils.keyAction(KeyEvent.VK_TAB);
      // enter the start address
      utils.keyAction(KeyEvent.VK_BACK_SPACE);
      utils.keyAction(KeyEvent.VK_BACK_SPACE);
      utils.keyAction(KeyEvent.VK_BACK_SPACE);
      utils.keyAction(KeyEvent.VK_BACK_SPACE);
      // 7FFF is typed over the cleared start field; the end field keeps its content.
      utils.keyAlphaNumAction('7');
      utils.keyAlphaNumAction('F');
      utils.keyAlphaNumAction('F');
      utils.keyAlphaNumAction('F');
      // goto the end address input field
      utils.keyAction(KeyEvent.VK_TAB);
      // press <Enter> to proceed
      utils.keyAction(KeyEvent.VK_ENTER);
      robot.delay(100);
      // give the focus back to the top level frame
      utils.mouseMoveAndClick(screenSize.width/2 + 100,screenSize.height/2 + 20);
      // get the checksum from the buffer info panel
      String checksum =
         flip.getGui().getBufferInfoPanel().getBufferChecksum();
      // check for correct buffer checksum
      assertEquals("0x7F8000",checksum);
      // The 0x7F8000 checked above equals 0xFF x 0x8000 (255 x 32768).
      utils.altSequence(KeyEvent.VK_E);
      // select the 'Copy' radio button
      utils.mouseMoveAndClick(bufEditDlgX+20,bufEditDlgY+170);
      // goto the start address input field
      utils.keyAction(KeyEvent.VK_TAB);
      // enter the source address
      utils.keyAction(KeyEvent.VK_BACK_SPACE);
      utils.keyAlphaNumAction('7');
      utils.keyAlphaNumAction('F');
      utils.keyAlphaNumAction('F');
      utils.keyAlphaNumAction('F');
      // goto the destination address input field
      utils.keyAction(KeyEvent.VK_TAB);
      // enter the destination address
      utils.keyAction(KeyEvent.VK_BACK_SPACE);
      utils.keyAlphaNumAction('8');
      utils.keyAlphaNumAction('0');
      utils.keyAlphaNumAction('0');
      utils.keyAlphaNumAction('0');
      // press <Enter> to proceed
      utils.keyAction(KeyEvent.VK_ENTER);
      // The expected 0x0 depends on the Fill step earlier in this same test having run first.
      robot.delay(100);
      // show checksum again
      checksum =
         flip.getGui().getBufferInfoPanel().getBufferChecksum();
      // checksum should be 0x0 after the copy
      assertEquals("0x0",checksum);
   }

   /**
    * waits while the buffer edit dialog is shown
    */
   public void testBufferEdit()
   {
      // Keeps the dialog on screen for 3 s; this test asserts nothing.
      robot.delay(3000);
   }

}
