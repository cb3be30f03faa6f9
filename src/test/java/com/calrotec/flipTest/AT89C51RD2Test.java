/*
 * Drives the flash-programming GUI for an AT89C51RD2 target over RS232 by sending keyboard and
 * mouse input through an AWT Robot, then asserts on device-panel widgets, buffer checksums and the
 * status message. The Robot, the Flip instance and the TestUtils helper are static and are built
 * only on the first setUp, guarded by runCount; later test instances reuse them. Every setUp and
 * tearDown reads the security level from the "ssb" field and, if it is above 0, erases the device
 * through setSecurityLevel(0). setSecurityLevel clicks the "Level 1" or "Level 2" radio buttons or
 * erases, depending on the level the SSB shows.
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
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import junit.framework.TestCase;

/**
 * FlipConst is implemented so its constants, such as READ_ONLY in testRead, can be used
 * unqualified.
 */
public class AT89C51RD2Test extends TestCase implements FlipConst
{
	
	// static members to avoid multiple object creations at each test execution
	private static Robot robot = null;
	private static Flip flip = null;
	private static TestUtils utils;
	
	/**
	 * Only ever raised from 0 to 1, so it works as a first-run flag shared by every instance of
	 * this class.
	 */
	private static byte runCount = 0;
	
	/**
	 * JUnit 3 builds one instance per test method, so the look and feel is set again for each
	 * test; a failure is only printed and the test still runs.
	 */
	public AT89C51RD2Test(String testCaseName)
	{
		super(testCaseName);
		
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
	
	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception, InterruptedException
	{
		super.setUp();

		try
		{
			// The statics outlive each TestCase instance, so the robot, the GUI and the board
			// connection are created once and shared by all later tests.
			if (runCount == 0)
			{
				robot = new Robot();
				
				// Every robot event is followed by a 50 ms pause, and the robot waits for the AWT
				// event queue to drain, so later assertions see the GUI after it has handled the
				// input.
				robot.setAutoDelay(50);
				robot.setAutoWaitForIdle(true);
				
				flip = new Flip(false,true);
				utils = new TestUtils(robot,flip);
				
				// The counter is raised before the dialog and before the device is selected, so a
				// failure in selectDevice or connectTarget is not retried by later setUp calls.
				runCount++;
				
				// The modal dialog blocks until an operator confirms, so this suite needs a person
				// at the first run.
				JOptionPane.showMessageDialog(null,
						"Please setup the board.",
						"AT89C51RD2 / RS232 test",
						JOptionPane.INFORMATION_MESSAGE);
				
				utils.selectDevice("AT89C51RD2");
				utils.connectTarget("RS232");
			}
			
			// This runs before every test, not only the first, so a level left by an earlier
			// failed test is cleared.
			if (getSecurityLevel() > 0)
			{
				setSecurityLevel(0);
			}
		}
		catch (AWTException e)
		{
			// Setup errors are shown in a dialog and then rethrown, so the test method does not
			// run.
			new IspException(flip,"error",e.getMessage(),false).popupDialog();
			throw e;
		}
		catch (IspException e)
		{
			new IspException(flip,"error",e.getMessage(),false).popupDialog();
			throw e;
		}
	}
	
	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
		
		// Protection tests leave the device at level 1 or 2; this erase drops it back to 0 before
		// the next test. The delay that follows lets the GUI settle.
		if (getSecurityLevel() > 0)
		{
			setSecurityLevel(0);
		}
		
		robot.delay(200);
	}
	
	public void testExecPanelCheckBoxes()
	{
		// Every checkbox on the exec panel is expected enabled and selected in its default state.
		ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();

		for (CheckBoxWithLed cbox : cboxes)
		{
			assertTrue(cbox.isEnabled());
			assertTrue(cbox.isSelected());
		}
	}
	
