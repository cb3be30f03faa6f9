/*
 * Drives the Flip programming GUI against a real AT90CAN128 board over CAN, using java.awt.Robot
 * and TestUtils to click, type and wait, then checks labels, text fields, LED colours and the
 * status message. The robot, the Flip application and the TestUtils helper are static, so they are
 * shared by every test. They are built only by the first setUp, which also asks the operator to
 * prepare the board, selects the device and connects. Every setUp then returns the GUI to flash
 * memory and brings the security level back to 0, so a test that raises protection does not block
 * the next one. The device panel's "ssb" text field is the single source of the security level,
 * read by getSecurityLevel and changed by setSecurityLevel.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.Eraser;
import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flipGui.CheckBoxWithLed;
import com.calrotec.util.ApplicationSupport;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import junit.framework.TestCase;

/**
 * Checks the execution, program, verify, read, blank check and erase
 * features for the AT90CAN128 over CAN.
 */
public class AT90CAN128Test extends TestCase implements FlipConst {
	
	/**
	 * Static because JUnit 3 builds a new test instance for each test method; instance fields
	 * would rebuild the robot and relaunch Flip for every test.
	 */
	private static Robot robot = null;
	private static Flip flip = null;
	private static TestUtils utils;
	/**
	 * First-run guard for setUp: it starts at 0, is raised to 1 once the shared objects exist, and
	 * is never reset.
	 */
	private static byte runCount = 0;
	
