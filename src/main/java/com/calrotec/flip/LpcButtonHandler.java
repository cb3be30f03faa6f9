package com.calrotec.flip;

import com.calrotec.flipGui.LpcHwCondDlg;
import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;

/**
 * The handler for the LPC hardware conditions button, called in response to
 * the presses on the button.
 */

public class LpcButtonHandler extends HandlerAdapter {

	/**
	 * Constructor.
	 * 
	 * @param appliRef
	 *            A reference to the main application.
	 */
	public LpcButtonHandler(Object appliRef) {

		super(appliRef);

	}

	/**
	 * This method is called in response to the push of Hardware conditions button.
	 * 
	 * @param ae
	 *            A reference to the published event causing the invocation.
	 */
	public void actionPerformed(ActionEvent ae) {

		// appliRef must be a Flip, or the cast throws ClassCastException. The new dialog is
		// registered with the GUI so it can be reached later.
		LpcHwCondDlg dlg = new LpcHwCondDlg((Flip) appliRef, ApplicationSupport.getDlgCenter());

		((Flip) appliRef).getGui().setLpcHwCondDlgRef(dlg);
	}
}
