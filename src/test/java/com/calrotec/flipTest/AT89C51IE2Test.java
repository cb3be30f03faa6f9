package com.calrotec.flipTest;

import com.calrotec.flip.DeviceReader;
import com.calrotec.flip.Eraser;
import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Programmer;
import com.calrotec.flip.ProgrammerFactory;
import com.calrotec.flipGui.CheckBoxWithLed;
import com.calrotec.flipGui.FillBufEditThread;
import com.calrotec.util.ApplicationSupport;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import junit.framework.TestCase;

/**
 * GUI test driven by a java.awt.Robot against one shared Flip instance. Tests run in sequence on a
 * real board, so each one depends on the state that setUp restores: Flash selected and security
 * level 0.
 */
public class AT89C51IE2Test extends TestCase implements FlipConst {
	private static Robot  robot  = null;
	private static Flip   flip   = null;
	private static TestUtils utils;
	/**
	 * JUnit 3 builds a new instance for every test method, so the robot, the Flip and the
	 * utilities are kept in static fields and built only while this counter is still 0.
	 */
	private static byte runCount = 0;

	/**
	 * Runs once per test method. A look-and-feel failure is only printed and the default look
	 * stays in use.
	 */
	public AT89C51IE2Test(String name) {
		super(name);
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
	}

	protected void setUp() throws Exception, InterruptedException {
		super.setUp();
		try {
			if (runCount == 0) {								// construct only at the beginning.
				robot = new Robot();
				// Waits 50 ms between robot events and lets the event queue drain after each one,
				// so the GUI has reacted before the next step.
				robot.setAutoDelay(50);
				robot.setAutoWaitForIdle(true);
				flip = new Flip(false, true);
				utils = new TestUtils(robot, flip);									// some utilities
				runCount = 1; 
				
				// The modal dialog blocks until the operator confirms, so device selection and
				// connection only start once the board is ready.
				JOptionPane.showMessageDialog(null, "Please setup the board.", "AT89C51IE2 / RS232 test",
		                JOptionPane.INFORMATION_MESSAGE);
			
				utils.selectDevice("AT89C51IE2");
				utils.connectTarget("RS232");
			}

			// Some tests leave EEPROM selected, so Flash is reselected first. Then the device is
			// erased if the level shown in the combo box is above 0, so every test starts at level
			// 0.
			utils.selectFlash();

			// reverse security bytes before every test:
			if (getSecurityLevel() > 0)
				setSecurityLevel(0);
		}
		catch (AWTException e) {
			// Setup errors are shown in a dialog and then fail setUp, so neither the test body nor
			// tearDown runs.
			IspException ie = new IspException(flip, "error", e.getMessage(), false);
			ie.popupDialog();
			throw e;
		}
		catch (IspException e) {
			IspException ie = new IspException(flip, "error", e.getMessage(), false);
			ie.popupDialog();
			throw e;
		}
		
	}

	protected void tearDown() throws Exception {	
		super.tearDown();
		robot.delay(100);
	}