	/**
	 * 
	 * @param name - java.lang.String
	 */
	public AT90CAN128Test(String name) {
		// Look-and-feel failures are only printed, so the tests still run with the default look
		// and feel.
		super(name);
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
		try{

			// Runs once per JVM. The robot pauses 50 ms after each event and waits for the GUI to
			// go idle. The message dialog is modal and halts setup until the operator confirms the
			// board is ready. A connectTarget result of 0 only shows an error dialog; setup
			// carries on.
			if (runCount == 0) {
				robot = new Robot();
				robot.setAutoDelay(50);
				robot.setAutoWaitForIdle(true);	
				flip = new Flip(false, true);
				utils = new TestUtils(robot, flip);
				runCount++;
				JOptionPane.showMessageDialog(null, "Please setup the board.", "AT90CAN128 / CAN test", JOptionPane.INFORMATION_MESSAGE);
				
				utils.selectDevice("AT90CAN128");
				if (utils.connectTarget("CAN") == 0)
					JOptionPane.showMessageDialog(null, "Connection Error", "AT90CAN128 / CAN test", JOptionPane.ERROR_MESSAGE);
			}
			// Per-test reset: a level read as 1, 2 or the unknown value 15 is above 0, so
			// setSecurityLevel(0) runs an erase.
			utils.selectFlash();
			if (getSecurityLevel()>0){
				setSecurityLevel(0);
			}
		} catch (AWTException e) {
			// Both failures are shown to the operator in a popup and then rethrown, so JUnit still
			// reports setUp as failed.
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
		// The 500 ms pause gives the device and the GUI time to settle before the next setUp
		// clicks again.
		robot.delay(500);
	}

	public void testInfoPanel(){
		// Fresh flash buffer: nothing selected yet, so the range is 0x0 - 0x0 and the checksum is
		// one 0xFF byte.
		assertEquals("120 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
		assertEquals("0x0 - 0x0", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
		assertEquals("0xFF", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());
		
		setBufferRange(AddressRangeType.WHOLE);	   		

		assertEquals("120 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
		// Whole range 0x0 - 0x1DFFF is 0x1E000 = 122880 bytes, shown as 120 KB. The checksum
		// 0x1DE2000 equals 0x1E000 × 0xFF, a sum over an all-0xFF buffer.
		assertEquals("0x0 - 0x1DFFF", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
		assertEquals("0x1DE2000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());
		
		JButton bmem = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
		// Clicking the memory button switches the panel to EEPROM, as the title assertion
		// confirms.
		utils.mouseMoveAndClick(bmem.getLocationOnScreen());
		assertEquals("EEPROM Buffer Information", flip.getGui().getBufferInfoPanel().getTitle());		
		assertEquals("4 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
		assertEquals("0x0 - 0x0", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
		assertEquals("0xFF", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());
		
		setBufferRange(AddressRangeType.WHOLE);	   		

		assertEquals("4 KB", flip.getGui().getBufferInfoPanel().getBufferSizeLabel().getText());
		// 4 KB of EEPROM is 0x1000 bytes, so the range ends at 0xFFF and the checksum is 0x1000 ×
		// 0xFF = 0xFF000.
		assertEquals("0x0 - 0xFFF", flip.getGui().getBufferInfoPanel().getBufferRangeLabel().getText());
		assertEquals("0xFF000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		assertEquals("Reset Before Loading", flip.getGui().getBufferInfoPanel().getBufferResetText());
	}

	public void testExecPanelCheckBoxes (){
		// Every execution check box must be enabled and ticked in flash, in EEPROM, and again
		// after returning to flash.
		ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();
		for (CheckBoxWithLed cbox : cboxes) {
	    	assertTrue(cbox.isEnabled());
	    	assertTrue(cbox.isSelected());
		}

		JButton b = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
		utils.mouseMoveAndClick(b.getLocationOnScreen());
		for (CheckBoxWithLed cbox : cboxes) {
	    	assertTrue(cbox.isEnabled());
	    	assertTrue(cbox.isSelected());
		}
		// go back to FLASH
		while(!b.getText().equalsIgnoreCase("Select EEPROM")){
			utils.mouseMoveAndClick(b.getLocationOnScreen());
		}		
		for (CheckBoxWithLed cbox : cboxes) {
	    	assertTrue(cbox.isEnabled());
	    	assertTrue(cbox.isSelected());
		}		
	}

	public void testExecPanelRunFlash (){
		// First pass runs every ticked step on the hex-file range. Once verify passes, every LED
		// must be green.
		setBufferRange(AddressRangeType.HEXFILE);
		utils.clickRun();
		utils.waitForVerifyPass();
		
		ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();
		for (CheckBoxWithLed cbox : cboxes) {
	    	assertEquals(cbox.getLedColor(), Color.GREEN);
		}
		
		// From here on only one box is ticked per run. Index 1 is the blank check, 2 is program
		// and 3 is verify, as the inline comments and status checks show.
		for (CheckBoxWithLed cbox : cboxes) {
			cbox.setSelected(false);
	    }
		cboxes.get(1).setSelected(true);
		utils.clickRun();
		
		// Wait for blank check then check again status message
		utils.waitForBlankCheck();
		assertEquals("Blank check PASS", ApplicationSupport.getStatusMessage().trim());
		assertEquals(cboxes.get(1).getLedColor(), Color.GREEN);
		
		// Random data is programmed without a prior erase step, so the blank check that follows
		// must fail at the first address.
		flip.getDevice().randomizeBuffer();
		for (CheckBoxWithLed cbox : cboxes) {
			cbox.setSelected(false);
	    }
		//select program only
		cboxes.get(2).setSelected(true);
		utils.clickRun();
		
		// Fixed 2 s delays stand in for a wait helper after program-only and blank-check-only
		// runs.
		robot.delay(2000);
		
		for (CheckBoxWithLed cbox : cboxes) {
			cbox.setSelected(false);
	    }
		cboxes.get(1).setSelected(true);
		utils.clickRun();
		
		robot.delay(2000);
		
		assertEquals("Blank check fail at 0x00000", ApplicationSupport.getStatusMessage().trim());
		assertEquals(cboxes.get(1).getLedColor(), Color.RED);
		
		for (CheckBoxWithLed cbox : cboxes) {
			cbox.setSelected(false);
	    }
		// select only verify
		cboxes.get(3).setSelected(true);
		// XOR with 0xFF changes every bit of byte 0. The buffer then differs from the programmed
		// device at address 0, for example 0x3C becomes 0xC3.
		flip.getDevice().setBufferData(0, flip.getDevice().getBufferData(0) ^ 0xFF);
		utils.clickRun();
		
		// Wait for verify then check again status message
		utils.waitForVerifyFail();
		assertEquals("Verify device fail at 0x00000", ApplicationSupport.getStatusMessage().trim());
		assertEquals(cboxes.get(3).getLedColor(), Color.RED);	
	}

	public void testExecPanelRunEeprom (){
		// Same sequence as testExecPanelRunFlash, but on EEPROM after one toggle of the memory
		// button.
		JButton b = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
		utils.mouseMoveAndClick(b.getLocationOnScreen());
		
		setBufferRange(AddressRangeType.HEXFILE);
		utils.clickRun();
		utils.waitForVerifyPass();
		
		ArrayList<CheckBoxWithLed> cboxes = flip.getGui().getExecPanel().getCheckBoxes();
		for (CheckBoxWithLed cbox : cboxes) {
	    	assertEquals(cbox.getLedColor(), Color.GREEN);
		}
		
		for (CheckBoxWithLed cbox : cboxes) {
			cbox.setSelected(false);
	    }
		cboxes.get(1).setSelected(true);
		utils.clickRun();
		
		// Wait for blank check then check again status message
		utils.waitForBlankCheck();
		assertEquals("Blank check PASS", ApplicationSupport.getStatusMessage().trim());
		assertEquals(cboxes.get(1).getLedColor(), Color.GREEN);
		
		flip.getDevice().randomizeBuffer();
		for (CheckBoxWithLed cbox : cboxes) {
			cbox.setSelected(false);
	    }
		//select program only
		cboxes.get(2).setSelected(true);
		utils.clickRun();
		
		robot.delay(2000);
		
		for (CheckBoxWithLed cbox : cboxes) {
			cbox.setSelected(false);
	    }
		cboxes.get(1).setSelected(true);
		utils.clickRun();
		
		robot.delay(2000);
		
		assertEquals("Blank check fail at 0x00000", ApplicationSupport.getStatusMessage().trim());
		assertEquals(cboxes.get(1).getLedColor(), Color.RED);
		
		for (CheckBoxWithLed cbox : cboxes) {
			cbox.setSelected(false);
	    }
		// select only verify
		cboxes.get(3).setSelected(true);
		// Flipping EEPROM byte 0 forces verify to report the failure at 0x00000.
		flip.getDevice().setBufferData(0, flip.getDevice().getBufferData(0) ^ 0xFF);
		utils.clickRun();
		
		// Wait for verify then check again status message
		utils.waitForVerifyFail();
		assertEquals("Verify device fail at 0x00000", ApplicationSupport.getStatusMessage().trim());
		assertEquals(cboxes.get(3).getLedColor(), Color.RED);
    
	}

	public void testManufId (){
		// The device-panel tests look up fields by component name and compare their text with the
		// hex values this board reports after connection.
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "manuf_id");
	   assertEquals("1E", ((JTextField)c).getText());
 	}

	public void testFamilyCode (){
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "family_code_id");
	   assertEquals("81", ((JTextField)c).getText());
	}

	public void testDeviceName (){
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_name_id");
	   assertEquals("97", ((JTextField)c).getText());
	}

	public void testDeviceRevision (){
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "device_rev_id");
	   assertEquals("00", ((JTextField)c).getText());
	}

	public void testBootloaderVersion(){
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "boot_loader_version");
	   assertEquals("1.0.4", ((JTextField)c).getText());	
	}

	public void testCanBtRegs(){
		// The three CAN bit-timing fields are checked in order cbtr1, cbtr2, cbtr3.
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "cbtr1");
	   assertEquals("02", ((JTextField)c).getText());
	   
	   c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "cbtr2");
	   assertEquals("04", ((JTextField)c).getText());
	   
	   c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "cbtr3");
	   assertEquals("13", ((JTextField)c).getText());	
	}

	public void testBsb(){
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "BSB");
	   assertEquals("FF", ((JTextField)c).getText());
	}
	
	public void testEb(){
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "EB");
	   assertEquals("FF", ((JTextField)c).getText());
	}
	
