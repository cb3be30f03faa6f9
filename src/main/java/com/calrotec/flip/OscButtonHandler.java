package com.calrotec.flip;

import com.calrotec.flipGui.OscSetupDlg;
import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;

/**
 * The handler for the Oscillator setup button, called in response to the
 * presses on the button.
 * 
 *
 */

public class OscButtonHandler extends HandlerAdapter implements FlipConst {

	/**
	 * Constructor.
	 * 
	 * @param appliRef
	 *            A reference to the main application.
	 */
	public OscButtonHandler(Object appliRef) {

		super(appliRef);

	}

	/**
	 * This method is called in response to the push of oscillator setup button.
	 * 
	 * @param ae
	 *            A reference to the published event causing the invocation.
	 */
	public void actionPerformed(ActionEvent ae) {

		OscSetupDlg dlg = new OscSetupDlg((Flip) appliRef, ApplicationSupport.getDlgCenter());

		((Flip) appliRef).getGui().setOscSetupDlgRef(dlg);
	}
	
}
