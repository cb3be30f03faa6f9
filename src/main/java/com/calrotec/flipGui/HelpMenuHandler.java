package com.calrotec.flipGui;

import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.util.AboutBox;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.LaunchBrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JMenuItem;

/** 
 * This class is responsible of displaying the content of the 
 * menuHelp Flip menu (Help Contents, About, ...)
 * Implements the ActionListener to get the event feedback
 * from user selection.
 * @see  com.calrotec.util.ApplicationSupport
 */
 
public class HelpMenuHandler implements ActionListener, FlipConst {
	
	private Gui gui;
				  
  /**
   * Constructor.
   *
   */

  public HelpMenuHandler(Gui gui) {
  	
  	this.gui = gui;

  }

  /**
   * Abstract function of ActionListener class.
   * Executes actions as soon the item has been selected 
   * in the menu.
   *
   * @param event the ActionEvent object generated from user selection
   */

  public void actionPerformed(ActionEvent event) { 

   		String menuItemName = ((JMenuItem)event.getSource()).getActionCommand(); 
   		if (menuItemName.equalsIgnoreCase("Contents")) {
   			StringBuilder helpUrl = new StringBuilder();
   			// Builds a relative file URL, so the help page depends on the directory the program
   			// runs from.
   			helpUrl.insert(0, "file:");
        helpUrl.append(".." + File.separator + "help" + File.separator + "overview.htm");
   			new LaunchBrowser().launch(helpUrl.toString());
   		}
   		else if (menuItemName.equalsIgnoreCase("thirdparty")) {
			new ThirdPartyDlg(ApplicationSupport.getDlgCenter());
   		}
   		else if (menuItemName.equalsIgnoreCase("about")) {
  			try { 	
 					// Libraries are listed from the working directory. Their names are relative,
 					// so getVersion opens them from that same directory.
 					File currDir = new File(System.getProperty("user.dir"));
  				// Native libraries of the current directory (.dll on Windows, .so elsewhere)
  				String[] dlls = currDir.list(new FilenameFilter() {
  					public boolean accept(File dir, String name) {
  						String fext = null;
  						String os = System.getProperties().getProperty("os.name");
  						if (os.startsWith("Windows"))
  							fext = ".dll";
  						else
  							fext = ".so";
  						return name.endsWith(fext);
  					}
  				});
  				ArrayList<String> strings = new ArrayList<String>();
  				strings.add("FLexible In-system Programmer");
  				String os = System.getProperties().getProperty("os.name");
  				// Version and build come from the flip.exe manifest on Windows and the flip.jar
  				// manifest elsewhere. An empty string is shown when the attribute is not found.
  				if (os.startsWith("Windows")) {
  					strings.add("Version: " + getManifestAttribute("Version", "flip.exe"));
  					strings.add("Build: " + getManifestAttribute("Build", "flip.exe"));
  				}
  				else {
  					strings.add("Version: " + getManifestAttribute("Version", "flip.jar"));
  					strings.add("Build: " + getManifestAttribute("Build", "flip.jar"));
  				}
  				strings.add("Copyright (c) 2006");
  				// Libraries without the version marker are left out of the About box.
  				for (int i = 0; i < dlls.length; i++) {
  					StringBuilder version = getVersion(dlls[i]);
  					if (version != null)
  						strings.add(dlls[i] + "  " + version.toString());
  				}
  				String message[] = new String[strings.size()];
  				strings.toArray(message);
  				new AboutBox("About Flip", message, "www.vendor.example/products").showAboutBox();
  			}
  			catch(FileNotFoundException e) {
  				new IspException(null, "error", e.getMessage()).popupDialog();
  			}
  			catch(IOException e) {
  				new IspException(null, "error", e.getMessage()).popupDialog();
  			}
  		}
  }

	/**
	 * Return the value of the given manifest attribute of the jar file of the
	 * class path whose name ends with jarFileName, or an empty string.
	 */
	private String getManifestAttribute(String attributeName, String jarFileName) {

		String classpath = System.getProperty("java.class.path");
		String pathsep = System.getProperty("path.separator");
		// Class path entries are tried in order. The first jar ending with jarFileName that has
		// the attribute wins.
		StringTokenizer t = new StringTokenizer(classpath, pathsep, false);
		while (t.hasMoreTokens()) {
			String path = t.nextToken();
			if (!path.endsWith(jarFileName))
				continue;
			try (JarFile jf = new JarFile(path)) {
				Manifest m = jf.getManifest();
				// Only the named sections of the manifest are searched, not its main attributes.
				// Attribute names must match exactly.
				Set lesCles = m.getEntries().keySet();

				Iterator it = lesCles.iterator();

				while (it.hasNext()) {
					String entryName = (String)it.next();
					Attributes attrs = m.getEntries().get(entryName);
					Iterator it2 = attrs.keySet().iterator();

					while (it2.hasNext()) {

						Attributes.Name attrName = (Attributes.Name)it2.next();

						if (attrName.toString().contentEquals(attributeName))
							return (attrs.getValue(attrName));
					}
				}
			}
			catch(IOException e) {
				// A jar that cannot be read is skipped, and the search goes on with the next
				// entry.
				e.printStackTrace();
			}
		}
		return "";
	}

  /**
   * Return the version text that follows the "CALROTEC_DLL" marker in the
   * given file, or null when the marker is not found.
   */
  private StringBuilder getVersion(String fileName) throws IOException {

    boolean versionFound = false;
    DataInputStream in = new DataInputStream(new FileInputStream(fileName));
    // The whole file is read into memory at once.
    byte[] data = new byte[(int) new File(fileName).length()];
  	in.readFully(data);
  	in.close();
  	StringBuilder version = new StringBuilder();
  	int i;
    // The bound i + 8 < length keeps all nine marker bytes inside the array.
    for (i = 0; i + 8 < data.length; i++) {
      if ((data[i] == 'A') && (data[i+1] == 'T') && (data[i+2] == 'M') && (data[i+3] == 'E')
          && (data[i+4] == 'L') && (data[i+5] == '_') && (data[i+6] == 'D') && (data[i+7] == 'L')
          && (data[i+8] == 'L')) {
        versionFound = true;
        break;
      }
    }

    if (versionFound == false)
  	  return null;

    // Skips the 9-byte marker plus one separator byte. The version is the bytes up to the next
    // space, so "CALROTEC_DLL:1.2.0 " gives "1.2.0".
    i += 10;
    while (data[i] != ' ')
      version.append((char)data[i++]);

    return version;
	
  }
}