	public void testSsb(){
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "ssb");
	   assertEquals("FF", ((JTextField)c).getText());
	}
	
   public void  testStartAddress(){
		// The start address is split into a high and a low byte field, both expected as 00.
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "SA_H");
	   assertEquals("00", ((JTextField)c).getText());
	   
	   c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "SA_L");
	   assertEquals("00", ((JTextField)c).getText());
   }
	
	public void testCanParamsDialog(){
		// Clicking the "can" component opens the CAN parameters dialog. Its fields are then read
		// from whichever dialog getActiveDialog returns.
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "can");
		utils.mouseMoveAndClick(c.getLocationOnScreen());		
		JTextField t = (JTextField)TestUtils.getComponentByName(flip.getGui().getActiveDialog(), "nnb");
	   assertEquals("FF", t.getText());
	   t = (JTextField)TestUtils.getComponentByName(flip.getGui().getActiveDialog(), "cris");
	   assertEquals("00", t.getText());
	   t = (JTextField)TestUtils.getComponentByName(flip.getGui().getActiveDialog(), "btc1");
	   assertEquals("FF", t.getText());
	   t = (JTextField)TestUtils.getComponentByName(flip.getGui().getActiveDialog(), "btc2");
	   assertEquals("FF", t.getText());
	   t = (JTextField)TestUtils.getComponentByName(flip.getGui().getActiveDialog(), "btc3");
	   assertEquals("FF", t.getText());
	   
	   // Keyboard editing assumes focus starts in nnb and Tab moves through nnb, cris, btc1, btc2,
	   // btc3. Two backspaces clear the two hex digits, two keys type the new value, and Enter
	   // confirms the dialog.
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_E);
	   utils.keyAction(KeyEvent.VK_E);
	   utils.keyAction(KeyEvent.VK_TAB);
	   
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAlphaNumAction('1'); 
	   utils.keyAlphaNumAction('1');
	   utils.keyAction(KeyEvent.VK_TAB);
	   
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAlphaNumAction('2'); 
	   utils.keyAlphaNumAction('2');
	   utils.keyAction(KeyEvent.VK_TAB);
	   
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAlphaNumAction('3'); 
	   utils.keyAlphaNumAction('3');
	   utils.keyAction(KeyEvent.VK_TAB);
	   
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAlphaNumAction('4');		   
	   utils.keyAlphaNumAction('4');
	   utils.keyAction(KeyEvent.VK_TAB);
	   utils.keyAction(KeyEvent.VK_ENTER);
	   
	   // The dialog is reopened to prove the values EE, 11, 22, 33, 44 were stored.
	   c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "can");
		utils.mouseMoveAndClick(c.getLocationOnScreen());		
		t = (JTextField)TestUtils.getComponentByName(flip.getGui().getActiveDialog(), "nnb");
	   assertEquals("EE", t.getText());
	   t = (JTextField)TestUtils.getComponentByName(flip.getGui().getActiveDialog(), "cris");
	   assertEquals("11", t.getText());
	   t = (JTextField)TestUtils.getComponentByName(flip.getGui().getActiveDialog(), "btc1");
	   assertEquals("22", t.getText());
	   t = (JTextField)TestUtils.getComponentByName(flip.getGui().getActiveDialog(), "btc2");
	   assertEquals("33", t.getText());
	   t = (JTextField)TestUtils.getComponentByName(flip.getGui().getActiveDialog(), "btc3");
	   assertEquals("44", t.getText());
	   
	   // Restores FF, 00, FF, FF, FF with the same keystroke pattern, so later tests and later
	   // runs see the original values.
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_F);
	   utils.keyAction(KeyEvent.VK_F);
	   utils.keyAction(KeyEvent.VK_TAB);
	   
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAlphaNumAction('0');
	   utils.keyAlphaNumAction('0');
	   utils.keyAction(KeyEvent.VK_TAB);
	   
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_F);
	   utils.keyAction(KeyEvent.VK_F);
	   utils.keyAction(KeyEvent.VK_TAB);
	   
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_F);
	   utils.keyAction(KeyEvent.VK_F);
	   utils.keyAction(KeyEvent.VK_TAB);
	   
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_BACK_SPACE);
	   utils.keyAction(KeyEvent.VK_F);	   
	   utils.keyAction(KeyEvent.VK_F);
	   utils.keyAction(KeyEvent.VK_TAB);
	   utils.keyAction(KeyEvent.VK_ENTER);  
	}


	public void testReadProtectionLevel1() throws InterruptedException{
		
		// Level 1 changes ssb from FF to FE. Reading is still allowed, so the read completes with
		// "Reading done".
		setBufferRange(AddressRangeType.WHOLE);
		setSecurityLevel(1);
		//wait for change security level
		robot.delay(1000);
		assertEquals("Security level set to 1", ApplicationSupport.getStatusMessage().trim());
		
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "ssb");		
		assertEquals("FE", ((JTextField)c).getText());
	
		// The two Tabs and Enter move focus to the read dialog's confirm control and press it.
		utils.readKeyboardAction();
		
		utils.keyAction(KeyEvent.VK_TAB);
		utils.keyAction(KeyEvent.VK_TAB);
		utils.keyAction(KeyEvent.VK_ENTER);
		
		utils.waitForReadingDone();
		assertTrue(ApplicationSupport.getStatusMessage().trim().startsWith("Reading done"));
	}
	
	public void testWriteProtectionLevel1() throws InterruptedException{
		
		setBufferRange(AddressRangeType.WHOLE);
		// At level 1, programming is refused and the status reports device protection.
		setSecurityLevel(1);

		assertEquals("Security level set to 1", ApplicationSupport.getStatusMessage().trim());
		
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "ssb");		
		assertEquals("FE", ((JTextField)c).getText());
	   	
		utils.programKeyboardAction();
		
		robot.delay(2000);
		assertEquals("Device protection is set.", ApplicationSupport.getStatusMessage().trim());
	}

	public void testReadProtectionLevel2() throws InterruptedException{
		
		setBufferRange(AddressRangeType.WHOLE);
		// Level 2 sets ssb to FC. Unlike level 1, even the read is refused with the protection
		// message.
		setSecurityLevel(2);
		
		assertEquals("Security level set to 2", ApplicationSupport.getStatusMessage().trim());
		
		
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "ssb");		
		assertEquals("FC", ((JTextField)c).getText());
		utils.readKeyboardAction();
		
		utils.keyAction(KeyEvent.VK_TAB);
		utils.keyAction(KeyEvent.VK_TAB);
		utils.keyAction(KeyEvent.VK_ENTER);
		robot.delay(2000);
		assertEquals("Device protection is set.", ApplicationSupport.getStatusMessage().trim());
	}
	
	public void testWriteProtectionLevel2() throws InterruptedException{
		
		setBufferRange(AddressRangeType.WHOLE);
		// Programming at level 2 is refused as well; setUp erases the device afterwards to return
		// to level 0.
		setSecurityLevel(2);
		
		assertEquals("Security level set to 2", ApplicationSupport.getStatusMessage().trim());
		
		
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "ssb");
		assertEquals("FC", ((JTextField)c).getText());
				
		utils.programKeyboardAction();
		
		robot.delay(2000);
		assertEquals("Device protection is set.", ApplicationSupport.getStatusMessage().trim());
	}
	
	public void testBlankCheckFlash() throws InterruptedException{		 
		// A user-defined range of one address, 0..0, keeps programming short. Filling it with 0x55
		// makes the device non-blank at 0x00000 until the erase.
		flip.getDevice().setBufferProgRangeType(AddressRangeType.USER_DEFINED);
		flip.getDevice().setBufferAddrMin(0);
		flip.getDevice().setBufferAddrMax(0);
		flip.getDevice().fillBuffer(0,0x55);
				
		utils.programKeyboardAction();
		utils.waitForProgrammingDone();
		utils.blankCheckKeyboardAction();
		utils.waitForBlankCheck();
		assertEquals("Blank check fail at 0x00000", ApplicationSupport.getStatusMessage().trim());
		utils.eraseKeyboardActionAndWait();
		utils.blankCheckKeyboardAction();
		utils.waitForBlankCheck();
		
		assertEquals("Blank check PASS", ApplicationSupport.getStatusMessage().trim());		
	}
	
	public void testBlankCheckEeprom() throws InterruptedException{
		
		// EEPROM variant. It first toggles to EEPROM and calls fillBuffer with 1 where the flash
		// test passes 0.
		JButton b = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
		utils.mouseMoveAndClick(b.getLocationOnScreen());
		
		flip.getDevice().setBufferProgRangeType(AddressRangeType.USER_DEFINED);
		flip.getDevice().setBufferAddrMin(0);
		flip.getDevice().setBufferAddrMax(0);
		flip.getDevice().fillBuffer(1, 0x55);
		
		
		utils.programKeyboardAction();
		utils.waitForProgrammingDone();
		utils.blankCheckKeyboardAction();
		utils.waitForBlankCheck();
		assertEquals("Blank check fail at 0x00000", ApplicationSupport.getStatusMessage().trim());
		utils.eraseKeyboardActionAndWait();
		utils.blankCheckKeyboardAction();
		utils.waitForBlankCheck();
		
		assertEquals("Blank check PASS", ApplicationSupport.getStatusMessage().trim());
		
	}
	
	public void testProgramVerifyFlash() throws InterruptedException{
		
		// Random data over the whole flash range is programmed and verified. Corrupting the last
		// byte, 0x1DFFF, must make verify fail exactly there.
		setBufferRange(AddressRangeType.WHOLE);	
		flip.getDevice().randomizeBuffer();
		utils.programKeyboardAction();
		utils.waitForProgrammingDone();
		utils.verifyKeyboardAction();
		utils.waitForVerifyPass();		
		
		flip.getDevice().setBufferData(0x1DFFF, flip.getDevice().getBufferData(0x1DFFF) ^ 0xFF);
		utils.verifyKeyboardAction();
		utils.waitForVerifyFail();
		assertEquals("Verify device fail at 0x1DFFF", ApplicationSupport.getStatusMessage().trim());				
	}
	
	public void testProgramVerifyEeprom() throws InterruptedException{
		
		JButton b = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
		utils.mouseMoveAndClick(b.getLocationOnScreen());
		
		setBufferRange(AddressRangeType.WHOLE);	   		
		flip.getDevice().randomizeBuffer();
		utils.programKeyboardAction();
		utils.waitForProgrammingDone();
		utils.verifyKeyboardAction();
		utils.waitForVerifyPass();
		
		// The status prints addresses as five hex digits, so EEPROM address 0xFFF appears as
		// 0x00FFF.
		flip.getDevice().setBufferData(0xFFF, flip.getDevice().getBufferData(0xFFF) ^ 0xFF);
		utils.verifyKeyboardAction();
		utils.waitForVerifyFail();
		assertEquals("Verify device fail at 0x00FFF", ApplicationSupport.getStatusMessage().trim());	
	}
		
	public void testRead() throws InterruptedException{
		
		setBufferRange(AddressRangeType.WHOLE);
		// Filling 0x1E000 bytes with 0xAA gives the checksum 0x1E000 × 0xAA = 0x13EC000.
		flip.getDevice().fillBuffer(0, 0xAA);
		assertEquals("0x13EC000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		utils.programKeyboardAction();
		utils.waitForProgrammingDone();		
		
		// After the reset the checksum returns to the all-0xFF value. Only reading the device back
		// can restore 0x13EC000.
		flip.getDevice().resetBuffer();
		assertEquals("0x1DE2000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		
		utils.readKeyboardAction();
		utils.keyAction(KeyEvent.VK_TAB);
		utils.keyAction(KeyEvent.VK_TAB);
		utils.keyAction(KeyEvent.VK_ENTER);
		
		utils.waitForReadingDone();
		
		// onBufferChange refreshes the info panel before the checksum is compared.
		flip.getGui().onBufferChange();
		assertEquals("0x13EC000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		
	}
	
	public void testBufferOptions(){
		
		// Ctrl+O opens the buffer options dialog. Reset and whole range are chosen with the mouse,
		// then Escape closes the dialog.
		utils.ctrlSequence(KeyEvent.VK_O);
		utils.mouseMoveAndClick(flip.getGui().getBufOptDlg().getRbReset().getLocationOnScreen());
		utils.mouseMoveAndClick(flip.getGui().getBufOptDlg().getWholeRange().getLocationOnScreen());
		closeActiveDialog();
		
		
		flip.getDevice().fillBuffer(0, 0x55);
		
		// 0x55 over the whole 0x1E000-byte flash range gives 0x1E000 × 0x55 = 0x9F6000, which
		// confirms the whole range is in effect.
		assertEquals("0x9F6000", flip.getGui().getBufferInfoPanel().getBufferChecksum());
		
	}

	public void testStartApplication(){
		
	}

	private void closeActiveDialog(){
		// The Escape press and release go to whichever window has focus, which here is the open
		// options dialog.
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		
	}

	private void setBufferRange(AddressRangeType type){
		// The range type is set on the device model first. The keyboard sequence then opens the
		// buffer options dialog, and after a 200 ms wait for it to appear, clicking OK applies
		// that type.
		flip.getDevice().setBufferProgRangeType(type);
		utils.altCtrlSequence(KeyEvent.VK_B, KeyEvent.VK_O);
		robot.delay(200);
		flip.getGui().getBufOptDlg().get_OKButton().doClick();
	}
	
	private int getSecurityLevel(){
		// Maps the ssb text to a level: FF is 0, FE is 1, and any other text, such as FC, is 2.
		// Null text gives 0x0F (15), which setUp treats as above 0 and so erases.
		Component c = TestUtils.getComponentByName(flip.getGui().getDevicePanel(), "ssb");
		String sLevel=((JFormattedTextField)c).getText();
		if (sLevel != null){
			if (sLevel.equalsIgnoreCase("FF")) 
				return 0;
			if (sLevel.equalsIgnoreCase("FE")) 
				return 1;
			
			return 2;
		}
		return 0x0F;
	}
	
	
	private void setSecurityLevel(int level){
	try {
		JButton b = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
		// The security controls are used from the flash view, so the GUI switches back if the
		// button offers "Select FLASH".
		if (b.getText().equalsIgnoreCase("Select FLASH"))
			utils.mouseMoveAndClick(b.getLocationOnScreen());
		
		Component b1 = TestUtils.getComponentByText(flip.getGui().getDevicePanel(), "Level 1");
		Component b2 = TestUtils.getComponentByText(flip.getGui().getDevicePanel(), "Level 2");
		// Level 1 from 0 is a single click. From 2, the device is erased first (join waits on the
		// Eraser), then the method calls itself again; this relies on the erase returning the
		// level to 0. Level 2 is clicked only from 0 or 1. Level 0 always erases. Any other level
		// does nothing.
		switch(level){			
			case 1:
				if (getSecurityLevel()==0){
					utils.mouseMoveAndClick(b1.getLocationOnScreen());
				}
				else if (getSecurityLevel()==2){				
				  new Eraser(flip, T_5SEC).join();
				  setSecurityLevel(level);
				}
				break;
			case 2:
				if (getSecurityLevel()==0 || getSecurityLevel()==1){
					utils.mouseMoveAndClick(b2.getLocationOnScreen());				
				}  
				break;
			case 0: 
				new Eraser(flip, T_5SEC).join();
				break;
		}
	} 
	catch (InterruptedException e) {
		// An interrupted erase wait is only printed. The level may then be left unchanged and the
		// caller continues.
		e.printStackTrace();
	}		
	}
}
