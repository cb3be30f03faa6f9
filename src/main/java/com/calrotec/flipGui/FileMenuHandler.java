package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.Java2c;
import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/** 
 * This class is responsible of displaying the content of the 
 * menuFile Flip menu (Load Hex File, Save Buffer As, ...)
 * Implements the ActionListener to get the event feedback from user selection.
 * @see  com.calrotec.util.ApplicationSupport
 */
 
public class FileMenuHandler implements ActionListener, FlipConst {

	private Flip flip;
  private List<String> recentHexFiles = new ArrayList<>(0);
  private ActionListener fileMenuHandler = this;

  /**
   * Constructor
   *
   */

  public FileMenuHandler(Flip flip) {

    this.flip = flip;
  }

  /**
   * Action function to be executed after clicking on the a menu item
   * Implements the abstract actionPerformed() function of ActionListener.
   *
   * @param event the event window handle
   *
   */

  public void actionPerformed(ActionEvent event) { 

    flip.getLogger().info("FileMenuHandler itemActivated");
    // The action command of the menu item selects the branch below, so the event source must be a
    // JMenuItem.
    String menuItemName = ((JMenuItem)event.getSource()).getActionCommand(); 

    if (menuItemName.equalsIgnoreCase("Exit")) {
      // Ends the JVM at once with status 0, without asking for confirmation.
      System.exit(0);
    }

    // If selected menu item is equal to "Load Hex File..."
 
    else if(menuItemName.equalsIgnoreCase("Load HEX File...")) {

      // Get first last saved hex dir from preferences

      String sHexDir = Preferences.userNodeForPackage(Flip.class).get("LastVisitedHexDir", "");
      JFileChooser fc = new JFileChooser();
      fc.setFileFilter(new HexFileFilter());
      fc.setApproveButtonToolTipText("Parse the selected HEX file and update the Flip buffer");
      fc.setCurrentDirectory(new File(sHexDir));
      fc.setDialogTitle("Load HEX/A90 File");
      if (fc.showDialog(flip, "OK") == JFileChooser.APPROVE_OPTION) {

        // Update Flip buffer with hex file
        File file = fc.getSelectedFile();
        flip.getLogger().log(Level.INFO, "Selected Hex file: " + file);  

        // Remind last visited hex dir in preferences
        String hexDir = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
        Preferences.userNodeForPackage(Flip.class).put("LastVisitedHexDir", hexDir);

        try {

          // Parse the Hex file and fill the protocol buffer
          if (flip.isDemo() == false) {
            String path = file.getAbsolutePath();
            // The test is case-sensitive. Names ending in ".elf" go to the ELF parser and
            // everything else goes to the HEX parser.
            if (path.endsWith(".elf"))
              flip.getDevice().parseElfFile(file);
            else
              flip.getDevice().parseHexFile(file);

            // Update Buffer Edit Dlg
            new FillBufEditThread(flip.getGui().getBufEditDlg()).start();
          }
        }
        catch(UnsatisfiedLinkError ex) {
          JFrame frame = new JFrame();
          JOptionPane.showMessageDialog(frame,ex.getMessage(),getClass().toString(),JOptionPane.ERROR_MESSAGE);
          ApplicationSupport.showStatus(" ");
          return;
        }

        // Save the selected filename in a semicolon separated list in the preferences
        // and order them as a LRU cache list (maxSize = 5)
        // "hex1;hex2;...."

        String hfl = Preferences.userNodeForPackage(Flip.class).get("HexFilesList", "");
        String hexFiles[] = hfl.split(";");
        recentHexFiles.clear();
        int i = 0;
        try {
          // Copies entries until the index runs past the array end. The exception below is the
          // expected loop exit, and all the remaining work happens in the catch block.
          while (true)
            recentHexFiles.add(hexFiles[i++]);
        }
        catch(java.lang.ArrayIndexOutOfBoundsException e) {
          flip.getLogger().log(Level.INFO, "normal ArrayIndexOutOfBoundsExcept");
          // Entries whose file no longer exists are removed from the menu and from the list at the
          // same index, which keeps the two aligned.
          if (recentHexFiles.size() > 0) {
          	hfl = ""; 
            for (int idx = 0; idx < recentHexFiles.size(); idx++) {
              File fl = new File(recentHexFiles.get(idx));
              if (!fl.exists()) {
                ApplicationSupport.setCurrentMenu("Recent HEX Files");
                ApplicationSupport.deleteMenuItems(idx);
                recentHexFiles.remove(idx--);
              }
            }
          }
          if (recentHexFiles.contains(file.getAbsolutePath()) == false) {
            // The list holds at most 5 paths. New paths are appended at the end, so index 0 is the
            // oldest and is evicted first.
            if (recentHexFiles.size() >= 5) {
              ApplicationSupport.setCurrentMenu("Recent HEX Files");
              ApplicationSupport.deleteMenuItems(0);
              recentHexFiles.remove(0);
            }
            recentHexFiles.add(file.getAbsolutePath());
            ApplicationSupport.setCurrentMenu("Recent HEX Files");
            ApplicationSupport.dynamicAdd(new JMenuItem(file.getAbsolutePath()), fileMenuHandler);
          }
          for (int idx = 0; idx < recentHexFiles.size(); idx++)
            hfl += recentHexFiles.get(idx) + ";";
          int length = hfl.length();
          // Drops the trailing ";". For example, "a.hex;b.hex;" is stored as "a.hex;b.hex".
          String s = hfl.substring(0, length-1);
          Preferences.userNodeForPackage(Flip.class).put("HexFilesList", s);
        }
      }
    }
    else if(menuItemName.toUpperCase().endsWith(".HEX") || menuItemName.toUpperCase().endsWith(".A90")) {
      File file = new File(menuItemName);
      if (file.exists()) {
        try {
          // Parse the Hex file and fill the protocol buffer
          if (flip.isDemo() == false) {
            flip.getDevice().parseHexFile(file);

            // Update Buffer Edit Dlg
            new FillBufEditThread(flip.getGui().getBufEditDlg()).start();
          }
        }
        catch(UnsatisfiedLinkError ex) {
          JFrame  frame = new JFrame();
          JOptionPane.showMessageDialog(frame,ex.getMessage(),getClass().toString(),JOptionPane.ERROR_MESSAGE);
        }
      }
      else {
        JFrame frame = new JFrame();
        String msg = file.toString() + " does not exist.";

        // Reload the recent files list from the preferences
        // and drop the entries whose file no longer exists

        String hfl = Preferences.userNodeForPackage(Flip.class).get("HexFilesList", "");
        String hexFiles[] = hfl.split(";");
        recentHexFiles.clear();
        int i = 0;
        try {
          while (true)
            recentHexFiles.add(hexFiles[i++]);
        }
        catch(java.lang.ArrayIndexOutOfBoundsException e) {
          flip.getLogger().log(Level.INFO, "normal ArrayIndexOutOfBoundsExcept");
          if (recentHexFiles.size() > 0) {
          	hfl = ""; 
            for (int idx = 0; idx < recentHexFiles.size(); idx++) {
              File fl = new File(recentHexFiles.get(idx));
              if (!fl.exists()) {
                ApplicationSupport.setCurrentMenu("Recent HEX Files");
                ApplicationSupport.deleteMenuItems(idx);
                recentHexFiles.remove(idx--);
              }
            }
          }
          JOptionPane.showMessageDialog(frame,msg,getClass().toString(),JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    else if (menuItemName.equals("Save Buffer As...")) {

      // Get first last saved hex dir from preferences

      String sHexDir = flip.getPreferences().get("LastVisitedHexDir", "");
      JFileChooser fc = new JFileChooser();
      File fHexDir = new File(sHexDir);
      fc.setCurrentDirectory(fHexDir);
      fc.setDialogTitle("Save Flip Buffer As");
      fc.setApproveButtonToolTipText("Save the Flip buffer content as HEX file");
      if (fc.showDialog(flip, "OK") == JFileChooser.APPROVE_OPTION) {

        File file = fc.getSelectedFile();
        flip.getLogger().log(Level.INFO, "Saved Hex file: " + file); 

        // Remind last visited hex dir in preferences
        String hexDir = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
        flip.getPreferences().put("LastVisitedHexDir", hexDir);

        // Write the hex file
        if (flip.isDemo() == false) {
          // Get the writing format
          int nHexFormat;
          // Hex386 defaults to true, which selects HEX386; false selects HEX86.
          if (flip.getPreferences().getBoolean("Hex386", true) == true)
            nHexFormat = HEX386;
          else
            nHexFormat = HEX86;
          // Writes only the range from the buffer's lowest to its highest address.
          Java2c.writeHexFile(flip.getDevice().getBufferAddrMin(), 
            flip.getDevice().getBufferAddrMax(), file.getAbsolutePath(), nHexFormat);
        }
      }
    }           
  }
}
