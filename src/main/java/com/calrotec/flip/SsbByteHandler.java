package com.calrotec.flip;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * The handler for the monitoring SSB (security software byte) value and set
 * the corresponding security level radio button.
 * 
 * 
 */
public class SsbByteHandler extends HandlerAdapter
{

	/**
	 * Constructor.
	 * 
	 * @param appliRef
	 *            The reference to the whole application.
	 */
	public SsbByteHandler(Object appliRef)
	{

		super(appliRef);
	}

	/**
	 * Monitors changes in the SSB field. If a change did occur, check it's
	 * value and compare to the known values. If it corresponds to one of these
	 * values, select it in the GUI.
	 * 
	 * @param event
	 *            A reference to the published event causing the invocation
	 *            (DocumentEvent).
	 */
	public void insertUpdate(DocumentEvent event)
	{
		String ssb = null;
		
		JRadioButton rb0 = null;
		JRadioButton rb1 = null;
		JRadioButton rb2 = null;
		
		try {
			// In demo mode the radio buttons and security level are left untouched.
			if (((Flip) appliRef).isDemo()) {
				return;
			}
			Document doc = event.getDocument();
			// Only a complete two-character entry is matched; any other length goes to the error
			// dialog below.
			if (doc.getLength() != 2)
			{throw new NumberFormatException("Illegal entry value.");}

			ssb = doc.getText(0, 2);
			
			// cycle through all the widgets
			List<JComponent> widgets = ((Flip) appliRef).getDevicePanelWidgets();
			// The three level buttons are found by name, ignoring case. A button not found stays
			// null.
			for (int i = 0; i < widgets.size(); i++) {
				JComponent jc = widgets.get(i);
				
				if (jc instanceof JRadioButton) {
					
					if (jc.getName().equalsIgnoreCase("lev0")) {
						rb0 = (JRadioButton) jc;
					} else if (jc.getName().equalsIgnoreCase("lev1")) {
						rb1 = (JRadioButton) jc;
					} else if (jc.getName().equalsIgnoreCase("lev2")) {
						rb2 = (JRadioButton) jc;
					}
				}
			}
			// FF selects level 0, FE level 1 and FC level 2. Any other value changes neither the
			// selection nor the device level.
			if (ssb.equalsIgnoreCase("FF")) {
				rb0.setSelected(true);
				((Flip) appliRef).getDevice().setCurrentSecurityLevel(0);
			} else if (ssb.equalsIgnoreCase("FE")) {
				rb1.setSelected(true);
				((Flip) appliRef).getDevice().setCurrentSecurityLevel(1);
			} else if (ssb.equalsIgnoreCase("FC")) {
				rb2.setSelected(true);
				((Flip) appliRef).getDevice().setCurrentSecurityLevel(2);
			} 
		} catch (BadLocationException ex) {
			IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
			xx.popupDialog();
		} catch (NumberFormatException ex) {
			IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
			xx.popupDialog();
		}
	}
}
