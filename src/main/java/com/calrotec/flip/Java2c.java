/*
 * Declares the static native entry points of the atjniisp library, covering file parsing, device
 * read, program and verify, port and protocol setup, and CAN configuration. The constructor loads
 * the library, which must happen before any native method is called, or the JVM throws
 * UnsatisfiedLinkError. Any failure while constructing shows a modal error dialog and ends the
 * process with status 1.
 */
package com.calrotec.flip;

import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Native methods of the AtJniIsp library.
 * 
 * 
 */
public class Java2c
{
	/**
	 * Native methods declarations
	 * 
	 */
	public static native void init(Object appliRef, boolean guiEnabled);

	public static native void quit();

	public static native int getCurrHiAddr();

	public static native void setNativeBuffer(int[] bufferArr);

	/* Methods for parsing hex and elf input files */
	public static native boolean parseHexFile(String hexFile);

	public static native boolean parseElfFile(String elfFile);

	/* Methods for reading back the device memory and storing the values read in the buffer */
	public static native void readDevice(int addrMin, int addrMax);

	public static native void writeHexFile(int addrMin, int addrMax, String hexFileName, int hexFormat);

	/* Methods related to target communication */
	public static native void selectCommHardware(int hardwareIndex);

	public static native boolean openRs232Port(String port, int baudRate);

	public static native boolean openUsbPort(int vendorId, int productId);

	public static native void createProtocol(String name);

	/**
	 * SbvByteHandler passes a command string from Protocol with its RS232 checksum already
	 * appended, the reply length from Protocol.getExpectedNumChars, and timeout and flag constants
	 * from FlipConst.
	 */
	public static native boolean execCmd(String cmd, int expectedNumChars, int timeOut, int storeReply, int checkAck);

	public static native void appendErrorMap(String key, String value);

	public static native boolean closePort();

	public static native void setDebugMode(boolean debug);

	public static native boolean syncTarget();

	public static native boolean setTimeOut(int timeOut);

	/* CAN commands */
	public static native void updateCanCmds(int cris);

	public static native boolean selectCanNode(int nodeId);

	public static native boolean initCan(int canBitRate, int cris, int serialBaudRate);

	/* Device-related commands */
	public static native boolean verifyDevice(int addrMin, int addrMax);

	public static native boolean blankCheckMemory();

	/**
	 * Programmer.run calls this on its own thread with the current buffer's range, timing the call
	 * before checking for a user cancel.
	 */
	public static native boolean programDevice(int addrMin, int addrMax);

	/* Other commands */
	public static native void setAutoIsp(boolean resetHigh, boolean psenLow);

	public static native int startApplication(String addr);

	public static native String getResult();

	public static native String getLastError();

	public static native void stopCurrentOperation();
	

	/*
	 * ------------------------------------------------------------------------------------------------------------
	 * The constructor loads the native library and checks for the various loading exceptions.
	 * ------------------------------------------------------------------------------------------------------------
	 */

	public Java2c(Flip flip)
	{ // Constructor loads the atjniisp library; any failure ends the application.
		// A null flip leaves the logger null, but the check below exits before the logger is used.
		Logger logger = (flip != null) ? flip.getLogger() : null;

		try {
			if (flip == null) {
				String mssg = "Java2c constructor error: flip = null";
				JOptionPane.showMessageDialog(null, mssg, getClass().toString(), JOptionPane.ERROR_MESSAGE);

				System.exit(1);
			}
			if (logger == null) {
				String mssg = "Java2c constructor error: logger = null";
				JOptionPane.showMessageDialog(null, mssg, getClass().toString(), JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}

			logger.info("Loading AtJniIsp library ...");
			// The library name is mapped to the platform's file naming and searched on
			// java.library.path.
			System.loadLibrary("atjniisp");
			logger.info("AtJniIsp library loaded");

		} catch (UnsatisfiedLinkError ex) {
			// Each handler logs the error kind, shows its message in a dialog titled with the
			// class name, then exits.
			logger.info("UnsatisfiedLinkError");
			JOptionPane.showMessageDialog(null, ex.getMessage(), getClass().toString(), JOptionPane.ERROR_MESSAGE);

			System.exit(1);
		} catch (SecurityException ex) {
			logger.info("SecurityException");
			JOptionPane.showMessageDialog(null, ex.getMessage(), getClass().toString(), JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		} catch (NullPointerException ex) {
			logger.info("NullPointerException");
			JOptionPane.showMessageDialog(null, ex.getMessage(), getClass().toString(), JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}
}
