/*
 * Drives the FLIP GUI through a java.awt.Robot to run non-regression checks against an AT90USB1287
 * board over USB. JUnit 3 builds a fresh instance for each test method, so the Robot, the Flip
 * application and the TestUtils helper live in static fields that the first setUp creates, after
 * it asks the operator to prepare the board and connects to it. Every later setUp only reselects
 * FLASH memory, and all other GUI and device state carries over from test to test, so tests that
 * need EEPROM check the panel title before toggling. Each test changes the buffer through the
 * Device model or through keyboard and mouse events, then asserts on panel labels, LED colors and
 * the status message.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.DeviceReader;
import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Java2c;
import com.calrotec.flipGui.CheckBoxWithLed;
import com.calrotec.util.ApplicationSupport;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import junit.framework.TestCase;

/**
 * <code>AT90USB1287Test</code> is the test case class for CALROTEC AT90USB1287 /
 * USB interface, using FLIP GUI.
 * 
 * This test is for "NON REGRESSION" testing ONLY.
 */

public class AT90USB1287Test extends TestCase implements FlipConst {
    /**
     * Only the value 0 triggers building the shared fixture, and it is never reset, so the board
     * prompt and the connection happen once while the class stays loaded.
     */
    private static byte runCount = 0;
    /**
     * Shared by every test instance and null until the first setUp builds it.
     */
    private static Robot robot = null;
    private static Flip flip = null;
    private static TestUtils utils;

    // ======================================================================
    // CONSTRUCTOR and related...

    public AT90USB1287Test(String name) {
        super(name);

        // A failure to switch to the platform look and feel is only printed, so the tests still
        // run with the default look.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setUp() throws Exception, InterruptedException {
        super.setUp();
        try {
            if (runCount == 0) {
                robot = new Robot();
                // A 50 ms pause after each generated event, plus waiting for the event queue to
                // drain, gives the GUI time to react before the next keystroke or click.
                robot.setAutoDelay(50);
                robot.setAutoWaitForIdle(true);
                flip = new Flip(false, true);
                // Flip and TestUtils must exist before selectDevice and connectTarget below, which
                // act through them.
                utils = new TestUtils(robot, flip);
                runCount++;

                // The dialog is modal, so setup blocks until the operator confirms that the board
                // is ready.
                JOptionPane.showMessageDialog(null, "Please setup the board.", "AT90USB1287 / USB test",
                                              JOptionPane.INFORMATION_MESSAGE);
                utils.selectDevice("AT90USB1287");
                utils.connectTarget("USB");
            }

            // Runs before every test, so each test starts from the FLASH buffer whatever memory
            // the previous test left selected.
            utils.selectFlash();
        } catch (AWTException e) {
            // Errors are shown in a dialog and rethrown, so setUp fails on them.
            new IspException(flip, "error", e.getMessage(), false).popupDialog();
            throw e;
        } catch (IspException e) {
            new IspException(flip, "error", e.getMessage(), false).popupDialog();
            throw e;
        }
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // The half-second pause lets the GUI finish pending work before the next setUp drives it
        // again.
        robot.delay(500);
    }

    // ======================================================================
    // TEST METHODS...

