/*
 * Dialog with Open, Close and Cancel buttons that opens or closes the USB link to the device and
 * enables or disables the main panel to match. In demo mode the buttons change state without
 * calling the native port functions. After every button action the GUI is refreshed for USB, and
 * the dialog disposes itself once the connection is up.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Java2c;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.DialogSupport;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

/** 
 * <p> UsbConnectDlg dialog is used to connect/disconnect to the USB.
 */
public class UsbConnectDlg extends DialogSupport implements FlipConst 
{
	private JButton openButton;
	private JButton closeButton;
	private JButton cancelButton;
	private Flip flip;
	

//----------------------------------------------------------------------------
	/**
	 * This is constructor of UsbConnectDlg dialog.
	 */
	public  UsbConnectDlg(Flip flip, Point parentCenter)
	{
		//Creating dialog with 250x100 dimensions.
		super(flip, "USB Port Connection", true, parentCenter, 250, 100);
		this.flip = flip;

		// USB connect panel.
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));		

		// actionPerformed matches buttons by their labels, which serve as action commands, so a
		// renamed label needs the matching string changed too.
		openButton = new JButton("Open");
		openButton.addActionListener(this);
		//openButton is the dialog's default button.
		getRootPane().setDefaultButton(openButton);

		closeButton = new JButton("Close");		
		closeButton.addActionListener(this);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		
		buttonsPanel.add(openButton);
		buttonsPanel.add(closeButton);
		buttonsPanel.add(cancelButton);
			
		getContentPane().add(Box.createRigidArea(new Dimension(10, 20)));
		m_Pane.add(buttonsPanel);	
	//-------------------------	
		
		closeButton.setEnabled(false);
		// Close starts disabled because no port is open when the dialog appears; after that, Open
		// and Close are always toggled to opposite states.
		setVisible(true);
	}//end of constructor.
	

//----------------------------------------------------------------------------
	/**
	 * This method implement interface method actionPerformed.
	 * @param event Event object.
	 */
	public void actionPerformed(ActionEvent event) 
	{
		try{
			//--- if OPEN is activated	
			if(event.getActionCommand().equals("Open")) 
			{
				//Demo mode ON?
				if(flip.isDemo())
				{
					ApplicationSupport.showInfo("USB ON");
					openButton.setEnabled(false);
					closeButton.setEnabled(true);
					flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(), true);
					flip.updateDevicePanel();
					flip.setConnected(true);
				}
				else if(Java2c.openUsbPort(CALROTEC_USB_VID, flip.getDevice().getUsbPid())) //Open usb port	
				{
					openButton.setEnabled(false);
					closeButton.setEnabled(true);
					
					ApplicationSupport.showInfo("USB ON");
					flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(), true);
					flip.updateDevicePanel();
					flip.setConnected(true);
					// Only a successful native open records USB as the communication medium in
					// preferences. If the open returns false, the buttons and connection state
					// stay unchanged and no message is shown here.
					flip.getPreferences().putInt("communication_medium", USB_COM);
				}
			}
			//--- if CLOSE is activated
			else if(event.getActionCommand().equals("Close")) 
			{ 
				//Demo mode ON?
				if(flip.isDemo() || Java2c.closePort()) 
				{
					// Reached in demo mode or when the native close reports success; otherwise the
					// buttons and panel stay as they are.
					ApplicationSupport.showInfo("Communication OFF");
					ApplicationSupport.showStatus("");
					openButton.setEnabled(true);
					closeButton.setEnabled(false);
					flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(), false);
					flip.setConnected(false);
				}
			}
			//--- if CANCEL is activated
			else if(event.getActionCommand().equals("Cancel")) 
			{ 
				dispose(); 
				// Cancelling re-enables the USB menu item but does not close an open port.
				ApplicationSupport.getMenuItem("USB").setEnabled(true);
			}
			
			// Runs after every command, including Cancel after the dialog has been disposed.
			flip.getGui().update("USB");

			// Any action that leaves the state connected, including a demo open, closes the
			// dialog.
			if(flip.isConnected())
				dispose();
		
		}
		catch (UnsatisfiedLinkError ulError)
		{
			// A missing native library resets the connection flag and the buttons to their
			// starting state, then reports the error in a popup.
			flip.setConnected(false);
			Java2c.closePort();
			openButton.setEnabled(true);
			closeButton.setEnabled(false);
			new IspException(flip, "error", ulError.getMessage(), false).popupDialog(); 
		}
		catch(IspException exp)
		{
            // An IspException from the block is reported in a new error popup carrying the same
            // message.
            new IspException(flip, "error", exp.getMessage(), false).popupDialog();
		}
    }
//-----------------------------------------------------------------------------
}