	public void testInitialValues()
	{
		// check 'device' panel values for AT89C51RD2
		devicePanelInitialValues_AT89C51RD2_test();
		
		// check 'buffer' panel initial values for AT89C51RD2
		assertEquals("64 KB",flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
		// Before a range is chosen, the range is a single byte, so the checksum is just one erased
		// byte, 0xFF.
		assertEquals("0x0 - 0x0",flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
		assertEquals("0xFF",flip.getGui().getBufferInfoPanel().getBufferChecksum());
		assertEquals("Reset Before Loading",flip.getGui().getBufferInfoPanel().getBufferResetText());
		
		setBufferRange(AddressRangeType.WHOLE);

		// just to validate this is indeed working...
		assertEquals("64 KB",flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
		// The whole range 0x0 to 0xFFFF is 0x10000 bytes (64 KB). Erased bytes of 0xFF sum to 0xFF
		// * 0x10000 = 0xFF0000.
		assertEquals("0x0 - 0xFFFF",flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
		assertEquals("0xFF0000",flip.getGui().getBufferInfoPanel().getBufferChecksum());
		assertEquals("Reset Before Loading",flip.getGui().getBufferInfoPanel().getBufferResetText());
	}
	
	public void testBlankCheck() throws InterruptedException
	{
		// fill the buffer with dummy value
		flip.getDevice().setBufferProgRangeType(AddressRangeType.USER_DEFINED);
		// The range is limited to address 0 only, so programming writes just that one byte.
		flip.getDevice().setBufferAddrMin(0x0);
		flip.getDevice().setBufferAddrMax(0x0);
		flip.getDevice().fillBuffer(0x0,0x55);
		
		utils.programKeyboardAction();
		utils.waitForProgrammingDone();
		
		utils.blankCheckKeyboardAction();
		utils.waitForBlankCheck();
		// Address 0 now holds 0x55, so the blank check stops there; after the erase the same check
		// passes.
		assertEquals("Blank check fail at 0x00000",ApplicationSupport.getStatusMessage().trim());
		
		utils.eraseKeyboardActionAndWait();
		
		utils.blankCheckKeyboardAction();
		utils.waitForBlankCheck();
		assertEquals("Blank check PASS",ApplicationSupport.getStatusMessage().trim());
	}
	
	public void testProgramVerify() throws InterruptedException
	{
		setBufferRange(AddressRangeType.WHOLE);
		
		// write to AT89C51RD2 flash
		flip.getDevice().randomizeBuffer();
		utils.programKeyboardAction();
		utils.waitForProgrammingDone();
		
		// no errors ?
		robot.delay(100);
		JComponent bsb = this.getWidget("bsb");
		assertTrue(bsb != null);
		assertTrue(((JTextField)bsb).getText().equals("00"));
		
		// verify
		utils.verifyKeyboardAction();
		utils.waitForVerifyPass();
		
		// no errors ?
		assertEquals("Verify PASS",ApplicationSupport.getStatusMessage().trim());
		
		// XOR with 0xFF flips every bit of the last byte (for example 0x3C becomes 0xC3), so
		// buffer and flash differ only at 0xFFFF and verify reports that address.
		flip.getDevice().setBufferData(0xFFFF,flip.getDevice().getBufferData(0xFFFF) ^ 0xFF);
		
		utils.verifyKeyboardAction();
		utils.waitForVerifyFail();
		
		assertEquals("Verify device fail at 0x0FFFF",ApplicationSupport.getStatusMessage().trim());
	}
	
	public void testRead() throws InterruptedException
	{
		setBufferRange(AddressRangeType.WHOLE);
		
		// fill buffer
		flip.getDevice().fillBuffer(0x0,0xAA);
		// The checksum is 0xAA * 0x10000 = 0xAA0000 across the 64 KB range; after resetBuffer it
		// is back to 0xFF0000, so matching 0xAA0000 after the read shows that the data came from
		// the flash.
		assertEquals("0xAA0000",flip.getGui().getBufferInfoPanel().getBufferChecksum());
		
		// write to AT89C51RD2 flash
		utils.programKeyboardAction();
		utils.waitForProgrammingDone();
		
		// clear buffer
		flip.getDevice().resetBuffer();
		assertEquals("0xFF0000",flip.getGui().getBufferInfoPanel().getBufferChecksum());
		
		// read from AT89C51RD2
		DeviceReader dr = new DeviceReader(flip,READ_ONLY);
		// join is called before onBufferChange, so the checksum label is recomputed only after the
		// read has finished.
		dr.join();
		flip.getGui().onBufferChange();

		assertEquals("0xAA0000",flip.getGui().getBufferInfoPanel().getBufferChecksum());
	}
	
	public void testReadProtectionLevel1() throws InterruptedException
	{
		setBufferRange(AddressRangeType.WHOLE);
		setSecurityLevel(1);
		
		assertEquals("Security level set to 1",ApplicationSupport.getStatusMessage().trim());
		
		utils.readKeyboardAction();
		// Two Tabs and an Enter answer, by keyboard focus, the prompt that the read action opens.
		utils.keyAction(KeyEvent.VK_TAB);
		utils.keyAction(KeyEvent.VK_TAB);
		utils.keyAction(KeyEvent.VK_ENTER);
		
		utils.waitForReadingDone();
		// At level 1 reading still succeeds and only programming is refused; at level 2, in
		// testReadProtectionLevel2, the same read ends in a timeout.
		assertTrue(ApplicationSupport.getStatusMessage().trim().startsWith("Reading done"));
	}
	
	public void testWriteProtectionLevel1() throws InterruptedException
	{
		setBufferRange(AddressRangeType.WHOLE);
		setSecurityLevel(1);
		
		assertEquals("Security level set to 1",ApplicationSupport.getStatusMessage().trim());
		
		utils.programKeyboardAction();
		
		assertTrue(ApplicationSupport.getStatusMessage().trim().equalsIgnoreCase("Device protection is set."));
	}
	
	public void testReadProtectionLevel2() throws InterruptedException
	{
		
		setSecurityLevel(2);
		assertEquals("Security level set to 2",ApplicationSupport.getStatusMessage().trim());
		
		utils.readKeyboardAction();
		utils.keyAction(KeyEvent.VK_TAB);
		utils.keyAction(KeyEvent.VK_TAB);
		utils.keyAction(KeyEvent.VK_ENTER);
		
		utils.waitForTimeout();
		
		assertTrue(ApplicationSupport.getStatusMessage().trim().equalsIgnoreCase("timeout error."));
	}
	
	public void testWriteProtectionLevel2() throws InterruptedException
	{
		setSecurityLevel(2);
		
		utils.programKeyboardAction();
		
		assertTrue(ApplicationSupport.getStatusMessage().trim().equalsIgnoreCase("Device protection is set."));
	}
	
	public void testExtraByte()
	{
		// change extra byte value
		JComponent eb = this.getWidget("eb");
		assertTrue(eb != null);
		
		// In each pass the field is clicked, two Delete strokes clear the old digits, two new
		// characters are typed with Shift held, and Enter commits the value.
		utils.mouseMoveAndClick(eb.getLocationOnScreen());
		utils.keyAction(KeyEvent.VK_DELETE);
		utils.keyAction(KeyEvent.VK_DELETE);
		robot.keyPress(KeyEvent.VK_SHIFT);
		utils.keyAction(KeyEvent.VK_5);
		utils.keyAction(KeyEvent.VK_5);
		robot.keyRelease(KeyEvent.VK_SHIFT);
		utils.keyAction(KeyEvent.VK_ENTER);
		
		assertEquals("55",((JTextField)eb).getText());
		
		// change extra byte value
		utils.mouseMoveAndClick(eb.getLocationOnScreen());
		utils.keyAction(KeyEvent.VK_DELETE);
		utils.keyAction(KeyEvent.VK_DELETE);
		robot.keyPress(KeyEvent.VK_SHIFT);
		utils.keyAction(KeyEvent.VK_A);
		utils.keyAction(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_SHIFT);
		utils.keyAction(KeyEvent.VK_ENTER);
		
		assertFalse(((JTextField)eb).getText().equals("55"));
		
		// Level 0 always means an erase. The extra byte still reads AA afterwards, so the erase
		// does not reset it.
		setSecurityLevel(0);
		
		assertEquals("AA",((JTextField)eb).getText());
		
		setSecurityLevel(1);
		assertEquals("Security level set to 1",ApplicationSupport.getStatusMessage().trim());
		
		// try to change again... - this should fail
		utils.mouseMoveAndClick(eb.getLocationOnScreen());
		utils.keyAction(KeyEvent.VK_DELETE);
		utils.keyAction(KeyEvent.VK_DELETE);
		robot.keyPress(KeyEvent.VK_SHIFT);
		utils.keyAction(KeyEvent.VK_5);
		utils.keyAction(KeyEvent.VK_5);
		robot.keyRelease(KeyEvent.VK_SHIFT);
		utils.keyAction(KeyEvent.VK_ENTER);
		
		robot.delay(200);
		
		// At level 1 the edit is refused. updateDevicePanel then rereads the panel, and the value
		// must still be AA.
		assertEquals("Device protection is set.",ApplicationSupport.getStatusMessage().trim());
		
		// refresh the device panel values
		flip.updateDevicePanel();
		
		robot.delay(200);
		assertEquals("AA",((JTextField)eb).getText());
	}
	
	public void testBufferOptions()
	{
		// show 'buffer options" dialog
		utils.ctrlSequence(KeyEvent.VK_O);
		robot.delay(500);
		
		// select 'reset before loading"
		utils.mouseMoveAndClick(flip.getGui().getBufOptDlg().getRbReset().getLocationOnScreen());
		// select whole range
		utils.mouseMoveAndClick(flip.getGui().getBufOptDlg().getWholeRange().getLocationOnScreen());
		
		closeActiveDialog();
		
		flip.getDevice().fillBuffer(0x0,0x55);
		
		// give the buffer fill some time to complete
		robot.delay(3000);
	}
	
	public void testStartApplication()
	{
		// load the buffer from a hex file
		setBufferRange(AddressRangeType.HEXFILE);
		// A relative path with backslashes, resolved from the working directory of the test run.
		String hexFilePath = ".\\non_regression\\d_x2.hex";
		Java2c.parseHexFile(hexFilePath);
		
		// program the target
		utils.clickRun();
		utils.waitForVerifyPass();
		
		JButton startb = (JButton)
			TestUtils.getComponentByText(flip.getGui().getDevicePanel(),"Start Application");
		assertTrue(startb != null);
		
		// Needs the programming run to have finished and verified, which waitForVerifyPass
		// ensures.
		utils.mouseMoveAndClick(startb.getLocationOnScreen());
		
		robot.delay(200);
	}
	
	private void closeActiveDialog()
	{
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
	}
	
	/**
	 * A linear, case-insensitive search by component name that returns the first match, or null if
	 * none matches. A widget with a null name throws NullPointerException inside the try and is
	 * skipped. A failed assertion is an Error, not a RuntimeException, so it is never swallowed
	 * here.
	 */
	private JComponent getWidget(String name)
	{
		JComponent wdgt = null;
		List<JComponent> widgets = flip.getDevicePanelWidgets();

		for (int i = 0; i < widgets.size(); i++)
		{
			try
			{
				wdgt = widgets.get(i);
				
				if (wdgt.getName().equalsIgnoreCase(name))
				{
					return wdgt;
				}
			}
			catch (RuntimeException e)
			{
				// skip widgets without a name
			}
		}
		
		return null;
	}
	
	// select a range for buffer and flash operations
	private void setBufferRange(AddressRangeType type)
	{
		flip.getDevice().setBufferProgRangeType(type);
		
		robot.delay(500);
		// The range type is set on the device model first. Alt+Ctrl B then O opens the buffer
		// options dialog, and OK is pressed directly through doClick rather than by the robot.
		utils.altCtrlSequence(KeyEvent.VK_B,KeyEvent.VK_O);
		robot.delay(200);
		
		(flip.getGui().getBufOptDlg().get_OKButton()).doClick();
	}
	
	// set AT89C51RD2 security level
	private void setSecurityLevel(int level)
	{
		Component b1 = TestUtils.
			getComponentByText(flip.getGui().getDevicePanel(),"Level 1");
		Component b2 = TestUtils.
			getComponentByText(flip.getGui().getDevicePanel(),"Level 2");
		
		// From 0, level 1 clicks "Level 1". From 2 it erases, which ends at 0, not 1. From 1
		// nothing happens. Level 2 clicks "Level 2" from 0 or 1 and does nothing from 2. Any other
		// value only waits.
		switch (level)
		{
			case 0:
				utils.eraseKeyboardActionAndWait();
				break;
				
			case 1:
				if (getSecurityLevel() == 0)
				{
					utils.mouseMoveAndClick(b1.getLocationOnScreen());
				}
				else
				{
					if (getSecurityLevel() == 2)
					{
						// at level 2 the device is erased instead
						utils.eraseKeyboardActionAndWait();
					}
				}
				break;
				
			case 2:
				if (getSecurityLevel() <= 1)
				{
					utils.mouseMoveAndClick(b2.getLocationOnScreen());
				}
				break;
				
			default:
		}
		
		robot.delay(500);
	}
	
	// return security level based on the SSB content
	private int getSecurityLevel()
	{
		// FF maps to 0, FE to 1, and any other text to 2. A null text gives 0xF (15), which is
		// above 0, so setUp and tearDown would erase, while setSecurityLevel(1) and (2) would do
		// nothing for it.
		Component c =
			TestUtils.getComponentByName(flip.getGui().getDevicePanel(),"ssb");
		String sLevel = ((JTextField)c).getText();

		if (sLevel != null)
		{
			if (sLevel.equalsIgnoreCase("FF"))
			{
				return 0;
			}
			else
			{
				if (sLevel.equalsIgnoreCase("FE"))
				{
					return 1;
				}
				else
				{
					return 2;
				}
			}
		}
		else
		{
			return 0xF;
		}
	}
	
	// AT89C51RD2 device panel values at device connection - please note a device
	//	erase operation is first performed
	private void devicePanelInitialValues_AT89C51RD2_test()
	{
		// first, erase the device
		utils.altCtrlSequence(KeyEvent.VK_D,KeyEvent.VK_E);
		
		// A fixed 10 s wait for the erase; nothing polls for completion, so a slower erase would
		// be read mid-way.
		robot.delay(10000);
		
		List<JComponent> widgets = flip.getDevicePanelWidgets();

		for (int i = 0; i < widgets.size(); i++)
		{
			try
			{
				// JFormattedTextField is a subclass of JTextField, so it must be tested first; if
				// the order were swapped, the formatted fields would fall into the JTextField
				// branch and none of their names would match. Widgets with names not listed are
				// ignored, and a null name is skipped through the catch below.
				if (widgets.get(i) instanceof JFormattedTextField)
				{
					if (widgets.get(i).getName().equalsIgnoreCase("manuf_id"))
					{
						assertTrue(((JTextField)widgets.get(i)).
								getText().equalsIgnoreCase("58"));
					}
					else if (widgets.get(i).getName().equalsIgnoreCase("family_code_id"))
					{
						assertTrue(((JTextField)widgets.get(i)).
								getText().equalsIgnoreCase("D7"));
					}
					else if (widgets.get(i).getName().equalsIgnoreCase("device_name_id"))
					{
						assertTrue(((JTextField)widgets.get(i)).
								getText().equalsIgnoreCase("EC"));
					}
					else if (widgets.get(i).getName().equalsIgnoreCase("device_rev_id"))
					{
						assertTrue(((JTextField)widgets.get(i)).
								getText().equalsIgnoreCase("EF"));
					}
					else if (widgets.get(i).getName().equalsIgnoreCase("device_boot_id_1"))
					{
						assertTrue(((JTextField)widgets.get(i)).
								getText().equalsIgnoreCase("00"));
					}
					else if (widgets.get(i).getName().equalsIgnoreCase("device_boot_id_2"))
					{
						assertTrue(((JTextField)widgets.get(i)).
								getText().equalsIgnoreCase("00"));
					}
					else if (widgets.get(i).getName().equalsIgnoreCase("hardware_byte"))
					{
						assertTrue(((JTextField)widgets.get(i)).
								getText().equalsIgnoreCase("FF"));
					}
					else if (widgets.get(i).getName().equalsIgnoreCase("bsb"))
					{
						assertTrue(((JTextField)widgets.get(i)).
								getText().equalsIgnoreCase("FF"));
					}
					else if (widgets.get(i).getName().equalsIgnoreCase("sbv"))
					{
						assertTrue(((JTextField)widgets.get(i)).
								getText().equalsIgnoreCase("FC"));
					}
				}
				else if (widgets.get(i) instanceof JTextField)
				{
					if (widgets.get(i).getName().equalsIgnoreCase("boot_loader_version"))
					{
						assertTrue(((JTextField)widgets.get(i)).
								getText().equalsIgnoreCase("1.0.0"));
					}
					else if (widgets.get(i).getName().equalsIgnoreCase("ssb"))
					{
						assertTrue(((JTextField)widgets.get(i)).
								getText().equalsIgnoreCase("FF"));
					}
				}
				else if (widgets.get(i) instanceof JRadioButton)
				{
					JRadioButton jrb = (JRadioButton) widgets.get(i);
					
					// Radio buttons and checkboxes are matched by their visible text, not their
					// name: after the erase only "Level 0" may be selected, and BLJB and X2 must
					// be clear.
					if (jrb.getText().equalsIgnoreCase("Level 0"))
					{
						assertTrue(jrb.isSelected());
					}
					else if (jrb.getText().equalsIgnoreCase("Level 1"))
					{
						assertFalse(jrb.isSelected());
					}
					else if (jrb.getText().equalsIgnoreCase("Level 2"))
					{
						assertFalse(jrb.isSelected());
					}
				}
				else if (widgets.get(i) instanceof JCheckBox)
				{
					JCheckBox jcb = (JCheckBox) widgets.get(i);
					
					if (jcb.getText().equalsIgnoreCase("BLJB"))
					{
						assertFalse(jcb.isSelected());
					}
					else if (jcb.getText().equalsIgnoreCase("X2"))
					{
						assertFalse(jcb.isSelected());
					}
				}
			}
			catch (RuntimeException e)
			{
				// skip widgets without a name
			}
		}
	}
}
