/*
 * Drives the flashing GUI end to end against an AT89C5131 board connected over USB: a
 * java.awt.Robot clicks and types on screen, and the tests read back Swing widgets and the shared
 * status message to check each outcome. The first setUp of a run builds the Robot, the Flip
 * application and TestUtils once, asks the operator to prepare the board, then selects the device
 * and the USB link. Every later setUp only reselects FLASH and clears protection. All tests share
 * that one static application, so memory selection, buffer range, security level and dialog values
 * carry over from test to test. Tests lean on setBufferRange, getSecurityLevel and
 * setSecurityLevel to reach a known state before acting.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.DeviceReader;
import com.calrotec.flip.Eraser;
import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Java2c;
import com.calrotec.flip.Programmer;
import com.calrotec.flip.ProgrammerFactory;
import com.calrotec.flipGui.CheckBoxWithLed;
import com.calrotec.flipGui.LpcHwCondDlg;
import com.calrotec.flipGui.OscSetupDlg;
import com.calrotec.util.ApplicationSupport;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import junit.framework.TestCase;

/**
 * AT89C5131 / Usb non regression tests
 */
public class AT89C5131UsbTest extends TestCase implements FlipConst
{
	// Members
	private static Robot robot = null;
	/**
	 * Single application instance shared by every test method, created in the first setUp and
	 * never rebuilt, so GUI state persists across tests.
	 */
	private static Flip flip = null;
	/**
	 * Wraps the robot and flip for the click, keystroke and wait helpers; it is only usable after
	 * the first setUp has assigned it.
	 */
	private static TestUtils utils;
	/**
	 * Static because JUnit 3 builds a new TestCase instance for each test method; only the static
	 * counter survives between methods, so the one-time setup runs once per JVM run.
	 */
	private static byte runCount = 0;

	// Constructor
	public AT89C5131UsbTest(String name)
	{
		// Look-and-feel failures are only printed, so the tests still run with the default look
		// and feel; the robot clicks widget positions read at run time, so layout differences are
		// tolerated.
		super(name);
	    try
	    {
	      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	    }
	    catch (ClassNotFoundException e)
	    {
	      e.printStackTrace();
	    }
	    catch (InstantiationException e)
	    {
	      e.printStackTrace();
	    }
	    catch (IllegalAccessException e)
	    {
	      e.printStackTrace();
	    }
	    catch (UnsupportedLookAndFeelException e)
	    {
	      e.printStackTrace();
	    }
	}

	// junit set up
	protected void setUp() throws Exception, InterruptedException
	{
		// Any AWTException or IspException thrown below is shown as a popup dialog and not
		// rethrown, so the test method still runs even if the board setup failed.
		super.setUp();

		try
		{
			// The first pass creates the shared objects, blocks on the operator prompt until it is
			// confirmed, and then selects the device and connects before any test touches the GUI.
			if (runCount == 0)
			{
				robot = new Robot();
				// autoDelay puts 50 ms between generated events, and autoWaitForIdle waits for the
				// event queue to drain after each one, so the Swing state is current when a test
				// reads a widget after a click.
				robot.setAutoDelay(50);
				robot.setAutoWaitForIdle(true);

				flip = new Flip(false, true);
				utils = new TestUtils(robot, flip);

				// One time per run set-up
				runCount++;

				// Prompt to set up the board
		        JOptionPane.showMessageDialog(null, "Please setup the board.",
		        		"AT89C5131 / USB test", JOptionPane.INFORMATION_MESSAGE);

				// Select device type
				utils.selectDevice("AT89C5131");

				// USB connection
		        utils.connectTarget("USB");
			}

	        // FLASH memory
			utils.selectFlash();

			// Ensure device is not protected
			if (getSecurityLevel() > 0)
				setSecurityLevel(0);
		}
		catch (AWTException e)
		{
			// Both catch branches report through the same popup; the exception message is the only
			// detail passed on.
			new IspException(flip, "error",
					e.getMessage(), false).popupDialog();
		}
		catch (IspException e)
		{
			new IspException(flip, "error",
					e.getMessage(), false).popupDialog();
		}
	}

	// junit tearDown
	protected void tearDown() throws Exception
	{
		super.tearDown();
		// Gives the GUI and the board 500 ms to settle before the next setUp starts generating
		// input.
		robot.delay(500);
	}

	/**
	 * Test Info panels
	 */
	public void testInfoPanel()
	{
        // Checks the panel in its initial state. Range 0x0 - 0x0 with checksum 0xFF is one byte of
        // value 0xFF.
        assertEquals("32 KB", flip.getGui().getBufferInfoPanel().
        		getBufferSizeLabel().getText());

        assertEquals("0x0 - 0x0", flip.getGui().getBufferInfoPanel().
        		getBufferRangeLabel().getText());

        assertEquals("0xFF", flip.getGui().getBufferInfoPanel().
        		getBufferChecksum());

        assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().
        		getBufferResetText());

        // After WHOLE the FLASH range becomes 0x0 - 0x7FFF, and the expected checksum 0x7F8000
        // equals 0x8000 bytes times 0xFF.
        setBufferRange(AddressRangeType.WHOLE);

        assertEquals("32 KB", flip.getGui().getBufferInfoPanel().
        		getBufferSizeLabel().getText());

        assertEquals("0x0 - 0x7FFF", flip.getGui().getBufferInfoPanel().
        		getBufferRangeLabel().getText());

        assertEquals("0x7F8000", flip.getGui().getBufferInfoPanel().
        		getBufferChecksum());

        assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().
        		getBufferResetText());

		// Switch to EEPROM
        if (!flip.getGui().getBufferInfoPanel().getTitle().equals("EEPROM Buffer Information"))
        {
        	// The memory button toggles between FLASH and EEPROM, so it is clicked only when the
        	// title shows the panel is not already on EEPROM.
        	JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
        	utils.mouseMoveAndClick(bmem.getLocationOnScreen());
        	assertEquals("EEPROM Buffer Information", flip.getGui().getBufferInfoPanel().getTitle());
        }

        // Back at a single-byte range in EEPROM, the same 0xFF checksum is expected as for FLASH
        // before the range change.
        assertEquals("1 KB", flip.getGui().getBufferInfoPanel().
        		getBufferSizeLabel().getText());

        assertEquals("0x0 - 0x0", flip.getGui().getBufferInfoPanel().
        		getBufferRangeLabel().getText());

        assertEquals("0xFF", flip.getGui().getBufferInfoPanel().
        		getBufferChecksum());

        assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().
        		getBufferResetText());

        setBufferRange(AddressRangeType.WHOLE);

        assertEquals("1 KB", flip.getGui().getBufferInfoPanel().
        		getBufferSizeLabel().getText());

        // The EEPROM whole range is 0x0 - 0x3FF (1 KB), and 0x3FC00 equals 0x400 bytes times 0xFF.
        assertEquals("0x0 - 0x3FF", flip.getGui().getBufferInfoPanel().
        		getBufferRangeLabel().getText());

        assertEquals("0x3FC00", flip.getGui().getBufferInfoPanel().
        		getBufferChecksum());

        assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().
        		getBufferResetText());
	}
	
	/**
	 * Test the existence of the various check boxes in execution panel
	 */
	public void testExecPanelCheckBoxes()
	{
		// Get check boxes of execution panel
        ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();

        // FLASH memory
        for (CheckBoxWithLed cbox:cboxes)
        {
        	// In FLASH all four execution options must be both enabled and selected.
        	assertTrue(cbox.isEnabled());
        	assertTrue(cbox.isSelected());
        }

        // Go to EEPROM
        JButton b = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
        // The list is read once before the switch, so the same checkbox objects are expected to
        // change state in place when memory is switched.
        utils.mouseMoveAndClick(b.getLocationOnScreen());
        // In EEPROM only indexes 2 and 3 stay enabled and selected; later tests drive index 1 as
        // blank check, 2 as program and 3 as verify.
        assertFalse(cboxes.get(0).isEnabled());
        assertFalse(cboxes.get(1).isEnabled());
        assertTrue(cboxes.get(2).isEnabled());
        assertTrue(cboxes.get(3).isEnabled());
        assertFalse(cboxes.get(0).isSelected());
        assertFalse(cboxes.get(1).isSelected());
        assertTrue(cboxes.get(2).isSelected());
        assertTrue(cboxes.get(3).isSelected());

        // Go back to FLASH memory
        utils.mouseMoveAndClick(b.getLocationOnScreen());
        for (CheckBoxWithLed cbox:cboxes)
        {
        	assertTrue(cbox.isEnabled());
        	assertTrue(cbox.isSelected());
        }
	}

	/**
	 * Test program, blank check and verify option in FLASH
	 */
	public void testExecPanelRunFlash()
	{
		// Select HEX file range in FLASH
		setBufferRange(AddressRangeType.HEXFILE);

		// Program memory
		utils.clickRun();

		// Verification pass
		utils.waitForVerifyPass();

		// Check states of LEDs
        ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();
        // After a full run with the HEX file range, every option LED must be green.
        for (CheckBoxWithLed cbox:cboxes)
        	assertEquals(cbox.getLedColor(), Color.GREEN);

        // Empty checked items
        for (CheckBoxWithLed cbox:cboxes)
        	cbox.setSelected(false);

		// Blank check pass
        cboxes.get(1).setSelected(true);
		// With only index 1 selected, the run performs just the blank check on the device, which
		// is expected to pass at this point.
		utils.clickRun();
		utils.waitForBlankCheck();
        assertEquals("Blank check PASS", ApplicationSupport.getStatusMessage().trim());
        assertEquals(cboxes.get(1).getLedColor(), Color.GREEN);

		// Randomize buffer
        flip.getDevice().randomizeBuffer();

        // Empty checked items
        for (CheckBoxWithLed cbox:cboxes)
        	cbox.setSelected(false);

		// Program FLASH
        cboxes.get(2).setSelected(true);
		utils.clickRun();
        // A fixed one-second delay stands in for a completion wait after programming the
        // randomized buffer.
        robot.delay(1000);

        // Empty checked items
        for (CheckBoxWithLed cbox:cboxes)
        	cbox.setSelected(false);
        // Blank check is then run alone against the freshly programmed device, so it is expected
        // to fail at the first address, 0x00000, with a red LED.
        cboxes.get(1).setSelected(true);
		utils.clickRun();
        robot.delay(1000);

		// Blank check FAIL
        assertEquals("Blank check fail at 0x00000", ApplicationSupport.getStatusMessage().trim());
        assertEquals(cboxes.get(1).getLedColor(), Color.RED);

        // Empty checked items
        for (CheckBoxWithLed cbox:cboxes)
        	cbox.setSelected(false);

		// Change one byte of buffer for verification
		cboxes.get(3).setSelected(true);
        // Address 0 is changed in the buffer, and verify is expected to report its first
        // mismatch there, 0x00000.
        flip.getDevice().setBufferData(0, flip.getDevice().getBufferData(0) ^ 255);
		// Only the verify option is selected here. XOR with 255 flips every bit, so the buffer
		// byte always differs from the device byte (for example 0x3C becomes 0xC3).
		utils.clickRun();
        robot.delay(1000);

		// Verify FAIL
        assertEquals("Verify device fail at 0x00000", ApplicationSupport.getStatusMessage().trim());
        assertEquals(cboxes.get(3).getLedColor(), Color.RED);
	}

	/**
	 * Test program and verify option in EEPROM
	 */
	public void testExecPanelRunEeprom()
	{
		// Select EEPROM
        if (!flip.getGui().getBufferInfoPanel().getTitle().equals("EEPROM Buffer Information"))
        {
        	// Same toggle guard as in testInfoPanel, because an earlier test may have left the
        	// panel on either memory.
        	JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
        	utils.mouseMoveAndClick(bmem.getLocationOnScreen());
        	assertEquals("EEPROM Buffer Information", flip.getGui().getBufferInfoPanel().getTitle());
        }

        // Select EEPROM range
        setBufferRange(AddressRangeType.WHOLE);

		// Randomize buffer
        flip.getDevice().randomizeBuffer();

		// Program memory
		utils.clickRun();

		// Verification pass
		utils.waitForVerifyPass();

		// Check states of LEDs
        ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();
        // Only indexes 2 and 3 are checked, since in EEPROM indexes 0 and 1 are disabled.
        assertEquals(cboxes.get(2).getLedColor(), Color.GREEN);
        assertEquals(cboxes.get(3).getLedColor(), Color.GREEN);

        // Only check verify option
        cboxes.get(2).setSelected(false);
        cboxes.get(3).setSelected(true);

		// Change one byte of buffer for verification
        flip.getDevice().setBufferData(0x3f0, flip.getDevice().getBufferData(0x3f0) ^ 255);

		// Verify FAIL
		utils.clickRun();
        // Address 0x3F0 lies inside the 1 KB EEPROM range, and the status reports it with five hex
        // digits as 0x003F0.
        robot.delay(2000);
        assertEquals("Verify device fail at 0x003F0", ApplicationSupport.getStatusMessage().trim());
        assertEquals(cboxes.get(3).getLedColor(), Color.RED);
	}

	/**
	 * Test manufacturer ID
	 */
	public void testManufId()
	{
		// Check manufacturer id
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "manuf_id");
    	// Each ID test finds a device panel text field by its component name and compares the
    	// displayed hex text with the expected board value.
    	assertEquals("58", ((JTextField)c).getText());
	}

	/**
	 * Test family code
	 */
	public void testFamilyCode()
	{
		// Check family code
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "family_code_id");
    	assertEquals("D7", ((JTextField)c).getText());
	}

	/**
	 * Test device name
	 */
	public void testDeviceName()
	{
		// Check device name
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_name_id");
    	assertEquals("F7", ((JTextField)c).getText());
	}

	/**
	 * Test device revision
	 */
	public void testDeviceRevision()
	{
		// Check device revision
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_rev_id");
    	assertEquals("DF", ((JTextField)c).getText());
	}


	/**
	 * Test Device boot process ID 1
	 */
	public void testDeviceBootId1()
	{
		// Check boot id 1
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_boot_id_1");
    	assertEquals("00", ((JTextField)c).getText());
	}


	/**
	 * Test Device boot process ID 2
	 */
	public void testDeviceBootId2()
	{
		// Check boot id 2
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_boot_id_2");
    	assertEquals("00", ((JTextField)c).getText());
	}

	/**
	 * Test BSB
	 */
	public void testBsb()
	{
		// Check if chip is protected
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "bsb");

    	// If the field reads 00, protection is cleared first; the assertion then reads the same
    	// field again after any change.
    	if (((JTextField)c).getText().equals("00"))
    		setSecurityLevel(0);

    	// Return BSB value
    	assertEquals("FF", ((JTextField)c).getText());
	}

	/**
	 * Test EB
	 */
	public void testEb()
	{
		// Check extra byte
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "eb");

		// Get Eb value
		assertEquals("FF", ((JTextField)c).getText());
	}

	/**
	 * Test SBV
	 */
	public void testSbv()
	{
		// Check SBV
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "sbv");
		// Get sbv value
		assertEquals("FF", ((JTextField)c).getText());
	}


	/**
	 * Test bootloader version
	 */
	public void testBootloaderVersion()
	{
		// Check Boot loader version
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "boot_loader_version");

		// Get boot loader value
		assertEquals("1.0.3", ((JTextField)c).getText());
	}

	/**
	 * Test SSB
	 */
	public void testSsb()
	{
		// Check SSB
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "ssb");
		// Get ssb value
		assertEquals("FF", ((JTextField)c).getText());
	}

	/**
	 * Test Level 0 button
	 */
	public void testLevel0()
	{
        // Scans every device panel widget for the radio button whose name matches, ignoring case,
        // and checks only that button.
        List<JComponent> widgets = flip.getDevicePanelWidgets();
        for (int i = 0; i < widgets.size(); i++)
        {
        	// A widget without a name makes getName return null, and the catch skips it; assertion
        	// failures are Errors, not RuntimeExceptions, so they still fail the test.
        	try{
	            if (widgets.get(i) instanceof javax.swing.JRadioButton)
	            {
	            	JRadioButton jrb = (javax.swing.JRadioButton)widgets.get(i);
	            	// Level 0 must be the selected button, since setUp has cleared protection
	            	// before each test.
	            	if (jrb.getName().equalsIgnoreCase("Level 0"))
	            	{
	            		assertTrue(jrb.isSelected());
	            	}
	            }
        	}
        	catch(RuntimeException e)
        	{
        	}
        }
	}

	/**
	 * Test Level 1 button
	 */
	public void testLevel1()
	{
        List<JComponent> widgets = flip.getDevicePanelWidgets();
        for (int i = 0; i < widgets.size(); i++)
        {
        	try{
	            if (widgets.get(i) instanceof javax.swing.JRadioButton)
	            {
	            	JRadioButton jrb = (javax.swing.JRadioButton)widgets.get(i);
	            	if (jrb.getName().equalsIgnoreCase("Level 1"))
	            	{
	            		assertFalse(jrb.isSelected());
	            	}
	            }
        	}
        	catch(RuntimeException e)
        	{
        	}
        }
	}

	/**
	 * Test Level 2 button
	 */
	public void testLevel2()
	{
        List<JComponent> widgets = flip.getDevicePanelWidgets();
        for (int i = 0; i < widgets.size(); i++)
        {
        	try{
	            if (widgets.get(i) instanceof javax.swing.JRadioButton)
	            {
	            	JRadioButton jrb = (javax.swing.JRadioButton)widgets.get(i);
	            	if (jrb.getName().equalsIgnoreCase("Level 2"))
	            	{
	            		assertFalse(jrb.isSelected());
	            	}
	            }
        	}
        	catch(RuntimeException e)
        	{
        	}
        }
	}

	/**
	 * Test X2 select / deselect
	 */
	public void testX2SelectDeselect()
	{
    	// The hardware byte field is shown as hex text, and the X2 checkbox is found by its label.
    	JTextField hwb = (JTextField)
    			TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "hardware_byte");

    	JCheckBox jcb = (JCheckBox)TestUtils.getComponentByText(flip.getGui().getDevicePanel(), "X2");
    	assertTrue(hwb != null);

    	// Get hwb value
    	String s = hwb.getText();
        // Radix 16 parses text such as "7F" to 127; 0x80 masks bit 7, which must be clear while X2
        // is checked and set while it is unchecked.
        int n = Integer.parseInt(s, 16);

        if (jcb.isSelected())
        {
        	assertEquals(0, n & 0x80);

        	// Clicking the checkbox toggles it, and the field is re-read to confirm that bit 7
        	// flipped the other way.
        	utils.mouseMoveAndClick(jcb.getLocationOnScreen());
        	s = hwb.getText();
        	n = Integer.parseInt(s, 16);
        	assertEquals(0x80, n & 0x80);
        }
        else
        {
        	assertEquals(0x80, n & 0x80);
        	utils.mouseMoveAndClick(jcb.getLocationOnScreen());

        	s = hwb.getText();
        	n = Integer.parseInt(s, 16);
        	assertEquals(0, n & 0x80);
        }

        // Level 1
       	setSecurityLevel(1);
    	// At levels 1 and 2, clicking X2 must be rejected with the protection status message.
    	utils.mouseMoveAndClick(jcb.getLocationOnScreen());
        assertEquals("Device protection is set.", ApplicationSupport.getStatusMessage().trim());

        // Level 2
       	setSecurityLevel(2);
    	utils.mouseMoveAndClick(jcb.getLocationOnScreen());
        assertEquals("Device protection is set.", ApplicationSupport.getStatusMessage().trim());

        // Re-enable FLASH
       	setSecurityLevel(0);

        if (jcb.isSelected())
        {
        	assertEquals(0, n & 0x80);

        	utils.mouseMoveAndClick(jcb.getLocationOnScreen());
        	s = hwb.getText();
        	n = Integer.parseInt(s, 16);
        	assertEquals(0x80, n & 0x80);
        }
	}

	/**
	 * Test BLJB select / deselect
	 */
	public void testBljbSelectDeselect()
	{
    	JTextField hwb = (JTextField)
    			TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "hardware_byte");

    	JCheckBox jcb = (JCheckBox)TestUtils.getComponentByText(flip.getGui().getDevicePanel(), "BLJB");
    	assertTrue(hwb != null);

    	String s = hwb.getText();
        int n = Integer.parseInt(s, 16);
        
        if (jcb.isSelected())
        {
        	// Same pattern as the X2 test, using mask 0x40 (bit 6) for the BLJB checkbox.
        	assertEquals(0, n & 0x40);

        	utils.mouseMoveAndClick(jcb.getLocationOnScreen());
        	s = hwb.getText();
        	n = Integer.parseInt(s, 16);
        	assertEquals(0x40, n & 0x40);
        }
        else
        {
        	assertEquals(0x40, n & 0x40);
        	utils.mouseMoveAndClick(jcb.getLocationOnScreen());
        	s = hwb.getText();
        	n = Integer.parseInt(s, 16);
        	assertEquals(0, n & 0x40);
        }

        // Level 1
       	setSecurityLevel(1);
    	utils.mouseMoveAndClick(jcb.getLocationOnScreen());
        assertEquals("Device protection is set.", ApplicationSupport.getStatusMessage().trim());

        // Level 2
       	setSecurityLevel(2);
    	utils.mouseMoveAndClick(jcb.getLocationOnScreen());
        assertEquals("Device protection is set.", ApplicationSupport.getStatusMessage().trim());

        // Re-enable FLASH
       	setSecurityLevel(0);

        if (jcb.isSelected())
        {
        	assertEquals(0, n & 0x40);

        	utils.mouseMoveAndClick(jcb.getLocationOnScreen());
        	s = hwb.getText();
        	n = Integer.parseInt(s, 16);
        	assertEquals(0x40, n & 0x40);
        }
	}

	/**
	 * Test LPC button
	 */
	public void testLpcDlg()
	{
		// Get all component and select LPC case
        List<JComponent> widgets = flip.getDevicePanelWidgets();
        // Stays null if no JButton named lpc exists, in which case the click below throws.
        JButton lpcb = null;
        for (int i = 0; i < widgets.size(); i++)
        {
            if ((widgets.get(i) instanceof JButton) &&
            		widgets.get(i).getName().equalsIgnoreCase("lpc"))
            {
            	lpcb = (JButton)widgets.get(i);
            	break;
            }
        }

        // Display dialog box
        utils.mouseMoveAndClick(lpcb.getLocationOnScreen());
        // The dialog reference is fetched again after each opening, so the fields checked are
        // those of the dialog currently shown.
        LpcHwCondDlg dlg = flip.getGui().getLpcHwCondDlgRef();
        JTextField[]pconf = dlg.getPortConfigs();

        // Check values
        assertEquals("01", pconf[0].getText());
		assertEquals("02", pconf[1].getText());
		assertEquals("03", pconf[2].getText());

		// Change values
		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		// These keystrokes go to the field that has focus: two backspaces clear the two-character
		// value, two digits type the new one, and Tab moves on. The sequence rewrites the three
		// ports as 04, 05 and 06.
		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		utils.keyAlphaNumAction('0');
		utils.keyAlphaNumAction('4');
		utils.keyAction(KeyEvent.VK_TAB);

		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		utils.keyAlphaNumAction('0');
		utils.keyAlphaNumAction('5');
		utils.keyAction(KeyEvent.VK_TAB);

		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		utils.keyAlphaNumAction('0');
		utils.keyAlphaNumAction('6');

		// Click OK
		Component bok = TestUtils.getComponentByText(dlg, "OK");
		// OK commits the values, so reopening the dialog must show them.
		utils.mouseMoveAndClick(bok.getLocationOnScreen());

		// Redisplay dialog box
        utils.mouseMoveAndClick(lpcb.getLocationOnScreen());
        dlg = flip.getGui().getLpcHwCondDlgRef();
        pconf = dlg.getPortConfigs();

        // Check values
        assertEquals("04", pconf[0].getText());
		assertEquals("05", pconf[1].getText());
		assertEquals("06", pconf[2].getText());

		// Change values
		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		// Writes 01, 02 and 03 back, the values asserted on first opening, so the test starts from
		// the same state on the next run.
		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		utils.keyAlphaNumAction('0');
		utils.keyAlphaNumAction('1');
		utils.keyAction(KeyEvent.VK_TAB);

		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		utils.keyAlphaNumAction('0');
		utils.keyAlphaNumAction('2');
		utils.keyAction(KeyEvent.VK_TAB);

		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		utils.keyAction(KeyEvent.VK_BACK_SPACE);
		utils.keyAlphaNumAction('0');
		utils.keyAlphaNumAction('3');

		// Click OK
		bok = TestUtils.getComponentByText(dlg, "OK");
		utils.mouseMoveAndClick(bok.getLocationOnScreen());

		// Enable Level 1
		setSecurityLevel(1);

		// Test in security level 1
		utils.mouseMoveAndClick(lpcb.getLocationOnScreen());
        // Under level 1, confirming the dialog must be refused with the protection message, and
        // the dialog is then closed with Cancel.
        dlg = flip.getGui().getLpcHwCondDlgRef();
        bok = TestUtils.getComponentByText(dlg, "OK");
        utils.mouseMoveAndClick(bok.getLocationOnScreen());
        assertEquals("Device protection is set.", ApplicationSupport.getStatusMessage().trim());

        // Close dialog
        Component bcancel = TestUtils.getComponentByText(dlg, "Cancel");
        utils.mouseMoveAndClick(bcancel.getLocationOnScreen());
	}

	/**
	 * Test oscillator dialog
	 */
	public void testOscDlg() throws InterruptedException
	{
		// Get all component and select osc case
        List<JComponent> widgets = flip.getDevicePanelWidgets();
        // Finds the oscillator button the same way as the lpc button; it stays null if there is no
        // match.
        JButton oscb = null;
        for (int i = 0; i < widgets.size(); i++)
        {
            if ((widgets.get(i) instanceof JButton) &&
            		widgets.get(i).getName().equalsIgnoreCase("osc"))
            {
            	oscb = (JButton)widgets.get(i);
            	break;
            }
        }

        // Display oscillator dialog box
        utils.mouseMoveAndClick(oscb.getLocationOnScreen());
        // Exactly one of the first three radio buttons is expected selected; the test moves the
        // selection from index 0 to 1 and then back to 0.
        OscSetupDlg dlg = flip.getGui().getOscSetupDlgRef();
        JRadioButton[] rbs = dlg.getRadioButtons();
        assertTrue(rbs[0].isSelected());
        assertFalse(rbs[1].isSelected());
        assertFalse(rbs[2].isSelected());
       	// Choosing index 1 and pressing OK must persist, as the assertions on reopening show.
       	utils.mouseMoveAndClick(rbs[1].getLocationOnScreen());

		// Click OK
		Component bok = TestUtils.getComponentByText(dlg, "OK");
		utils.mouseMoveAndClick(bok.getLocationOnScreen());

		// Redisplay dialog box
        utils.mouseMoveAndClick(oscb.getLocationOnScreen());
        dlg = flip.getGui().getOscSetupDlgRef();
        rbs = dlg.getRadioButtons();
        assertFalse(rbs[0].isSelected());
        assertTrue(rbs[1].isSelected());
        assertFalse(rbs[2].isSelected());
       	utils.mouseMoveAndClick(rbs[0].getLocationOnScreen());

		// Click OK
		bok = TestUtils.getComponentByText(dlg, "OK");
		utils.mouseMoveAndClick(bok.getLocationOnScreen());

       	setSecurityLevel(1);

		// Test in security level 1
		utils.mouseMoveAndClick(oscb.getLocationOnScreen());
        dlg = flip.getGui().getOscSetupDlgRef();
        rbs = dlg.getRadioButtons();
        // Enter confirms the dialog through the keyboard; under level 1 this must produce the
        // protection message.
        utils.keyAction(KeyEvent.VK_ENTER);
        assertEquals("Device protection is set.", ApplicationSupport.getStatusMessage().trim());

        // Close dialog
        Component bcancel = TestUtils.getComponentByText(dlg, "Cancel");
        utils.mouseMoveAndClick(bcancel.getLocationOnScreen());
	}

	/**
	 * Test Blank check commands
	 */
	public void testBlankCheck() throws InterruptedException
	{
       	// A user-defined range of 0 to 0 limits programming to a single address so the blank check
       	// fails right at 0x00000.
       	flip.getDevice().setBufferProgRangeType(AddressRangeType.USER_DEFINED);
       	flip.getDevice().setBufferAddrMin(0);
       	flip.getDevice().setBufferAddrMax(0);
    	flip.getDevice().fillBuffer(0, 0x55);

    	// Launch programming
    	utils.programKeyboardAction();
    	// Programming must finish before the blank check, or the check would run against the old
    	// device contents.
    	utils.waitForProgrammingDone();

    	// Trigger blank check command
    	utils.blankCheckKeyboardAction();
    	utils.waitForBlankCheck();
        assertEquals("Blank check fail at 0x00000", ApplicationSupport.getStatusMessage().trim());

        // Disable FLASH protection
    	setSecurityLevel(0);

    	// Launch blank check command from user key
    	utils.altCtrlSequence(KeyEvent.VK_D, KeyEvent.VK_K);
		// setSecurityLevel(0) above erases the device, so the blank check started from the
		// Alt+Ctrl D, K shortcut must now pass.
		utils.waitForBlankCheck();
        assertEquals("Blank check PASS", ApplicationSupport.getStatusMessage().trim());
	}

	/**
	 * Test Program / Verify commands
	 */
	public void testProgramVerifyFlash() throws InterruptedException
	{
		// Set buffer to whole range
		setBufferRange(AddressRangeType.WHOLE);

		// Randomize buffer
    	flip.getDevice().randomizeBuffer();

    	// Launch programming
    	utils.programKeyboardAction();
    	utils.waitForProgrammingDone();
        // Extra half-second pause before reading the BSB field, which must show 00 after
        // whole-range programming.
        robot.delay(500);

    	// Verify security byte after programming
    	Component bsb = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "bsb");
    	assertTrue(bsb != null);
    	assertEquals("00", ((JTextField)bsb).getText());

    	// Invoke Verify command
    	utils.verifyKeyboardAction();
		utils.waitForVerifyPass();

    	// Verify programmed data after changing one byte of buffer
		flip.getDevice().setBufferData(0x7fff, flip.getDevice().getBufferData(0x7fff) ^ 0xff);
    	utils.verifyKeyboardAction();
		utils.waitForVerifyFail();
        assertEquals("Verify device fail at 0x07FFF", ApplicationSupport.getStatusMessage().trim());
	}

	/**
	 * Test Program / Verify in EEPROM
	 */
	public void testProgramVerifyEeprom() throws InterruptedException
	{
		// Switch to EEPROM
        if (!flip.getGui().getBufferInfoPanel().getTitle().equals("EEPROM Buffer Information"))
        {
        	JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
        	utils.mouseMoveAndClick(bmem.getLocationOnScreen());
        	assertEquals("EEPROM Buffer Information", flip.getGui().getBufferInfoPanel().getTitle());
        }

		// Set buffer to whole range
		setBufferRange(AddressRangeType.WHOLE);

		// Randomize buffer
    	flip.getDevice().randomizeBuffer();

    	// Launch programming
    	utils.programKeyboardAction();
    	utils.waitForProgrammingDone();

    	(new DeviceReader(flip, READ_AND_VERIFY)).join();
        // The join waits on the reader thread before the status is read, so the message belongs to
        // this read-and-verify.
        assertEquals("Verify PASS", ApplicationSupport.getStatusMessage().trim());

    	// Verify programmed data after changing one byte of buffer
		flip.getDevice().setBufferData(0x3ff, flip.getDevice().getBufferData(0x3ff) ^ 0xff);

    	(new DeviceReader(flip, READ_AND_VERIFY)).join();
        // 0x3FF is the last EEPROM address, reported as 0x003FF.
        assertEquals("Verify device fail at 0x003FF", ApplicationSupport.getStatusMessage().trim());
	}

	/**
	 * Test READ command
	 */
	public void testRead() throws InterruptedException
	{
		// Set buffer to whole range
		setBufferRange(AddressRangeType.WHOLE);

		// Fill buffer
    	flip.getDevice().fillBuffer(0, 0xaa);
        // 0x8000 bytes of 0xAA sum to 0x550000, so the checksum confirms the whole FLASH buffer
        // was filled.
        assertEquals("0x550000", flip.getGui().getBufferInfoPanel().getBufferChecksum());

		// Program whole buffer
    	utils.programKeyboardAction();
    	utils.waitForProgrammingDone();

    	// Reset buffer
    	flip.getDevice().resetBuffer();
        // After the reset, the checksum returns to 0x7F8000, the all-0xFF value, so a later
        // 0x550000 can only come from the read.
        assertEquals("0x7F8000", flip.getGui().getBufferInfoPanel().getBufferChecksum());

		// Check and select read option
    	utils.readKeyboardAction();
        // The two Tabs and Enter move through the read prompt and confirm it before waiting for
        // the read to finish.
        utils.keyAction(KeyEvent.VK_TAB);
        utils.keyAction(KeyEvent.VK_TAB);
        utils.keyAction(KeyEvent.VK_ENTER);
        // onBufferChange is then called directly so the info panel recomputes the checksum from
        // the buffer just read.
        utils.waitForReadingDone();

        // Trigger buffer change event
        flip.getGui().onBufferChange();

        // Check buffer content
        assertEquals("0x550000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
	}

	/**
	 * Test READ operation when device is protected at level 1
	 */
	public void testReadProtectionLevel1() throws InterruptedException
	{
		// Set buffer to whole range
		setBufferRange(AddressRangeType.WHOLE);

    	// Clear security level
		setSecurityLevel(0);

    	// Set security level 1
		setSecurityLevel(1);
        // Clearing first makes setSecurityLevel(1) start from level 0 and take the Level 1 button
        // path, whose success message is asserted here.
        assertEquals("Security level set to 1", ApplicationSupport.getStatusMessage().trim());

		// Read device
		(new DeviceReader(flip, READ_ONLY)).join();
        // At level 1 a read still completes, so only the start of the status message is checked.
        assertTrue(ApplicationSupport.getStatusMessage().trim().startsWith("Reading done"));
	}

	/**
	 * Test PROGRAM operation when device is protected at level 1
	 */
	public void testWriteProtectionLevel1() throws InterruptedException
	{
		// Set buffer to whole range
		setBufferRange(AddressRangeType.WHOLE);

    	// Clear security level
		setSecurityLevel(0);

    	// Set security level 1
		setSecurityLevel(1);
        assertEquals("Security level set to 1", ApplicationSupport.getStatusMessage().trim());

		// Launch programming operation
		Programmer prog = ProgrammerFactory.createProgrammer(flip);
		// The programmer runs as a thread; join waits for it to end before its pass status is
		// checked, which must be false under protection.
		prog.start();

		// Wait
		prog.join();
		assertFalse(prog.isStatusPass());
	}

	/**
	 * Test READ operation when device is protected at level 2
	 */
	public void testReadProtectionLevel2() throws InterruptedException
	{
		// Set buffer to whole range
		setBufferRange(AddressRangeType.WHOLE);

    	// Clear security level
		setSecurityLevel(0);

    	// Set security level 2
		setSecurityLevel(2);
        assertEquals("Security level set to 2", ApplicationSupport.getStatusMessage().trim());

		// Read device
		(new DeviceReader(flip, READ_ONLY)).join();
        // At level 2, unlike level 1, a read is refused with the protection message.
        assertEquals("Device protection is set.",
        		ApplicationSupport.getStatusMessage().trim());
	}

	/**
	 * Test PROGRAM operation when device is protected at level 2
	 */
	public void testWriteProtectionLevel2() throws InterruptedException
	{
		// Set buffer to whole range
		setBufferRange(AddressRangeType.WHOLE);

    	// Clear security level
		setSecurityLevel(0);

    	// Set security level 2
		setSecurityLevel(2);
        assertEquals("Security level set to 2", ApplicationSupport.getStatusMessage().trim());

		// Launch programming operation
		Programmer prog = ProgrammerFactory.createProgrammer(flip);
		prog.start();

		// Wait
		prog.join();
		assertFalse(prog.isStatusPass());
	}

	/**
	 * Test Extra Byte
	 */
	public void testExtraByte()
	{
    	// Unprotect memory
		setSecurityLevel(0);

		// Get Eb text field
    	Component eb = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "eb");
    	assertTrue(eb != null);

    	// Select it
    	utils.mouseMoveAndClick(eb.getLocationOnScreen());
    	utils.keyAction(KeyEvent.VK_DELETE);
    	utils.keyAction(KeyEvent.VK_DELETE);
    	// Shift is held by the robot directly around the two keystrokes and released before Enter,
    	// so Enter is sent unshifted.
    	robot.keyPress(KeyEvent.VK_SHIFT);
    	utils.keyAction(KeyEvent.VK_5);
    	utils.keyAction(KeyEvent.VK_5);
    	robot.keyRelease(KeyEvent.VK_SHIFT);
    	utils.keyAction(KeyEvent.VK_ENTER);

    	// Validate change
    	assertEquals("55", ((JTextField)eb).getText());

    	// Select it
    	utils.mouseMoveAndClick(eb.getLocationOnScreen());
    	utils.keyAction(KeyEvent.VK_DELETE);
    	utils.keyAction(KeyEvent.VK_DELETE);
    	robot.keyPress(KeyEvent.VK_SHIFT);
    	utils.keyAction(KeyEvent.VK_A);
    	utils.keyAction(KeyEvent.VK_A);
    	robot.keyRelease(KeyEvent.VK_SHIFT);
    	utils.keyAction(KeyEvent.VK_ENTER);

    	// Validate change
    	assertFalse(((JTextField)eb).getText().equals("55"));

    	// Clearing protection erases the device, which must reset the extra byte to FF.
    	setSecurityLevel(0);

    	// Validate change
    	assertEquals("FF", ((JTextField)eb).getText());

    	// With level 1 set, the same edit is refused, and updateDevicePanel reloads the panel so
    	// the field must show FF again.
    	setSecurityLevel(1);
        assertEquals("Security level set to 1", ApplicationSupport.getStatusMessage().trim());

    	utils.mouseMoveAndClick(eb.getLocationOnScreen());
    	utils.keyAction(KeyEvent.VK_DELETE);
    	utils.keyAction(KeyEvent.VK_DELETE);
    	robot.keyPress(KeyEvent.VK_SHIFT);
    	utils.keyAction(KeyEvent.VK_5);
    	utils.keyAction(KeyEvent.VK_5);
    	robot.keyRelease(KeyEvent.VK_SHIFT);
    	utils.keyAction(KeyEvent.VK_ENTER);

    	assertEquals("Device protection is set.",
    			ApplicationSupport.getStatusMessage().trim());

    	flip.updateDevicePanel();
    	assertEquals("FF", ((JTextField)eb).getText());

	}

	/**
	 * Test Buffer options
	 */
	public void testBufferOptions()
	{
		// Open buffer options dialog
		utils.ctrlSequence(KeyEvent.VK_O);

		// Select Reset before loading
		utils.mouseMoveAndClick(flip.getGui().getBufOptDlg().
				getRbReset().getLocationOnScreen());

		// Select whole range in MCU to program
		utils.mouseMoveAndClick(flip.getGui().getBufOptDlg().
				getWholeRange().getLocationOnScreen());

		// Close dialog
		closeActiveDialog();

		// Fill buffer with specific pattern
    	flip.getDevice().fillBuffer(0, 0x55);
	}

	/**
	 * Test Start Application button
	 */
	public void testStartApplication()
	{
		// Open a HEX file
		setBufferRange(AddressRangeType.HEXFILE);
		// Loads a HEX file from a path relative to the working directory, written with backslash
		// separators.
		Java2c.parseHexFile(".\\non_regression\\c5131-mass-storage-virtual-1_0_6.hex");

		// Program
		utils.clickRun();
		utils.waitForVerifyPass();

        // Get Start Application button
        JButton startb = (JButton)
        	TestUtils.getComponentByText(flip.getGui().getDevicePanel(), "Start Application");
        // The button is found by its visible label; the final 200 ms delay lets the click take
        // effect before tearDown.
        assertTrue(startb != null);
        utils.mouseMoveAndClick(startb.getLocationOnScreen());
        robot.delay(200);
    }

	/**
	 * Close active dialog box
	 */
	private void closeActiveDialog()
	{
		// Sends Escape to whichever window has focus, which is the dialog opened just before.
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
	}

	/**
	 * Set buffer programming range
	 */
	private void setBufferRange(AddressRangeType type)
	{
    	// The range type is set on the device first; the buffer options dialog is then opened by
    	// the Alt+Ctrl B, O shortcut and confirmed with OK after a 200 ms wait for it to appear.
    	flip.getDevice().setBufferProgRangeType(type);
    	utils.altCtrlSequence(KeyEvent.VK_B, KeyEvent.VK_O);
    	robot.delay(200);
    	// doClick presses OK in code, with no robot mouse movement.
    	flip.getGui().getBufOptDlg().get_OKButton().doClick();
	}

	/**
	 * Get security level according last SSB read
	 */
	private int getSecurityLevel()
	{
    	// Reads the SSB text field shown in the device panel and gives the level from it, without
    	// querying the device.
    	Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "ssb");
    	String sLevel = ((JTextField)c).getText();

    	if (sLevel != null)
    	{
    		// FF maps to 0 and FE to 1; any other text maps to 2. A null text returns 0x0F, which
    		// setUp treats as above 0 and so erases.
    		if (sLevel.equalsIgnoreCase("FF"))
    			return 0;
    		else if (sLevel.equalsIgnoreCase("FE"))
    			return 1;
    		else
    			return 2;
    	}
    	else
    	{
    		// Undefined
    		return 0x0f;
    	}
	}

	/**
	 * Set security byte
	 */
	private void setSecurityLevel(int level)
	{
		// Before acting, the memory panel is forced back to FLASH, because the Level buttons are
		// driven only from there.
		try
		{
			// Memory shall be Flash
        	JButton b = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
	        // The button text names the memory it would switch to, so reading "Select FLASH" means
	        // EEPROM is currently shown.
	        if (b.getText().equalsIgnoreCase("Select FLASH"))
	        	utils.mouseMoveAndClick(b.getLocationOnScreen());

        	Component b1 = TestUtils.getComponentByText(flip.getGui().getDevicePanel(), "Level 1");
        	Component b2 = TestUtils.getComponentByText(flip.getGui().getDevicePanel(), "Level 2");

        	switch (level)
        	{
        	// Level 0 is reached only by an erase; the join waits for the erase thread to finish
        	// before the caller continues.
        	case 0:
        		(new Eraser(flip, T_5SEC)).join();
        		break;

        	case 1:
        		// From level 0 the Level 1 button is clicked. From level 2 the device is erased
        		// and the method calls itself, so the level is read again and the level-0 branch
        		// can apply. Already at 1, nothing is done.
        		if (getSecurityLevel() == 0)
        		{
        			utils.mouseMoveAndClick(b1.getLocationOnScreen());
        		}
        		else if (getSecurityLevel() == 2)
        		{
        			(new Eraser(flip, T_5SEC)).join();
        			setSecurityLevel(1);
        		}
        		break;

        	case 2:
        		// From level 0 or 1 the Level 2 button is clicked; at level 2 nothing is done.
        		if ((getSecurityLevel() == 0) || (getSecurityLevel() == 1))
        		{
            		utils.mouseMoveAndClick(b2.getLocationOnScreen());
        		}
        		break;
        	// Levels other than 0, 1 and 2 are ignored.
        	default:
        		break;
        	}
		}
		catch (InterruptedException e)
		{
			// An interrupted erase wait is only printed, so the caller continues and its next
			// assertions show whether the level changed.
			e.printStackTrace();
		}
	}
}
