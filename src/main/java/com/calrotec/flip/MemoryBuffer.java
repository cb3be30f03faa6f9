package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;

import java.awt.Color;
import java.util.Calendar;
import java.util.Random;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;

/**
 * This class defines the concept of memory buffer. A device may have
 * several different buffers, for example EEPROM, FLASH, SECURITY.
 * 
 * 
 */
public class MemoryBuffer implements DocumentListener, FlipConst
{
	/**
	 * One element per byte address, indexed 0..size-1. setData and fill store any int without
	 * range checks.
	 */
	private int[] dataArray;

	private int size;

	/**
	 * Not applied by getData or setData; buffer indices always start at 0.
	 */
	private long memoryBaseAddress = 0;

	private String name;

	private boolean secured = false;

	/**
	 * In seconds; 0 until setTimeOut is called. getTimeOut and getTimeOutSec return this same
	 * field.
	 */
	private int timeOutSec = 0;

	private Color color;

	private Device device;

	private boolean memoryEraseSelected;

	private boolean memoryBlankCheckSelected;

	private boolean memoryProgramSelected;

	private boolean memoryVerifySelected;

	private boolean visible;
	

	/**
	 * By default, all buffers are filled with 0xff.
	 */
	private int initValue = 0xff;

	/*
	 * The addressRangeType allows the user to select the relevant address
	 * range:
	 * <ul>
	 * <li> WHOLE - all locations of the device are considered</li> 
	 * <li> HEXFILE - address range from where the file was loaded is considered</li> 
	 * <li> USER_DEFINED -
	 * address range defined by the user is considered</li>
	 * </ul>
	 */
	private AddressRangeType addressRangeType;

	private int hexFileAddrMin;

	private int hexFileAddrMax;

	private int userDefAddrMin;

