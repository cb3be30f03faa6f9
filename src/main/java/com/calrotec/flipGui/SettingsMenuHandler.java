package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Java2c;
import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenuItem;

/** 
 * Implementation of the actionPerformed method defined in ActionListener interface. 
 * Method is called when a menu (Main - Settings) item is activated.
 * Depending on the selection corresponding action is taken.
 */
public class SettingsMenuHandler implements ActionListener, FlipConst 
{	
	private Rs232Dlg rs232Dlg = null;
	private UsbConnectDlg usbConnectDlg = null;
	private CanSetupDlg canSetupDlg = null;
	private Flip flip;

	/**
	 * Constructor.<br>
	 */
	public SettingsMenuHandler(Flip flip)
	{
		this.flip = flip;
	}
	
	/**
	 * This method switches to desired (activated) menu item.
	 * @param event Activated menu item event.
	 */
	public void actionPerformed(ActionEvent event) 
	{
		try
		{
			flip.getLogger().info("SettingsMenuHandler itemActivated");
			flip.getGui().setCheckBoxesDefaultColor(); //reset the color of checkboxes
			// The cast assumes every source registered with this handler is a JMenuItem; any other
			// source throws ClassCastException, which the catch below does not handle.
			String menuItemName = ((JMenuItem) event.getSource()).getActionCommand();
	
			// The demo toggles form their own if chain. Their names match nothing in the chain
			// below, so they never open a dialog.
			if(menuItemName.equalsIgnoreCase("Enter Demo Mode"))
				flip.setDemo(true);
			else if(menuItemName.equalsIgnoreCase("Quit Demo Mode"))
				flip.setDemo(false);
	
			// Every comparison ignores case, so menu commands that differ only in case select the
			// same action.
			if(menuItemName.equalsIgnoreCase("Enter Debug Mode"))
				Flip.setDebug(true);
			else if(menuItemName.equalsIgnoreCase("Quit Debug Mode"))
				Flip.setDebug(false);
			else if(isRs232Selected(menuItemName)) //RS232 session will be active
			{
				// The session is switched before the dialog is built, so the dialog starts with
				// the new hardware and protocol already selected.
				setRs232Session();
				rs232Dlg = new Rs232Dlg(flip, ApplicationSupport.getDlgCenter());
			}
			else if(isUsbSelected(menuItemName)) //USB session will be active
			{
				setUsbSession();
				usbConnectDlg = new UsbConnectDlg(flip, ApplicationSupport.getDlgCenter());
			}
			else if(isCanSelected(menuItemName)) //CAN session will be active
			{
				// Only CAN passes the menu name, because that name picks the interface driver;
				// RS232 and USB each have one fixed choice.
				setCanSession(menuItemName);
				canSetupDlg = new CanSetupDlg(flip, ApplicationSupport.getDlgCenter());
			}
			else if (menuItemName.equalsIgnoreCase("preferences"))
				new PrefsDlg(flip, ApplicationSupport.getDlgCenter());
		}
		catch(UnsatisfiedLinkError ulError)
		{
			// Only a failed native link is caught here, and this class's name is given as the
			// popup's source.
			new IspException(flip, "error", ulError.getMessage()).popupDialog(this.getClass().getSimpleName()); 
		}
	}
	