    /**
     * Tests the InfoPanel contents for FLASH and EEPROM MemoryBuffers.
     */
    public void testInfoPanel() {
        // Before any range is applied the range is 0x0 - 0x0, a single byte, so the checksum
        // equals that byte's value of 0xFF.
        assertEquals("120 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
        assertEquals("0x0 - 0x0", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
        assertEquals("0xFF", flip.getGui().getBufferInfoPanel().getBufferChecksum());
        assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());

        setBufferRange(AddressRangeType.WHOLE);

        assertEquals("120 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
        assertEquals("0x0 - 0x1DFFF", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
        // With the whole 120 KB range (0x1E000 bytes) of 0xFF, the checksum is the byte sum:
        // 0x1E000 * 0xFF = 0x1DE2000.
        assertEquals("0x1DE2000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
        assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());

        // The button toggles between FLASH and EEPROM, so it is clicked only when EEPROM is not
        // already shown; clicking it again would return to FLASH.
        if (!flip.getGui().getBufferInfoPanel().getTitle().equals("EEPROM Buffer Information")) {
            // Switch to EEPROM memory
            final JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
            utils.mouseMoveAndClick(bmem.getLocationOnScreen());
            assertEquals("EEPROM Buffer Information", flip.getGui().getBufferInfoPanel().getTitle());
        }

        assertEquals("4 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
        assertEquals("0x0 - 0x0", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
        assertEquals("0xFF", flip.getGui().getBufferInfoPanel().getBufferChecksum());
        assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());

        setBufferRange(AddressRangeType.WHOLE);

        assertEquals("4 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
        assertEquals("0x0 - 0xFFF", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
        // 4 KB is 0x1000 bytes, and 0x1000 * 0xFF = 0xFF000.
        assertEquals("0xFF000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
        assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());
    }

    /**
     * Tests if ExecPanel checkboxes & Memory Selection buttons are enabled as
     * expected.
     */
    public void testExecPanelCheckBoxes() {
        // The list is read once, and the same CheckBoxWithLed objects are inspected after each
        // memory switch.
        final ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();

        // Initial/global state
        for (final CheckBoxWithLed cbox : cboxes) {
            assertTrue(cbox.isEnabled());
        }

        assertTrue(cboxes.get(0).isSelected());
        assertFalse(cboxes.get(1).isSelected());
        assertTrue(cboxes.get(2).isSelected());
        assertTrue(cboxes.get(3).isSelected());

        final JButton b = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
        // The first click moves to EEPROM, where the first two boxes become disabled and
        // unselected; the click further down restores FLASH.
        utils.mouseMoveAndClick(b.getLocationOnScreen());
        // Switch memory and click again.

        // State for EEPROM memory.
        assertFalse(cboxes.get(0).isEnabled());
        assertFalse(cboxes.get(1).isEnabled());
        assertTrue(cboxes.get(2).isEnabled());
        assertTrue(cboxes.get(3).isEnabled());

        assertFalse(cboxes.get(0).isSelected());
        assertFalse(cboxes.get(1).isSelected());
        assertTrue(cboxes.get(2).isSelected());
        assertTrue(cboxes.get(3).isSelected());

        utils.mouseMoveAndClick(b.getLocationOnScreen());

        // State for FLASH memory (again)
        for (final CheckBoxWithLed cbox : cboxes) {
            assertTrue(cbox.isEnabled());
        }

        // After the round trip the FLASH selection pattern comes back unchanged.
        assertTrue(cboxes.get(0).isSelected());
        assertFalse(cboxes.get(1).isSelected());
        assertTrue(cboxes.get(2).isSelected());
        assertTrue(cboxes.get(3).isSelected());
    }

    /**
     * Checks if security message is OK. Then starts a read using the keyboard
     * (TAB, TAB, ENTER) and checks that the message remains the same.
     */
    public void testSecurity() {
        utils.programKeyboardAction();
        // After programming, the status bar is expected to report that the device is protected.
        assertEquals("Device protection is set.", ApplicationSupport.getStatusMessage().trim());

        utils.readKeyboardAction();
        // The two TABs and the ENTER act on whatever window has focus after the read action, and
        // the delay gives the read time to update the status before it is compared.
        utils.keyAction(KeyEvent.VK_TAB);
        utils.keyAction(KeyEvent.VK_TAB);
        utils.keyAction(KeyEvent.VK_ENTER);
        robot.delay(500);

        assertEquals("Device protection is set.", ApplicationSupport.getStatusMessage().trim());
    }

    /**
     * Performs Program,Verify with <code>Run</code> button. Sees if LED changes
     * to expected color; then changes a byte behind backstage, and runs again.
     * 
     */
    public void testExecPanelRunFlash() {
        // Program FLASH.
        setBufferRange(AddressRangeType.WHOLE);
        // The whole range was applied first, so Run covers all 120 KB of the random data.
        flip.getDevice().randomizeBuffer();
        utils.clickRun();
        utils.waitForVerifyPass();

        final ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();

        // Index 1 is not checked because it starts unselected.
        assertEquals(cboxes.get(0).getLedColor(), Color.GREEN);
        assertEquals(cboxes.get(2).getLedColor(), Color.GREEN);
        assertEquals(cboxes.get(3).getLedColor(), Color.GREEN);

        for (final CheckBoxWithLed cbox : cboxes)
            cbox.setSelected(false);
        // Only the fourth box stays selected for the second Run.
        cboxes.get(3).setSelected(true);

        // XOR with 0xFF inverts every bit of byte 0, so the buffer is sure to differ from the
        // value just programmed and the next check must fail at that address.
        flip.getDevice().setBufferData(0, flip.getDevice().getBufferData(0) ^ 0xFF);
        utils.clickRun();
        utils.waitForVerifyFail();

        // The status text prints addresses with five hex digits, so 0 appears as 0x00000.
        assertEquals("Verify device fail at 0x00000", ApplicationSupport.getStatusMessage().trim());
        assertEquals(cboxes.get(3).getLedColor(), Color.RED);
    }

    /**
     * Performs Program,Verify with <code>Run</code> button. Sees if LED changes
     * to expected color; then changes a byte behind backstage, and runs again.
     * 
     */
    public void testExecPanelRunEeprom() {
        if (!flip.getGui().getBufferInfoPanel().getTitle().equals("EEPROM Buffer Information")) {
            // Switch to EEPROM memory
            final JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
            utils.mouseMoveAndClick(bmem.getLocationOnScreen());
            assertEquals("EEPROM Buffer Information", flip.getGui().getBufferInfoPanel().getTitle());
        }

        // Program EEPROM.
        setBufferRange(AddressRangeType.WHOLE);
        flip.getDevice().randomizeBuffer();
        utils.clickRun();
        utils.waitForVerifyPass();

        final ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();
        assertEquals(cboxes.get(2).getLedColor(), Color.GREEN);
        assertEquals(cboxes.get(3).getLedColor(), Color.GREEN);

        // Box 2 is cleared so that only box 3 acts on the second Run; boxes 0 and 1 are already
        // disabled for EEPROM.
        cboxes.get(2).setSelected(false);
        cboxes.get(3).setSelected(true);
        // 0xFFF is the last EEPROM address (4 KB = 0x1000 bytes), so the mismatch sits at the top
        // end and appears as 0x00FFF in the status.
        flip.getDevice().setBufferData(0xFFF, flip.getDevice().getBufferData(0xFFF) ^ 0xFF);
        utils.clickRun();
        utils.waitForVerifyFail();

        assertEquals("Verify device fail at 0x00FFF", ApplicationSupport.getStatusMessage().trim());
        assertEquals(cboxes.get(3).getLedColor(), Color.RED);
    }

    /**
     * Tests manufacturer ID.
     * 
     */
    public void testManufId() {
        // The field is found by component name and cast, so a missing field or a different
        // component type ends the test with an exception instead of an assertion failure.
        final Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "manuf_id");
        assertEquals("58", ((JTextField) c).getText());
    }

    /**
     * Tests family code ID.
     * 
     */
    public void testFamilyCode() {
        final Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "family_code_id");
        assertEquals("1E", ((JTextField) c).getText());
    }

    /**
     * Tests device name ID.
     * 
     */
    public void testDeviceName() {
        final Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_name_id");
        assertEquals("97", ((JTextField) c).getText());

    }

    /**
     * Tests device revision.
     * 
     */
    public void testDeviceRevision() {
        final Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_rev_id");
        assertEquals("82", ((JTextField) c).getText());

    }

    /**
     * Tests device boot ID 1.
     * 
     */
    public void testDeviceBootId1() {
        final Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_boot_id_1");
        assertEquals("00", ((JTextField) c).getText());
    }

    /**
     * Tests device boot ID 2.
     * 
     */
    public void testDeviceBootId2() {
        final Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_boot_id_2");
        assertEquals("00", ((JTextField) c).getText());
    }

    /**
     * Tests device Bootloader version.
     * 
     */
    public void testBootloaderVersion() {
        final Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "boot_loader_version");
        assertEquals("1.0.0", ((JTextField) c).getText());
    }

    /**
     * Blank check test.
     * 
     * @throws InterruptedException
     */
    public void XX__testBlankCheck() throws InterruptedException {
        // JUnit 3 only runs public methods whose names start with "test", so this prefix keeps the
        // method out of the suite; it programs a one-byte user range at address 0 filled with
        // 0x55, which makes blank check fail at 0x00000.
        flip.getDevice().setBufferProgRangeType(AddressRangeType.USER_DEFINED);
        flip.getDevice().setBufferAddrMin(0);
        flip.getDevice().setBufferAddrMax(0);
        flip.getDevice().fillBuffer(0, 0x55);

        utils.programKeyboardAction();
        utils.waitForProgrammingDone();
        utils.blankCheckKeyboardAction();
        utils.waitForBlankCheck();
        assertEquals("Blank check fail at 0x00000", ApplicationSupport.getStatusMessage().trim());

        utils.altCtrlSequence(KeyEvent.VK_D, KeyEvent.VK_K);
        utils.waitForBlankCheck();
        assertEquals("Blank check PASS", ApplicationSupport.getStatusMessage().trim());
    }

    /**
     * Program, verify test (FLASH). Tests with ALT+P first, then ALT+V. Then,
     * the verification error is checked.
     * 
     * @throws InterruptedException
     */
    public void testProgramVerifyFlash() throws InterruptedException {
        // Each wait must finish before the next keyboard action, so programming completes before
        // verify starts.
        setBufferRange(AddressRangeType.WHOLE);
        flip.getDevice().randomizeBuffer();
        utils.programKeyboardAction();
        utils.waitForProgrammingDone();
        utils.verifyKeyboardAction();
        utils.waitForVerifyPass();

        // 0x1DFFF is the last address of the 120 KB FLASH range; only the buffer changes, so
        // verify must now report a mismatch there.
        flip.getDevice().setBufferData(0x1DFFF, flip.getDevice().getBufferData(0x1DFFF) ^ 0xFF);
        utils.verifyKeyboardAction();
        utils.waitForVerifyFail();

        assertEquals("Verify device fail at 0x1DFFF", ApplicationSupport.getStatusMessage().trim());
    }

    /**
     * Program, verify test (EEPROM). Programs with ALT+P first, then verifies
     * through a device reader. Then, the verification error is checked.
     * 
     * @throws InterruptedException
     */
    public void testProgramVerifyEeprom() throws InterruptedException {
        if (!flip.getGui().getBufferInfoPanel().getTitle().equals("EEPROM Buffer Information")) {
            // Switch to EEPROM memory
            final JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
            utils.mouseMoveAndClick(bmem.getLocationOnScreen());
            assertEquals("EEPROM Buffer Information", flip.getGui().getBufferInfoPanel().getTitle());
        }

        setBufferRange(AddressRangeType.WHOLE);
        flip.getDevice().randomizeBuffer();
        utils.programKeyboardAction();
        utils.waitForProgrammingDone();

        // Verify directly through a device reader thread.
        final DeviceReader dr = new DeviceReader(flip, READ_AND_VERIFY);
        // join waits for the reader before the status is read, so the assertion sees the result of
        // this verify.
        dr.join();
        assertEquals("Verify PASS", ApplicationSupport.getStatusMessage().trim());

        flip.getDevice().setBufferData(0xFFF, flip.getDevice().getBufferData(0xFFF) ^ 0xFF);
        new DeviceReader(flip, READ_AND_VERIFY).join();

        assertEquals("Verify device fail at 0x00FFF", ApplicationSupport.getStatusMessage().trim());
    }

    /**
     * Program, reset buffer, read buffer. This checks if reading the device
     * works and restores the programmed checksum.
     * 
     * @throws InterruptedException
     */
    public void testRead() throws InterruptedException {
        setBufferRange(AddressRangeType.WHOLE);
        // Filling the whole range with 0xAA gives 0x1E000 * 0xAA = 0x13EC000.
        flip.getDevice().fillBuffer(0, 0xAA);
        assertEquals("0x13EC000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
        utils.programKeyboardAction();
        utils.waitForProgrammingDone();

        // The reset returns the buffer to 0xFF bytes (checksum 0x1DE2000), so only a successful
        // read can bring 0x13EC000 back.
        flip.getDevice().resetBuffer();
        assertEquals("0x1DE2000", flip.getGui().getBufferInfoPanel().getBufferChecksum());

        utils.readKeyboardAction();
        utils.keyAction(KeyEvent.VK_TAB);
        utils.keyAction(KeyEvent.VK_TAB);
        utils.keyAction(KeyEvent.VK_ENTER);
        utils.waitForReadingDone();
        // The panel is refreshed explicitly so that its checksum reflects the data just read.
        flip.getGui().onBufferChange();

        assertEquals("0x13EC000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
    }

    /**
     * Opens the buffer options dialog, clicks the "Reset Before Loading" and
     * whole range buttons, closes the dialog and checks the buffer checksum.
     * 
     */
    public void testBufferOptions() {
        // Ctrl+O opens the buffer options dialog, and its reset option and whole range are clicked
        // at their screen positions.
        utils.ctrlSequence(KeyEvent.VK_O);
        utils.mouseMoveAndClick(flip.getGui().getBufOptDlg().getRbReset().getLocationOnScreen());
        utils.mouseMoveAndClick(flip.getGui().getBufOptDlg().getWholeRange().getLocationOnScreen());

        closeActiveDialog();

        flip.getDevice().fillBuffer(0, 0x55);
        // 0x1E000 bytes of 0x55 sum to 0x9F6000, which holds only while FLASH with the whole range
        // is current.
        assertEquals("0x9F6000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
    }

    /**
     * Tests if 'Start Application' button works.
     * 
     */
    public void testStartApplication() {
        setBufferRange(AddressRangeType.HEXFILE);
        // The path is relative, so the test depends on the working directory holding the
        // non_regression folder.
        Java2c.parseHexFile(".\\non_regression\\at90usb1287.a90");
        utils.clickRun();
        utils.waitForVerifyPass();

        final JButton startb = (JButton) TestUtils.getComponentByText(flip.getGui().getDevicePanel(),
                                                                      "Start Application");
        // The button is checked for null before its screen position is used.
        assertTrue(startb != null);
        utils.mouseMoveAndClick(startb.getLocationOnScreen());
    }

    /**
     * Closes the active dialog using a virtual keyboard event (ESC).
     */
    private void closeActiveDialog() {
        // Press and release both go through the Robot, so ESC reaches whichever window has focus.
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
    }

    /**
     * Helper method to change buffer range. Opens the buffer options dialog
     * and clicks its OK button.
     */
    private void setBufferRange(final AddressRangeType type) {
        // The range type is stored on the device first; then the dialog is opened with the key
        // sequence, given 200 ms to appear, and its OK button is pressed so that the GUI applies
        // that range.
        flip.getDevice().setBufferProgRangeType(type);
        utils.altCtrlSequence(KeyEvent.VK_B, KeyEvent.VK_O);
        robot.delay(200);
        flip.getGui().getBufOptDlg().get_OKButton().doClick();
    }
}
