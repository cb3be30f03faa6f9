package com.calrotec.flip;

import com.calrotec.flipGui.CanParamsDlg;
import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;

/**
 * Opens the CAN parameters dialog at the application's dialog centre and registers it as the GUI's
 * active dialog.
 */
public class CanButtonHandler extends HandlerAdapter
{
    /**
	  * Class constructor.
	  * @param appliRef Reference to the main application instance
	  */
	 public CanButtonHandler(Object appliRef)
	 {
	     super(appliRef);
	 }
	 
	 /**
	   * The action listener.
	   */
	  public void actionPerformed(ActionEvent ae)
	  {
	      ((Flip)appliRef).getGui().setActiveDialog(new CanParamsDlg((Flip)appliRef, ApplicationSupport.getDlgCenter()));
	  }
}