	/**
	 * Method handles the CAN menu items.
	 * @param name identifies the CAN interface driver   
	 */
	public void setCanSession(String name)
	{
		// The link is always marked disconnected first, even in demo mode or for an unrecognised
		// name.
		flip.setConnected(false);
		
		// In demo mode, or for an unrecognised name, no hardware is selected and no preference is
		// written, but the rest of the method still runs.
		if(!flip.isDemo() && name != null)
		{
			if(name.equalsIgnoreCase("CALROTEC"))
			{
				// The same code goes to the native layer and to the "can_interface" preference so
				// the two stay in step.
				Java2c.selectCommHardware(CALROTEC_RS232_CAN);
				flip.getPreferences().putInt("can_interface", CALROTEC_RS232_CAN);
			}			
			else if(name.equalsIgnoreCase("IXXAT"))
			{
				Java2c.selectCommHardware(IXXAT);
				flip.getPreferences().putInt("can_interface", IXXAT);
			}
			else if(name.equalsIgnoreCase("JANZ"))
			{
				Java2c.selectCommHardware(JANZ);
				flip.getPreferences().putInt("can_interface", JANZ);
			}
			else if(name.equalsIgnoreCase("PEAK"))
			{
				Java2c.selectCommHardware(PEAK);
				flip.getPreferences().putInt("can_interface", PEAK);
			}
			else if(name.equalsIgnoreCase("SYSTEC"))
			{
				Java2c.selectCommHardware(SYSTEC_USB_CAN);
				flip.getPreferences().putInt("can_interface", SYSTEC_USB_CAN);
			}
			else if(name.equalsIgnoreCase("VECTOR"))
			{
				Java2c.selectCommHardware(VECTOR);
				flip.getPreferences().putInt("can_interface", VECTOR);
			}

		}
			
		
		ApplicationSupport.showInfo("Communication OFF");
		// The device panel stays disabled until a connection is opened again.
		flip.getGui().setGuiHierarchyEnabled(flip.getGui().getDevicePanel(), false);

		// CanSetupDlg will be reopened when Settings menu is activated 
		if(canSetupDlg != null)
		{
			canSetupDlg.dispose();
			canSetupDlg = null;
		}
		
		//Select CAN protocol from the protocol list.
		List<String> protocols = flip.getDevice().getProtocolList();
		// Only the first protocol starting with "CAN" is used, and the prefix test is
		// case-sensitive. If none matches, the previously selected protocol is kept.
		for(int i = 0; i < protocols.size(); i++)
		{
			String protocol = protocols.get(i);
			if(protocol.startsWith("CAN"))
			{
				flip.parseXmlProtocolFile(protocol);
				flip.getDevice().setSelectedProtocol(protocol);
				break;
			}
		}
	}

	
	/**
	 * Method handles the RS232 menu items.  
	 */
	public void setRs232Session()
	{
		// Same sequence as setCanSession, but with one fixed hardware code and no preference
		// written.
		flip.setConnected(false);
		if(!flip.isDemo())
			Java2c.selectCommHardware(RS232);
		
		ApplicationSupport.showInfo("Communication OFF");
		flip.getGui().setGuiHierarchyEnabled(flip.getGui().getDevicePanel(), false);

		// Rs232Dlg will be reopened when Settings menu is activated
		if(rs232Dlg != null)
		{
			rs232Dlg.dispose();
			rs232Dlg = null;
		}
		
		//Select RS232 protocol from the protocol list.
		List<String> protocols = flip.getDevice().getProtocolList();
		// The first protocol starting with "RS232" wins; with no match the selection is left
		// unchanged.
		for(int i = 0; i < protocols.size(); i++)
		{
			String protocol = protocols.get(i);
			if(protocol.startsWith("RS232")) //Select RS232 protocol
			{
				flip.parseXmlProtocolFile(protocol);
				flip.getDevice().setSelectedProtocol(protocol);
				break;
			}
		}
	}

	/**
	 * Method handles the USB menu items.
	 */
	public void setUsbSession()
	{
		// Same sequence as setRs232Session, with the USB hardware code.
		flip.setConnected(false);
		if(!flip.isDemo())
			Java2c.selectCommHardware(USB_PORT);

		ApplicationSupport.showInfo("Communication OFF");
		flip.getGui().setGuiHierarchyEnabled(flip.getGui().getDevicePanel(), false);
		
		// UsbConnectDlg will be reopened when Settings menu is activated
		if(usbConnectDlg != null)
		{
			usbConnectDlg.dispose();
			usbConnectDlg = null;
		}
				
		//Select USB protocol from the protocol list.
		List<String> protocols = flip.getDevice().getProtocolList();
		// The first protocol starting with "USB" wins; with no match the selection is left
		// unchanged.
		for(int i = 0; i < protocols.size(); i++)
		{
			String protocol = protocols.get(i);
			if(protocol.startsWith("USB"))
			{
				flip.parseXmlProtocolFile(protocol);
				flip.getDevice().setSelectedProtocol(protocol);
				break;
			}
		}
	}

	
	//******************************************************************************************
	//These methods tell which session a menu item selects.
	private boolean isRs232Selected(String menuItemName)
	{
		return menuItemName.equalsIgnoreCase("RS232");
	}

	private boolean isUsbSelected(String menuItemName)
	{
		return menuItemName.equalsIgnoreCase("USB");
	}

	private boolean isCanSelected(String menuItemName)
	{
		// These six names must match the branches in setCanSession. A name accepted here but
		// missing there opens the CAN dialog with no hardware selected.
		return menuItemName.equalsIgnoreCase("CALROTEC") || menuItemName.equalsIgnoreCase("IXXAT") || menuItemName.equalsIgnoreCase("JANZ") || 	
			   menuItemName.equalsIgnoreCase("PEAK")  || menuItemName.equalsIgnoreCase("SYSTEC")|| menuItemName.equalsIgnoreCase("VECTOR");
	}
	
	
	/** 
	 * Returns UsbConnectDlg. 
	 * @return UsbConnectDlg dialog.
	 */
	public UsbConnectDlg getUsbConnectDlg()
	{
		// May return null.
		return usbConnectDlg;
	}
}