	/**
	 * Check Buffer Info. text:
	 */
	public void testInfoPanel() {
		JButton bmem;
		bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
		assertEquals("128 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
		assertEquals("0x0 - 0x0", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
		// The checksum is the byte sum of the range. The single byte 0xFF at 0x0 gives 0xFF.
		assertEquals("0xFF", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());
		
		// Overall address range
		setBufferRange(AddressRangeType.WHOLE);
		assertEquals("128 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
		assertEquals("0x0 - 0x1FFFF", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
		// 128 KB is 0x20000 bytes, and 0x20000 × 0xFF = 0x1FE0000.
		assertEquals("0x1FE0000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());
		
		// ------------------------------------------
		// Next memory (EEPROM)	
		bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
		// This button toggles between Flash and EEPROM. This test ends with EEPROM selected, and
		// setUp switches back.
		utils.mouseMoveAndClick(bmem.getLocationOnScreen());
		robot.delay(200);
		assertEquals("EEPROM Buffer Information", flip.getGui().getBufferInfoPanel().getTitle());
		
		assertEquals("2 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
		assertEquals("0x0 - 0x0", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
		assertEquals("0xFF", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());
		
		// Overall address range
		setBufferRange(AddressRangeType.WHOLE);
		assertEquals("2 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
		assertEquals("0x0 - 0x7FF", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
		// 2 KB is 0x800 bytes, and 0x800 × 0xFF = 0x7F800.
		assertEquals("0x7F800", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());
	}

	/**
	 * Check whether all available checkboxes are enabled and selected, for both memories.
	 */
	public void testExecPanelCheckBoxes() {
		JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
		
		// The list is fetched once and checked again after each memory switch.
		ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();
		for (CheckBoxWithLed cbox : cboxes) {
			assertTrue(cbox.isEnabled());
			assertTrue(cbox.isSelected());
		}

		// try for EEPROM
		utils.mouseMoveAndClick(bmem.getLocationOnScreen());
		robot.delay(500);
		for (CheckBoxWithLed cbox : cboxes) {
			assertTrue(cbox.isEnabled());
			assertTrue(cbox.isSelected());
		}

		// back to Flash
		utils.mouseMoveAndClick(bmem.getLocationOnScreen());
		robot.delay(500);
		for (CheckBoxWithLed cbox : cboxes) {
			assertTrue(cbox.isEnabled());
			assertTrue(cbox.isSelected());
		}
	
	}

	
	public void testExecPanelRunFlash() {
		
		// HEX file address range
		setBufferRange(AddressRangeType.HEXFILE);
		
		utils.clickRun();
		utils.waitForVerifyPass();

		// all leds shall be green: operations shall have completed
		ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();
		for (CheckBoxWithLed cbox : cboxes) {
			assertEquals(cbox.getLedColor(), Color.GREEN);
		}

		// select blank check only:
		for (CheckBoxWithLed cbox : cboxes) 
			cbox.setSelected(false);
		// Index 1 is blank check, 2 is program and 3 is verify. Only the selected checkbox runs.
		cboxes.get(1).setSelected(true);

		utils.clickRun();
		utils.waitForBlankCheck();
		
		assertEquals(cboxes.get(1).getLedColor(), Color.GREEN);

		// select program only, with buffer randomized:
		flip.getDevice().randomizeBuffer();

		for (CheckBoxWithLed cbox : cboxes) 
			cbox.setSelected(false);
		cboxes.get(2).setSelected(true);

		utils.clickRun();		
		// Fixed delays replace the wait helpers here, so each run must finish within 1 s before
		// its status is read.
		robot.delay(1000);

		// force a blank check failure:				
		for (CheckBoxWithLed cbox : cboxes) 
			cbox.setSelected(false);
		cboxes.get(1).setSelected(true);

		utils.clickRun();
		
		robot.delay(1000);
		
		assertEquals("Blank check fail at 0x00000", ApplicationSupport.getStatusMessage().trim());		
		assertEquals(cboxes.get(1).getLedColor(), Color.RED);
		
		// force a verify failure:
		for (CheckBoxWithLed cbox : cboxes) 
			cbox.setSelected(false);
		cboxes.get(3).setSelected(true);
		flip.getDevice().setBufferData(0, flip.getDevice().getBufferData(0) ^ 0xff);	// <- buffer byte changed

		utils.clickRun();
		robot.delay(1000);
		assertEquals("Verify device fail at 0x00000", ApplicationSupport.getStatusMessage().trim());		
		assertEquals(cboxes.get(3).getLedColor(), Color.RED);

	}


	/**
	 * JUnit 3 runs only methods whose names start with "test", so this prefix keeps the method
	 * from running.
	 */
	public void XX__testExecPanelRunEeprom() {
			
		// Make sure we are in EEPROM memory selection:
		if (!flip.getGui().getBufferInfoPanel().getTitle().equals("EEPROM Buffer Information")) {
			JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
			utils.mouseMoveAndClick(bmem.getLocationOnScreen());
			assertEquals("EEPROM Buffer Information", flip.getGui().getBufferInfoPanel().getTitle());
		}		
		robot.delay(200);
		
		// Overall address range
		setBufferRange(AddressRangeType.WHOLE);
		flip.getDevice().randomizeBuffer();			// <- buffer changed with random bytes!
		
		robot.delay(200);
		utils.clickRun();
		utils.waitForVerifyPass();

		
		// all leds shall be green: operations shall have completed		
		ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();
		assertEquals(cboxes.get(0).getLedColor(), Color.GREEN);
		assertEquals(cboxes.get(1).getLedColor(), Color.GREEN);
		assertEquals(cboxes.get(2).getLedColor(), Color.GREEN);
		assertEquals(cboxes.get(3).getLedColor(), Color.GREEN);
	}
	
	// Device panel tests:

	// Read only ids:

	public void testManufId() {
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "manuf_id");
		assertEquals("58", ((JTextField)c).getText());
	}
	
	public void testFamilyCode() {
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "family_code_id");
		assertEquals("57", ((JTextField)c).getText());
	}
	
	public void testDeviceName() {
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_name_id");
		assertEquals("FF", ((JTextField)c).getText());		
	}

	public void testDeviceRevision() {
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_rev_id");
		assertEquals("FA", ((JTextField)c).getText());
	}

	public void testDeviceBootId1() {
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_boot_id_1");
		assertEquals("01", ((JTextField)c).getText());
	}

	public void testDeviceBootId2() {
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_boot_id_2");
		assertEquals("02", ((JTextField)c).getText());
	}
	
	/**
	 * Test field values as well as changing the boot reset vector.
	 */
	public void testFcb() {
 		Component fcb = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "fcb");
		Component fcb7 = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "fcb_7");
		Component brv = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "brv");
		
		// Start with fcb(7) unchecked:
		if (((JCheckBox)fcb7).isSelected())		
			utils.mouseMoveAndClick(fcb7.getLocationOnScreen());		// toggle fcb(7)
		
		// Test various values for brv:
		for (int brvValue = 0; brvValue <= 7; brvValue++) {
			((JComboBox)brv).setSelectedIndex(brvValue);
			// Integer.toHexString gives lowercase, and the field shows uppercase. For example,
			// index 5 gives 0xF8 | 5 = 0xFD, shown as "FD".
			assertEquals(Integer.toHexString(0xf8 | brvValue).toUpperCase(), 
					((JTextField)fcb).getText());
		}
		
		// Test whether value in fcb changes with fcb(7):
		utils.mouseMoveAndClick(fcb7.getLocationOnScreen());				// toggle fcb(7): 0xff -> 0x7f
		// The loop must end at index 7 (0xFF) for this toggle to give 7F. A checked fcb(7) clears
		// bit 7.
		assertEquals("7F", ((JTextField)fcb).getText());				// test value
		
		// Reset all:
		if (((JCheckBox)fcb7).isSelected())
			utils.mouseMoveAndClick(fcb7.getLocationOnScreen());			// toggle back for the next tests
		((JComboBox)brv).setSelectedIndex(0);								// restore default value.
	}
	
	public void testBootloaderVersion() {
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "boot_loader_version");
		assertEquals("1.0.0", ((JTextField)c).getText());
	}
	
	public void testSecurity() {
		JComboBox jcbf = (JComboBox)TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "flash_security");
		// Index 0 is expected because setUp erased the device.
		assertEquals(0, jcbf.getSelectedIndex());

		JComboBox jcbe = (JComboBox)TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "eeprom_security");
		assertEquals(0, jcbe.getSelectedIndex());
	}
	

	// Run panel:

	public void testBlankCheck() throws InterruptedException {		
		
		// A one-byte range at 0x0 filled with 0x55 makes that byte non-blank, so the blank check
		// fails at 0x00000.
		flip.getDevice().setBufferProgRangeType(AddressRangeType.USER_DEFINED);
		flip.getDevice().setBufferAddrMin(0);
		flip.getDevice().setBufferAddrMax(0);
		
		flip.getDevice().fillBuffer(0, 0x55);
		
		utils.programKeyboardAction();
		utils.waitForProgrammingDone();
		
		utils.blankCheckKeyboardAction();
		utils.waitForBlankCheck();

		assertEquals("Blank check fail at 0x00000", ApplicationSupport.getStatusMessage().trim());
		
		// erase the device & re-blankcheck:
		setSecurityLevel(0);

		utils.blankCheckKeyboardAction();
		utils.waitForBlankCheck();
		
		assertEquals("Blank check PASS", ApplicationSupport.getStatusMessage().trim());
		
	}
	
	
	public void testProgramVerifyFlash() throws InterruptedException {
		
		setBufferRange(AddressRangeType.WHOLE);

		flip.getDevice().randomizeBuffer();

		utils.programKeyboardAction();

		utils.waitForProgrammingDone();
		
		// test verify:
		utils.verifyKeyboardAction();
		utils.waitForVerifyPass();

		// force a verify failure:		
		flip.getDevice().setBufferData(0x1FFFF, flip.getDevice().getBufferData(0x1FFFF) ^ 0xff);			// <- buffer byte changed
		
		// test verify:
		utils.verifyKeyboardAction();
		utils.waitForVerifyFail();
		
		assertEquals("Verify device fail at 0x1FFFF", ApplicationSupport.getStatusMessage().trim());

	}

	public void XX__testProgramVerifyEeprom() throws InterruptedException {
		
		// Make sure we are in EEPROM memory selection:
		if (!flip.getGui().getBufferInfoPanel().getTitle().equals("EEPROM Buffer Information")) {
			JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
			utils.mouseMoveAndClick(bmem.getLocationOnScreen());
			assertEquals(flip.getGui().getBufferInfoPanel().getTitle(), "EEPROM Buffer Information");
		}
		
		setBufferRange(AddressRangeType.WHOLE);

		flip.getDevice().randomizeBuffer();

		utils.programKeyboardAction();
		utils.waitForProgrammingDone();
		
		// join waits for the reader to finish before the status message is read.
		DeviceReader readerThread = new DeviceReader(flip, READ_AND_VERIFY);				// read back EEPROM into buffer & verify.
		readerThread.join();		
		assertEquals("Verify PASS", ApplicationSupport.getStatusMessage().trim());
		
		// force a verify failure:		
		flip.getDevice().setBufferData(0x3FF, flip.getDevice().getBufferData(0x3FF) ^ 0xff);			// <- buffer byte changed
		readerThread = new DeviceReader(flip, READ_AND_VERIFY);			// read back EEPROM into buffer & force verify fail
		readerThread.join();
		
		assertEquals("Verify device fail at 0x003FF", ApplicationSupport.getStatusMessage().trim());

	}

	
	public void testRead() throws InterruptedException {
		
		setBufferRange(AddressRangeType.WHOLE);
		
		flip.getDevice().fillBuffer(0, 0xaa);									// fill-in 0xAAAA...
		assertEquals("0x1540000", flip.getGui().getBufferInfoPanel().getBufferChecksum());	
		
		utils.programKeyboardAction();
		utils.waitForProgrammingDone();
		
		flip.getDevice().resetBuffer();
		assertEquals("0x1FE0000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		
		// Test read; fill-in the buffer selection dialog first:
		utils.readKeyboardAction();		
		
		// Per the comment, two tabs move focus from the Read dialog to the OK button of the buffer
		// dialog, and Enter confirms it.
		utils.keyAction(KeyEvent.VK_TAB);								// cancel from Read dialog to OK button to Buffer dialog to OK (default) button.	
		utils.keyAction(KeyEvent.VK_TAB);
		utils.keyAction(KeyEvent.VK_ENTER);
		
		// now read-back data into the buffer:
		utils.waitForReadingDone();

		// verify that we regained 0xAA data:
		JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
		
		// Two clicks switch to EEPROM and back, so Flash is selected again when the checksum is
		// read.
		utils.mouseMoveAndClick(bmem.getLocationOnScreen());
		robot.delay(200);
		utils.mouseMoveAndClick(bmem.getLocationOnScreen());
		robot.delay(200);
		
		// 0x20000 × 0xAA = 0x1540000, the same as before programming, so the read-back data
		// matches.
		assertEquals("0x1540000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
	}
	
	// test read protection level 1
	public void testReadProtectionLevel1() throws InterruptedException {
		setBufferRange(AddressRangeType.WHOLE);
		
		// Set protection level:
		setSecurityLevel(1);				
		assertEquals("Flash security level set to 1", ApplicationSupport.getStatusMessage().trim());
		
		// try read:
		DeviceReader readerThread = new DeviceReader(flip, READ_ONLY);
		readerThread.join();
	
		// Level 1 still allows reading. Only the start of the message is checked.
		assertTrue(ApplicationSupport.getStatusMessage().trim().startsWith("Reading done"));
	}
	
	// test write protection level 1
	public void testWriteProtectionLevel1() throws InterruptedException {
		setBufferRange(AddressRangeType.WHOLE);
		
		// Set protection level:
		setSecurityLevel(1);
		assertEquals("Flash security level set to 1", ApplicationSupport.getStatusMessage().trim());

		// try write:
		Programmer programmer = ProgrammerFactory.createProgrammer(flip);
		
		programmer.start();
		programmer.join();
		
		// Programming must fail at level 1.
		assertFalse(programmer.isStatusPass());
	}
	
	// test read protection level 2
	public void testReadProtectionLevel2() throws InterruptedException {
		setBufferRange(AddressRangeType.WHOLE);
		
		// Set protection level:
		setSecurityLevel(2);
		assertEquals("Flash security level set to 2", ApplicationSupport.getStatusMessage().trim());

		// try read:
		DeviceReader readerThread = new DeviceReader(flip, READ_ONLY);
		readerThread.join();

		// At level 2 the read gets no answer and ends in a timeout.
		assertEquals("Timeout error.", ApplicationSupport.getStatusMessage().trim());		
	}

	// test write protection level 2
	public void testWriteProtectionLevel2() throws InterruptedException {
		setBufferRange(AddressRangeType.WHOLE);
		
		// Set protection level:
		setSecurityLevel(2);
		assertEquals("Flash security level set to 2", ApplicationSupport.getStatusMessage().trim());

		// try write:
		Programmer prog = ProgrammerFactory.createProgrammer(flip);
		
		prog.start();
		prog.join();

		assertFalse(prog.isStatusPass());
	}
	
	/**
	 * Switch memory pane and check whether protection values revert to zero after a reset.
	 */
	public void testEepromNoResetProtection() {
		JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();	// memory selection button
		Component fprot = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "flash_security");
		Component eprot = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "eeprom_security");
	
		// First, set both security flags and check values:
		((JComboBox)fprot).setSelectedIndex(1);						// set security level 1 for both
		((JComboBox)eprot).setSelectedIndex(1);
		
		utils.mouseMoveAndClick(bmem.getLocationOnScreen());

		// Do dummy reset (an easy way):
		setSecurityLevel(0);

		// With EEPROM selected, the erase leaves both selections at level 1.
		assertEquals(1, ((JComboBox)fprot).getSelectedIndex());
		assertEquals(1, ((JComboBox)eprot).getSelectedIndex());
		
		utils.mouseMoveAndClick(bmem.getLocationOnScreen());		// set back Flash memory
		
		setSecurityLevel(0);										// Do dummy reset (an easy way):
		// With Flash selected, the erase returns both selections to 0.
		assertEquals(0, ((JComboBox)fprot).getSelectedIndex());	// values are back to 0
		assertEquals(0, ((JComboBox)eprot).getSelectedIndex());
		
	}
	
	public void testBufferOptions() {
		// open the buffer options dialog, select reset and the whole range:
		utils.ctrlSequence(KeyEvent.VK_O);
		utils.mouseMoveAndClick(flip.getGui().getBufOptDlg().getRbReset().getLocationOnScreen());
		utils.mouseMoveAndClick(flip.getGui().getBufOptDlg().getWholeRange().getLocationOnScreen());
		
		closeActiveDialog();
		
		flip.getDevice().fillBuffer(0, 0x55);
	}
	
	public void testStartApplication() {
		// load hex into buffer:
		utils.ctrlSequence(KeyEvent.VK_O);
		utils.mouseMoveAndClick(flip.getGui().getBufOptDlg().getHexFileRange().getLocationOnScreen());
                                      
		closeActiveDialog();										// close buffer dialog panel           

		// The path is relative to the working directory and uses Windows separators.
		String path = ".\\non_regression\\IE2.hex";
		File f = new File(path);
		                    
		flip.getDevice().parseHexFile(f);							// parse HEX file.
				
		// Fills the buffer edit dialog on its own thread. It is not joined before the checks
		// below.
		new FillBufEditThread(flip.getGui().getBufEditDlg()).start();
                                  
		// update HEX file info
		ApplicationSupport.showStatus("HEX file parsed.");
		flip.getGui().getBufferInfoPanel().setHexFilePath(f);
		String size = Long.toString(f.length())+" bytes";
		flip.getGui().getBufferInfoPanel().setHexFileSize(size);
		
		
		// The expected range and checksum hold only for the contents of this HEX file.
		assertEquals("0x0 - 0x1800C", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
		assertEquals("0x17E1413", flip.getGui().getBufferInfoPanel().getBufferChecksum());

		// load hex into device
		utils.clickRun();
		utils.waitForVerifyPass();
		
		// click start application
		JButton startb = (JButton)TestUtils.getComponentByText(flip.getGui().getDevicePanel(), "Start Application");
		// The button is found by its visible text, so renaming the label breaks this lookup.
		assertTrue(startb != null);
		
		utils.mouseMoveAndClick(startb.getLocationOnScreen());
	}
	
	private void closeActiveDialog() 
	{
		// Escape closes the dialog that has focus.
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
	}
	
	/**
	 * Gets the JComponent associated with the specified name in the device panel widgets.
	 * Widgets whose name lookup throws are skipped.
	 * @param name the widget name, compared case-insensitively
	 * @return the matching JComponent, otherwise the last widget looked at (or null if there is none).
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
				// A widget without a name throws a NullPointerException here. That is swallowed
				// like any RuntimeException, and the loop moves on.
				if ((wdgt.getName()).equalsIgnoreCase(name))
				{
					return wdgt;
				}
			}
			catch (RuntimeException e)
			{
			}
		}
		return wdgt;
	}
	
	private void setBufferRange(final AddressRangeType type) {
		
		// The range type is set on the device first. The dialog's OK button then applies it
		// through the GUI.
		flip.getDevice().setBufferProgRangeType(type);
		
		utils.altCtrlSequence(KeyEvent.VK_B, KeyEvent.VK_O);
		// Gives the buffer options dialog time to open before OK is clicked.
		robot.delay(200);

		flip.getGui().getBufOptDlg().get_OKButton().doClick();
	}
	
	private int getSecurityLevel() {
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "flash_security");
		// Reads the GUI combo box, not the device. Index 0, 1 or 2 is the security level.
		int idx = ((JComboBox)c).getSelectedIndex();
		return idx;
	}
	
	/**
	 * Callers check a status such as "Flash security level set to 1" right after this, so
	 * selecting a combo index is what writes the level. Levels outside 0 to 2 do nothing.
	 */
	private void setSecurityLevel(final int level) {
		
		try {
			switch (level) {
			case 0:
				new Eraser(flip, T_5SEC).join();
				break;
			case 1:
				if (getSecurityLevel() == 0) {
					Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "flash_security");
					((JComboBox)c).setSelectedIndex(1);									
				}
				else if (getSecurityLevel() == 2) {
					// From level 2 the only way down is an erase, after which the call repeats to
					// select level 1.
					new Eraser(flip, T_5SEC).join();
					setSecurityLevel(1);
				}
				break;
			case 2:
				// A request for level 2 while already at level 2 changes nothing.
				if (getSecurityLevel() == 0 || getSecurityLevel() == 1) {
					Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "flash_security");
					((JComboBox)c).setSelectedIndex(2);
				}
				break;				
			}
			robot.delay(100);
		}
		catch (InterruptedException e) {
			// An interrupted erase is only printed, and the caller continues.
			e.printStackTrace();
		}
	}
	
	private static void connectTarget(String medium) {
			
		// The medium is compared case-insensitively. Any other medium sends only the Enter key.
		if (medium.equalsIgnoreCase("RS232")) {				// RS232 connection
			utils.altCtrlSequence(KeyEvent.VK_S, KeyEvent.VK_R);
		}
		else if (medium.equalsIgnoreCase("USB")) {
			utils.altCtrlSequence(KeyEvent.VK_S, KeyEvent.VK_U);
		}
		utils.keyAction(KeyEvent.VK_ENTER);
	}
	
}
