package com.calrotec.flip;

import java.util.HashMap;

/** 
 * This class stores various information on the currently-used protocol for
 * communication with the device. 
 * 
 * 
 */
public final class Protocol
{

	/** Name of the current protocol */
	private String name;

	/* Hashmaps for terminal commands stored as key-value (name-exec) */
	private HashMap<String, String> ptclCmdMap;

	/** 
	 * Contains commands and their expected return number of characters. 
	 */
	private HashMap<String, Integer> ptclCmdExpectedNumCharsMap;

 /**
  * Constructor.
  * 
  * @param flip
  *            Reference to the main application, used for logger access.
  */
	public Protocol(Flip flip)
	{

		flip.getLogger().fine("Protocol constructor");

		// Initial capacity 0; the maps grow on the first put.
		ptclCmdMap = new HashMap<String, String>(0);
		ptclCmdExpectedNumCharsMap = new HashMap<String, Integer>(0);
	}

	/**
	 * Clear all command sets.
	 */
	public void clearCommandSet()
	{

		// Only command strings are cleared; expected character counts stay in their map.
		ptclCmdMap.clear();
	}

	/**
	 * Set the protocol name.
	 * 
	 * @param name
	 *            Protocol name.
	 */
	public void setName(String name)
	{

		this.name = name;
	}

	/**
	 * Get the protocol name.
	 * 
	 * @return Protocol name.
	 */
	public String getName()
	{

		return name;
	}

	/**
	 * Set a protocol command.
	 * 
	 * @param name
	 *            Command to be stored.
	 * @param exec
	 *            Command string.
	 */
	public void setCommand(String name, String exec)
	{

		ptclCmdMap.put(name, exec);
	}

	/**
	 * Set expected number of characters for a given command.
	 * 
	 * @param name
	 *            Command name used as key for search.
	 * @param expectedNumChars
	 *            Expected number of command characters.
	 */
	public void setExpectedNumChars(String name, Integer expectedNumChars)
	{

		ptclCmdExpectedNumCharsMap.put(name, expectedNumChars);
	}

	/**
	 * Get the command stored with given name.
	 * 
	 * @param name
	 *            Command name used as key for search.
	 * @return Command string if command exists.
	 */
	public String getCommand(String name)
	{

		return ptclCmdMap.get(name);
	}

	/**
	 * Get the expected number of characters for a given command.
	 * 
	 * @param name
	 *            Command name key.
	 * @return Expected number of characters on command return.
	 */
	public int getExpectedNumChars(String name)
	{
		if (ptclCmdExpectedNumCharsMap.get(name) == null) {
			// A name with no entry yields 0 rather than null.
			return 0;
		} else {
			return ptclCmdExpectedNumCharsMap.get(name).intValue();
		}
	}

	/**
	 * Update CAN protocol commands with the correct ID according to the given
	 * CRIS. The first 3 characters of the command
	 * (ie: '00n', where n is the command ID) are updated.
	 * 
	 * @param cris
	 *            -- the current CRIS.
	 */
	public void updateCanCmds(int cris)
	{

		// Stores all command name keys of the HashMap in saKeys
		String[] cmdNames = new String[ptclCmdMap.keySet().size()];
		// The keys are copied to an array first, so the map can be updated inside the loop.
		String[] saKeys = ptclCmdMap.keySet().toArray(cmdNames);
		String sCmd = "";
		String sCmdSuffix = "";
		String sCmdId = "";
		String sNewCmdId = "";
		String sNewCmd = "";

		// Loop through all command keys
		for (int i = 0; i < saKeys.length; i++) {
			// Check for other keys than memTypes (they are not commands...).
			if (saKeys[i].endsWith("_memoryType") == false) {
				sCmd = ptclCmdMap.get(saKeys[i]);

				// Only commands of at least 3 characters are updated.
				if (sCmd.length() >= 3) {
					sCmdSuffix = sCmd.substring(3);
					// The third character is the command ID. It is parsed as decimal, so it must
					// be 0-9, or NumberFormatException is thrown.
					sCmdId = sCmd.substring(2, 3);

					// Example: cris 2 with "003xyz" gives 2 * 16 + 3 = 35 = 0x23, so the new
					// command is "023xyz".
					sNewCmdId = Integer.toHexString(cris * 16 + Integer.parseInt(sCmdId)).toUpperCase();
					// Fill the new command word ID with 0's in order to comply
					// with the bootloader format.
					if (sNewCmdId.length() == 1) {
						// Pads the ID to three hex digits. Results of four or more digits (cris of
						// 256 or more) are kept as is, which lengthens the command.
						sNewCmdId = "00" + sNewCmdId;
					} else if (sNewCmdId.length() == 2) {
						sNewCmdId = "0" + sNewCmdId;
					}

					sNewCmd = sNewCmdId + sCmdSuffix;
					// Update this CAN command with the new one.
					ptclCmdMap.remove(saKeys[i]);
					// Same key, so the map size is unchanged.
					ptclCmdMap.put(saKeys[i], sNewCmd);
				}
			}
		}
		// Update native commands for CAN as well.
		Java2c.updateCanCmds(cris);
	}

}