	private int userDefAddrMax;

/**
 * On loading of a HEX file, the memory data can be reset before the loading
 * is done.
 * 
 */
	private boolean resetBeforeLoad = true;

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Constructor
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public MemoryBuffer(Device device, String name, int size, Color color)
	{

		this.device = device;
		this.name = name;
		this.color = color;

		memoryEraseSelected = true;
		memoryBlankCheckSelected = true;
		memoryProgramSelected = true;
		memoryVerifySelected = true;
		this.size = size;
		// Allocates buffer
		try {
			// A negative size throws NegativeArraySizeException, which is shown as a dialog and
			// leaves dataArray null.
			dataArray = new int[size];
			// Uses the default 0xff, because setInitValue cannot run before the constructor.
			fill(initValue);
		} catch (Exception e) {
			new IspException(null, "error", e.getMessage(), false).popupDialog();
		}
		// New buffers start in HEXFILE mode. With hexFileAddrMin and hexFileAddrMax still 0,
		// checksums cover address 0 only.
		addressRangeType = AddressRangeType.HEXFILE;

	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Get a byte from the specified address.
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public int getData(int addr)
	{

		// Throws ArrayIndexOutOfBoundsException for addr outside 0..size-1.
		return dataArray[addr];
	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Get the buffer contents.
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public int[] getDataArray()
	{

		// Returns the internal array itself, so writes through it change this buffer.
		return dataArray;
	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Set a byte at the specified address.
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public void setData(int addr, int data)
	{

		dataArray[addr] = data;
	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Return the buffer name.
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public String toString()
	{

		return name;
	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Get size.
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public int getSize()
	{

		return size;
	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Fill the buffer byte-by-byte with the initValue.
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public void reset()
	{

		// Uses the current initValue. Changing it later affects the next reset, not the data
		// already stored.
		for (int i = 0; i < size; i++)
			dataArray[i] = initValue;
	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Fill the buffer with random bytes.
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public void randomize()
	{

		// Seeded from the clock, so each call gives a different pattern. nextInt(256) yields
		// 0..255.
		Random random = new Random(Calendar.getInstance().getTimeInMillis());

		for (int i = 0; i < size; i++) {
			dataArray[i] = random.nextInt(256);
		}
	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Fill the buffer byte-by-byte with the given value.
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public void fill(int data)
	{

		for (int i = 0; i < size; i++) {
			dataArray[i] = data;
		}
	}

	/**
	 * Set the value used to initialize the buffer.
	 * 
	 * @param initValue
	 *            the value to init the buffer with
	 * 
	 */
	public void setInitValue(int initValue)
	{

		this.initValue = initValue;
	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Return the checksum of the buffer - the sum of the byte values.
	 * 
	 * Depending on the selected address range type as follows:
	 * <ul>
	 * <li>WHOLE- considered all the device memory locations
	 * <li>HEXFILE - from the range of the hex file the buffer was loaded
	 * <li>USER_DEFINED - from user defined range
	 * </ul>
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public int getCheckSum()
	{
		// The range is inclusive and the sum is a plain int, not reduced to a byte. Example: 16
		// bytes of 0xff give 16 * 255 = 4080. If max < min the loop is skipped and 0 is returned.
		// An unmatched type leaves min = max = 0.
		int min = 0;
		int max = 0;
		int checkSum = 0;

		// Set the min and max values for the checkSum calculation
		// according to the selected range type.
		switch (addressRangeType) {
		case HEXFILE: {
			min = hexFileAddrMin;
			max = hexFileAddrMax;
			break;
		}
		case WHOLE: {
			min = 0;
			max = size - 1;
			break;
		}
		case USER_DEFINED: {
			min = userDefAddrMin;
			max = userDefAddrMax;
			break;
		}
		default:
			;
		}
		// Calculate the checkSum taking into account only the min and max
		// values.
		for (int i = min; i <= max; i++)
			checkSum += dataArray[i];

		return checkSum;
	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Get the value of the base memory address.
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public long getMemoryBaseAddress()
	{

		return memoryBaseAddress;
	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Set the base memory address.
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public void setMemoryBaseAddress(long memoryBaseAddress)
	{

		this.memoryBaseAddress = memoryBaseAddress;
	}

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * Set the secured status.
	 * ------------------------------------------------------------------------------------------------------------
	 */
	public void setSecured(boolean secured)
	{

		this.secured = secured;
	}

	/**
	 * Get the minimum address of the buffer address range according to the 
	 * current selected range type.
	 * 
	 * @return - the minimum address of the buffer address range to be used
	 */
	public int getAddrMin()
	{
		int value = 0;

		// WHOLE always reports 0; getAddrMax reports size - 1 for it.
		switch (addressRangeType) {
		case HEXFILE: {
			value = hexFileAddrMin;
			break;
		}
		case WHOLE: {
			value = 0;
			break;
		}
		case USER_DEFINED: {
			value = userDefAddrMin;
			break;
		}
		default:
			;
		}
		return value;
	}

	/**
	 * 
	 * Get the maximum address of the buffer address range according to the 
	 * current selected range type.
	 * 
	 * @return - the maximum address of the buffer address range to be used
	 */
	public int getAddrMax()
	{
		int value = 0;

		switch (addressRangeType) {
		case HEXFILE: {
			value = hexFileAddrMax;
			break;
		}
		case WHOLE: {
			value = size - 1;
			break;
		}
		case USER_DEFINED: {
			value = userDefAddrMax;
			break;
		}
		default:
			;
		}
		return value;
	}

	/**
	 * Set the minimum address of the buffer address range according to the 
	 * current selected range type.
	 * 
	 * @param value - the minimum address of the buffer address range to be set
	 */
	public void setAddrMin(int value)
	{
		// In WHOLE mode the value is ignored, since that range is fixed by size. setAddrMax
		// behaves the same way.
		switch (addressRangeType) {
		case HEXFILE: {
			hexFileAddrMin = value;
			break;
		}
		case USER_DEFINED: {
			userDefAddrMin = value;
			break;
		}
		default:
			;
		}
	}

	/**
	 * Set the maximum address of the buffer address range according to the 
	 * current selected range type.
	 * 
	 * @param value - the maximum address of the buffer address range to be set
	 */
	public void setAddrMax(int value)
	{
		switch (addressRangeType) {
		case HEXFILE: {
			hexFileAddrMax = value;
			break;
		}
		case USER_DEFINED: {
			userDefAddrMax = value;
			break;
		}
		default:
			;
		}
	}

	/**
	 * Get the address range type variable
	 * 
	 * @return the address range type.
	 * 
	 */
	public AddressRangeType getAddressRangeType()
	{

		return addressRangeType;
	}

	/**
	 * Set the address range type variable.
	 * 
	 * @param addressRangeType
	 *            The address range type variable.
	 * 
	 */
	public void setAddressRangeType(AddressRangeType addressRangeType)
	{

		this.addressRangeType = addressRangeType;
	}

	/**
	 * 
	 * Set the "clear before load" flag with the value requested by the user.
	 * Upon buffer load from a hex file, the "clear before load" flag will tell
	 * whether or not to reset the buffer with the initial value before filling
	 * it with the hex data or not.
	 * 
	 * @param reset
	 *            the user's setting for the "reset before load".
	 */
	public void setResetBeforeLoad(boolean reset)
	{

		resetBeforeLoad = reset;
	}

	/**
	 * Get the "reset before load" flag value.
	 * 
	 * @return the state of the "reset before load" flag.
	 */
	public boolean getResetBeforeLoad()
	{

		return resetBeforeLoad;
	}

	/**
	 * Set the time-out value for the buffer.
	 * 
	 * @param timeOutSec
	 *            Time-out value for this particular buffer (in seconds).
	 */
	public void setTimeOut(int timeOutSec)
	{

		this.timeOutSec = timeOutSec;
	}

	/**
	 * Get the value of the time-out for this buffer.
	 * 
	 * @return the time-out value for this buffer.
	 */
	public int getTimeOut()
	{

		return timeOutSec;
	}

	/**
	 * Return whether the memory buffer is secured or not.
	 * 
	 * @return the secured flag.
	 */
	public boolean isSecured()
	{

		return secured;
	}

	/**
	 * Return the name of the memory buffer.
	 * 
	 * @return the name of the memory buffer.
	 */
	public String getName()
	{

		return name;
	}

	/**
	 * Get the initialization value of the buffer.
	 * 
	 * @return the initialization value of the buffer.
	 */
	public int getInitValue()
	{

		return initValue;
	}

	/**
	 * Maps an insert in the buffer edit text area back to a buffer address and stores the typed
	 * byte. Lines hold 16 bytes, each as two hex digits plus a space.
	 */
	public void insertUpdate(DocumentEvent de)
	{
		int txtPos = 0;
		String sData = "";
		int bData = 0;

		int nAddr = 0;

		AbstractDocument doc = (AbstractDocument) de.getDocument();
		txtPos = de.getOffset();
		JTextArea jta = device.getFlipRef().getGui().getBufEditDlg().getTextArea();

		try {

			int currLine = jta.getLineOfOffset(txtPos);
			int currLineStartPos = jta.getLineStartOffset(currLine);
			int offSetInCurrLine = txtPos - currLineStartPos;
			// Reads the two characters at the insert point. If the first is a space, the byte
			// starts one position later. If the second is a space, the insert was on the second
			// digit, so reading shifts back one.
			sData = doc.getText(txtPos, 2);

			if (sData.startsWith(" ")) {
				sData = doc.getText(txtPos + 1, 2);
			} else if (sData.endsWith(" ")) {
				sData = doc.getText(txtPos - 1, 2);
			}

			// 16 bytes per line, 3 characters per byte
			nAddr = (currLine * 16) + (offSetInCurrLine / 3) - 3;

			// Text that is not hex throws NumberFormatException. It is only logged, and the buffer
			// is left unchanged.
			bData = Integer.parseInt(sData, 16);

			setData(nAddr, bData);

			// The displayed checksum is refreshed after every accepted edit.
			device.getFlipRef().getGui().updateCheckSum(getCheckSum());

		} catch (BadLocationException ex) {
			IspException xx = new IspException(device.getFlipRef(), "error", ex.getMessage());
			xx.popupDialog();
			ApplicationSupport.showStatus(" ");
		} catch (NumberFormatException ex) {
			device.getFlipRef().getLogger().warning(ex.toString());
		}
	}

	/**
	 * @return Returns the userDefAddrMax.
	 */
	public int getUserDefAddrMax()
	{
		return userDefAddrMax;
	}

	/**
	 * @param userDefAddrMax
	 *            The userDefAddrMax to set.
	 */
	public void setUserDefAddrMax(int userDefAddrMax)
	{
		this.userDefAddrMax = userDefAddrMax;
	}

	/**
	 * @return Returns the userDefAddrMin.
	 */
	public int getUserDefAddrMin()
	{
		return userDefAddrMin;
	}

	/**
	 * @param userDefAddrMin
	 *            The userDefAddrMin to set.
	 */
	public void setUserDefAddrMin(int userDefAddrMin)
	{
		this.userDefAddrMin = userDefAddrMin;
	}

	/**
	 * Deletions do not change buffer data; only inserts are written back.
	 */
	public void removeUpdate(DocumentEvent de)
	{

	}

	public void changedUpdate(DocumentEvent de)
	{

	}

	/**
	 * @return Returns the color.
	 */
	public Color getColor()
	{
		return color;
	}

	public void setMemoryEraseSelected(boolean b)
	{
		memoryEraseSelected = b;

	}

	public void setMemoryBlankCheckSelected(boolean b)
	{
		memoryBlankCheckSelected = b;

	}

	public void setMemoryProgramSelected(boolean b)
	{
		memoryProgramSelected = b;

	}

	public void setMemoryVerifySelected(boolean b)
	{
		memoryVerifySelected = b;

	}

	/**
	 * @return Returns the device.
	 */
	public Device getDevice()
	{
		return device;
	}

	/**
	 * @return Returns the hexFileAddrMax.
	 */
	public int getHexFileAddrMax()
	{
		return hexFileAddrMax;
	}

	/**
	 * @return Returns the hexFileAddrMin.
	 */
	public int getHexFileAddrMin()
	{
		return hexFileAddrMin;
	}

	/**
	 * @return Returns the memoryBlankCheckSelected.
	 */
	public boolean isMemoryBlankCheckSelected()
	{
		return memoryBlankCheckSelected;
	}

	/**
	 * @return Returns the memoryEraseSelected.
	 */
	public boolean isMemoryEraseSelected()
	{
		return memoryEraseSelected;
	}

	/**
	 * @return Returns the memoryProgramSelected.
	 */
	public boolean isMemoryProgramSelected()
	{
		return memoryProgramSelected;
	}

	/**
	 * @return Returns the memoryVerifySelected.
	 */
	public boolean isMemoryVerifySelected()
	{
		return memoryVerifySelected;
	}

	/**
	 * @return Returns the timeOutSec.
	 */
	public int getTimeOutSec()
	{
		return timeOutSec;
	}

	/**
	 * @return Returns the visible.
	 */
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * @param visible The visible to set.
	 */
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
}
