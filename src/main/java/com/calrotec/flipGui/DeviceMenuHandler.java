/*
 * Runs the Device menu items by matching each item's action command, ignoring case. Select asks
 * for a device name, then sets and resets the device and saves the choice. Erase, Blank Check,
 * Verify and Read each hand off to their own class. Program gets a Programmer from the factory and
 * starts it.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.BlankChecker;
import com.calrotec.flip.DeviceReader;
import com.calrotec.flip.Eraser;
import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Programmer;
import com.calrotec.flip.ProgrammerFactory;
import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class DeviceMenuHandler
  implements ActionListener, FlipConst
{
  private Flip flip;

  public DeviceMenuHandler(Flip flip) {
    this.flip = flip;
  }

  /**
   * The event source is cast to JMenuItem, so only menu items may register this handler. A name
   * that matches no branch only clears the status bar.
   */
  public void actionPerformed(ActionEvent event) {
    // empty status bar
    ApplicationSupport.showStatus(" ");

    // get menu item name
    String menuItemName =
      ((JMenuItem)event.getSource()).getActionCommand();

    // device selection
    if (menuItemName.equalsIgnoreCase("Select...")) {
      String device=flip.getPreferences().get("SelectedDevice","");
      List<String> devices=flip.getDevicesFilteredList();
      // A saved device missing from the filtered list falls back to the first entry, so the list
      // must hold at least one device.
      int idx = devices.indexOf(device);
      if (idx==-1) idx=0;
      String name = (String) JOptionPane.showInputDialog(flip,
          				                         "Select a device",
                                                  "Device Selection",
                                                  JOptionPane.QUESTION_MESSAGE,
                                                  null,
                                                  devices.toArray(),
                                                  devices.get(idx));
      // showInputDialog returns null on cancel, so a cancelled dialog skips the block below and
      // keeps the current device.

      // select device
      if (name != null) {
		// The name is set before the reset, and the saved preference is read back from the device
		// after both.
		flip.getDevice().setName(name);
		// reset the device
		flip.getDevice().reset();
		// save selected device
    	flip.getPreferences().put("SelectedDevice",flip.getDevice().getName());
		try {
		  // An error while refreshing the GUI appears as a popup; the device stays selected and
		  // saved.
		  flip.getGui().update("SelectDevice");
		} catch (IspException e) {
		  new IspException(flip,"error", e.getMessage(), false).popupDialog();
		}
      }
    }

    // device menu
    else if (menuItemName.equalsIgnoreCase("Erase")) {
      // Erase, Blank Check and Verify only construct their object and keep no reference to it.
      new Eraser(flip, T_40SEC);
    }
    else if (menuItemName.equalsIgnoreCase("Blank Check")) {
      new BlankChecker(flip, T_10SEC);
    }
    else if (menuItemName.equalsIgnoreCase("Program")) {
      Programmer prog = ProgrammerFactory.createProgrammer(flip);
      prog.start();
    }
    else if (menuItemName.equalsIgnoreCase("Read...")) {
      // Read opens a dialog at the application's dialog centre.
      new ReadDeviceDlg(flip, ApplicationSupport.getDlgCenter());
    }
    else if (menuItemName.equalsIgnoreCase("Verify...")) {
      new DeviceReader(flip, READ_AND_VERIFY);
    }
  }
}
