/*
 * Shows only directories and files with a hex or a90 extension, ignoring case, in the file
 * chooser, under the description given below.
 */
package com.calrotec.flipGui;

import com.calrotec.util.Utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// Class file filter for the Javax JFileChooser

class HexFileFilter extends FileFilter {

	public boolean accept(File fl) {
		
		try {
			if (fl.isDirectory() || Utils.getExtension(fl).equalsIgnoreCase("hex") || 
			                               Utils.getExtension(fl).equalsIgnoreCase("a90"))
				return true;
			else
				return false;
		}
		catch(Exception ex) {
			// Any exception raised while reading the extension hides the file.
			return false;
		}
	}

	public String getDescription() {
		
		return "Intel HEX and AVR A90 Files";
	}
}
