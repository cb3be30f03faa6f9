/*
 * Runs a device programming tool from one window: main reads the command-line flags into static
 * fields and builds this frame, and the constructor then chooses a working directory, loads the
 * error table, initializes Java2c and creates the Device and Protocol models. The Gui is built
 * later on the Swing event thread, which then calls setupPrefs to restore the selected device,
 * file logging and the recent HEX menu entries. If auto-connect is on, setupPrefs also reloads the
 * last HEX file and opens RS232, USB or CAN from the stored preferences. The parseXml methods find
 * description files under the working directory and hand them to parsers, and updateDevicePanel
 * reads every generated widget's value by running protocol commands. The debug flag, the error map
 * and the debug dialog are static, so every instance shares them.
 */
package com.calrotec.flip;

import com.calrotec.flipGui.Gui;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.MessageLog;
import com.calrotec.util.StackWindow;
import com.calrotec.util.UtilException;
import com.calrotec.xmlParsers.IAppliDependencyReducer;
import com.calrotec.xmlParsers.XmlErrorParser;
import com.calrotec.xmlParsers.XmlGuiBuilder;
import com.calrotec.xmlParsers.XmlPartParser;
import com.calrotec.xmlParsers.XmlProtocolParser;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Unqualified constants such as RS232_COM, T_1SEC and CHECK_ACK come from the implemented
 * interfaces, so the code uses them without a class prefix.
 */
public class Flip extends JFrame implements PreferenceChangeListener, 
                                           IAppliDependencyReducer,
                                           FlipConst 
{
	/* GUI related members */
	private final String []  notDisplayedDevices = { "ATOCDTARGET" ,"AT32UC3A","AT32UC3B" };
	/**
	 * Created once when the class loads and shared by all instances; it is sized and given a close
	 * listener only when the GUI is enabled, and setDebug shows or hides it.
	 */
	private static MessageLog debugDialog = new MessageLog(0);
	public static final int MAX_HEXFILES = 5;
	public static final String LAST_VISITED_HEX_DIR = "";
	private Preferences userPrefs = null;
	private boolean demo;
	/**
	 * Saved by setDemo(true) just before the status bar turns yellow, so that setDemo(false) can
	 * put the old colour back.
	 */
	private static Color originalInfoBackGround;
	
	/* Application members */
	private Logger logger = null;
	private Gui flipGui = null;
	private boolean connected;
	/**
	 * Static, but each constructor replaces it with an empty map; setErrorMap fills it and
	 * parseErrorFile copies its entries to Java2c.
	 */
	private static Map<String, String> errorMap = null;
	/**
	 * Set by the -debug flag or by setDebug, and it gates dataLog output and the buffer dump in
	 * parseXmlPartFile.
	 */
	private static boolean debug =  false;
	/**
	 * Set by -reset; setupPrefs then clears the whole preference node and ends the process.
	 */
	private static boolean resetPrefs = false;
	
	private Device device = null;
	private Protocol protocol = null;
	/**
	 * Stays null until parseXmlGuiFile finds a GUI file; updateDevicePanel returns early while it
	 * is null.
	 */
	private XmlGuiBuilder xmlGuiBuilder;

	private boolean guiEnabled = true;

	private File lastLoadedHexFile;
	private long lastTimeModifiedHexFile;

	/**
	 * Base folder for the PartDescriptionFiles, ProtocolDescriptionFiles and GuiDescriptionFiles
	 * folders, fixed once in the constructor.
	 */
	private String workingDir ;

	/**
	 * Attached to the logger only while file logging is on; closeLogFile and useFileLogging(false)
	 * close it.
	 */
	private FileHandler logfile = null;
	private boolean logToFile;


	/************************************************************************/
	/* Constructor                                                          */
	/************************************************************************/
	public Flip(boolean demo,boolean guiEna) throws IspException, AWTException {

		super();

		// Every preference key this class reads or clears, from SelectedDevice to can_bitrate,
		// lives in this one per-package node.
		userPrefs = Preferences.userNodeForPackage(Flip.class);
		errorMap = new HashMap<String, String>(0);
		connected = false;
		workingDir = null;
		this.demo = demo;
		guiEnabled = guiEna;
		logToFile = false;
		lastLoadedHexFile = null;
		lastTimeModifiedHexFile = 0;
		// Lets the Runnable below pass this frame to Gui, because inside the anonymous class
		// "this" is the Runnable.
		final Flip appli = this;
		
		try {
	        logger = Logger.getLogger("com.calrotec.flip");
			// FINEST lets every fine() message reach the handlers, so a handler's own level
			// decides what gets written.
			logger.setLevel(Level.FINEST);
			
		} catch (SecurityException e) {
			
			new IspException(this, "error", e.getMessage(), false).popupDialog();
		}
		


		// Set working dir. If flip finds that it's executed from flip.exe , it gets the java classpath 
		// property and works with that directory. Otherwise flip.exe was not used and flip.jar is used directly
		// so it gets user dir and works with that directory.
		String sClassPath = System.getProperties().getProperty("java.class.path");
		logger.fine("java.class.path = "+sClassPath);
		// With a class path such as bin/flip.exe, the working directory becomes bin.
		if (sClassPath.endsWith("flip.exe")) {
			workingDir = new File(sClassPath).getParent();
		}
		else
		{
			workingDir = System.getProperty("user.dir");
		}

		logger.fine("Working directory = "+workingDir);
		
	
		// Closing the debug dialog calls setDebug(false), which also resets the menu item label.
		if (guiEna)
		{
			debugDialog.setSize(new Dimension(400, 600));
			debugDialog.setTitle("Flip Debug");
			debugDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			debugDialog.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent we) {
					Flip.setDebug(false);
				}
			});
		}
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Disposing the main frame fires windowClosed, so closing the window always ends in
		// applicationExit and System.exit.
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent we) {
				applicationExit();
			}
		});
		
		String imgPath = "/images/flip_logo.gif";
		URL url = getClass().getResource(imgPath);
		setIconImage(Toolkit.getDefaultToolkit().getImage(url));
		
		// Must run after demo is assigned, because parseErrorFile skips the copy to Java2c in demo
		// mode, and after errorMap is created.
		parseErrorFile();
		new Java2c(this);
		Java2c.init(this,guiEna);
		
		// The stored timeout is applied only when Timeout is true, and TimeoutValue defaults to
		// 10.
		boolean bTimeout = userPrefs.getBoolean("Timeout", false);
		if (bTimeout) {
			int nTimeoutValue = userPrefs.getInt("TimeoutValue", 10);
			Java2c.setTimeOut(nTimeoutValue);
		}
		
		// Created before the GUI Runnable is queued, because Gui and setupPrefs use both models.
		device = new Device(this);
		protocol = new Protocol(this);
		
		// The Gui is built later on the event thread, so flipGui is still null when the
		// constructor returns, and any method that uses it must wait for this Runnable.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (guiEnabled)
				{
					flipGui = new Gui(appli);
					try {
						// Level 0 is the full restore, including the previously selected device.
						setupPrefs(0);
					} catch (IspException e) {
						new IspException(null, "error", e.getMessage(), false).popupDialog();
					} catch (AWTException e) {
						new UtilException(e, null); 
					}
					
				}
			} 
		});
		
		
	}
	
	

	/************************************************************************/
	/* Main                                                                 */
	/************************************************************************/
	public static void main(String[] args) throws IspException {

		try {
			
			// The reflective exceptions caught below come from this look-and-feel call.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			String title = "Flip - Exception Stack";
			// StackWindow becomes the handler for exceptions that no thread catches.
			Thread.UncaughtExceptionHandler handler = new StackWindow(title,400,200);
			Thread.setDefaultUncaughtExceptionHandler(handler);
			boolean demo = false;
			// -debug and -demo must match exactly, -reset matches in any case, and unknown
			// arguments are ignored.
			if (args != null) {
				for (int i = 0; i<args.length; i++) {
					if (args[i].equals("-debug")) {
						debug = true;
					}
					if (args[i].equals("-demo")) {
						demo = true;
					}
					if (args[i].equalsIgnoreCase("-reset")) {
						resetPrefs = true;
					}
				}
			}
			new Flip(demo,true);
			
		}  catch (ClassNotFoundException e) {
			
			new IspException(null, "error", e.getMessage(), false).popupDialog();
			
		} catch (InstantiationException e) {
			
			new IspException(null, "error", e.getMessage(), false).popupDialog();
			
		} catch (IllegalAccessException e) {
			
			new IspException(null, "error", e.getMessage(), false).popupDialog();
			
		} catch (UnsupportedLookAndFeelException e) {
			
			new IspException(null, "error", e.getMessage(), false).popupDialog();
			
		} catch (Exception e) {
			
			// Also catches the IspException and AWTException the constructor may throw, so each
			// startup failure ends in a dialog.
			new IspException(null, "error", e.getMessage(), false).popupDialog();
		}
		
	} // main ()
	
	
	/************************************************************************/
	/* Public methods                                                       */
	/************************************************************************/
	public void dataLog(String data) {
		// Messages are dropped unless debug mode is on.
		if (debug) {
			debugDialog.addMessage("Info", data);
		}
	}
	
	public Gui getGui() {
		return flipGui;
	}

	public boolean isGuiEnabled()
	{
		return this.guiEnabled;
	}
	
	
	/************************************************************************/
	/* XML Parsers                                                          */
	/************************************************************************/
	
	public void parseXmlPartFile(String deviceName) {

		// A device name X resolves to workingDir/PartDescriptionFiles/X.xml.
		File xmlFilePath = new File(workingDir+
								    File.separatorChar+
								    "PartDescriptionFiles"+
								    File.separatorChar+
								    deviceName+".xml");
		
		if (xmlFilePath.exists() == false) {
			String mssg = xmlFilePath.getAbsolutePath() + " file not found.";
			new IspException(this, "error", mssg, true).popupDialog();
		}

		// here the device fields (already new ones) are repopulated
		new XmlPartParser(this,xmlFilePath);	
		if (debug == true) {
			System.out.println("memoryBuffers = "+device.getBuffers());
		}

		if (guiEnabled)
		{
			flipGui.getDevicePanel().revalidate();
			
			// The select button appears only with at least two visible memories, and it names the
			// first visible buffer from index 1 up that has a name; with Flash at 0 and a visible
			// EEPROM at 1 it reads "Select EEPROM".
			if (device.getVisibleMemoriesNumber() >= 2) 
			{
				flipGui.setSelectMemoryButtonVisible(true);
				
				for (int i=1;i<device.getNumberMemories();i++)
				{
					
					if ((device.getBufferName(i) == null)) continue;
					
					if (device.getBuffer(i).isVisible() == true)
					{
						flipGui.setSelectMemoryButtonText("Select "+device.getBufferName(i));
						break;
					}
				}
			} else {
				flipGui.setSelectMemoryButtonVisible(false);
			}
		}
		// Buffer 0 becomes current, so the size, range, checksum and name read below all describe
		// that buffer.
		device.setCurrentBuffer(0);
		int bufSize = device.getBufferSize();
		
		if (guiEnabled)
		{
			// Integer division truncates: 65536 bytes shows "64 KB", and anything under 1024 bytes
			// shows "0 KB".
			flipGui.setBufferSizeLabel(Integer.toString(bufSize/1024) + " KB");
			String sAmin = Integer.toHexString(device.getBufferAddrMin()).toUpperCase();
			String sAmax = Integer.toHexString(device.getBufferAddrMax()).toUpperCase();
			// toHexString does not pad, so a range from 0 to 65535 reads "0x0 - 0xFFFF".
			flipGui.setBufferRangeLabel("0x"+sAmin + " - 0x" + sAmax);
			flipGui.updateCheckSum(device.getBufferCheckSum());
			flipGui.getBufferInfoPanel().updateTitle(device.getBufferName() + " Buffer Information");
			if (flipGui.getBufEditDlg() != null)
				flipGui.getBufEditDlg().onBufferChange(0);
		}
		
	} // parseXmlPart
	
	
	public void parseXmlProtocolFile(String sProtocol) {

		 File ptclFilePath = null;
		 // An empty working directory gives a relative path, which resolves against the process's
		 // current directory.
		 if (workingDir.equals("")) {
			 ptclFilePath = new File("ProtocolDescriptionFiles"+
			     		 					    File.separatorChar+
			     		 					    sProtocol+".xml");

		 } else {
			 ptclFilePath = new File(workingDir+
									    File.separatorChar+
									    "ProtocolDescriptionFiles"+
									    File.separatorChar+
									    sProtocol+".xml");

		 }
			
		if (ptclFilePath.exists() == false) {
			String mssg = ptclFilePath.getAbsolutePath() + " file not found.";
			new IspException(this, "error", mssg, true).popupDialog();
		}

		logger.fine(ptclFilePath.getAbsolutePath());
		
		// Clearing first means the new file's commands replace the previous protocol's set instead
		// of adding to it.
		protocol.clearCommandSet();		
		new XmlProtocolParser(this,ptclFilePath);	
		
	} // parseXmlPtcl()
	
	public void parseXmlGuiFile(String fileName) {

		File guiFilePath = null;
		if (workingDir.equals("")) {
			guiFilePath = new File("GuiDescriptionFiles"+
									  File.separatorChar+
									  fileName);
		} 
		else 
		{
			guiFilePath = new File(workingDir+
								  File.separatorChar+
								  "GuiDescriptionFiles"+
								  File.separatorChar+
								  fileName);
		}
			
		if (guiFilePath.exists() == false) {
			String mssg = guiFilePath.getAbsolutePath() + " file not found.";
			new IspException(this, "error", mssg, true).popupDialog();
		} else {
			// The builder places its widgets on the Gui's device panel, so flipGui must already
			// exist; updateDevicePanel later reads these widgets.
			xmlGuiBuilder = new XmlGuiBuilder(this, flipGui.getDevicePanel(), guiFilePath);
		}
	} // parseXmlGuiFile()


	
	/************************************************************************/
	/* Application Methods                                                  */
	/************************************************************************/
	
	public List<String> getDevicesList() {
		if (device == null) System.out.println("getDevicesList: device = null");
		return device.getDevices();
	}
	
	/**
	 * Drops every name that starts with one of the notDisplayedDevices prefixes. Removals are
	 * gathered in a second list first, because removing inside the for-each loop would throw
	 * ConcurrentModificationException.
	 */
	public List<String> getDevicesFilteredList() {
		if (device == null) System.out.println("getDevicesList: device = null");
		List<String> devices = device.getDevices();
		
		List<String> devicesToBeRemoved = new ArrayList<String>();
		for (String device : devices)
		{
			for (String notDisplayedDevice : notDisplayedDevices)
			{
				if (device.startsWith(notDisplayedDevice)) 
				{
					devicesToBeRemoved.add(device);
					break;
				}
			}
		}
		
		for (String toBeRemoved : devicesToBeRemoved)
		{
			// The list Device returned is changed in place, and each matching entry, including
			// duplicates, is removed once per time it was collected.
			devices.remove(toBeRemoved);
		}
		
		
		return devices;
	}
	
	/**
	 * Searches the unfiltered list, so the index follows getDevicesList order, and -1 means the
	 * name is absent.
	 */
	public int getDeviceIndex(String deviceName) {
		
		List list = getDevicesList();
		int idx=-1;
		for (int i=0;i<list.size();i++) {
			if (((String)list.get(i)).equals(deviceName)) {
				idx = i;
				break;
			}
		}
		return idx;
	}
	
	/**
	 * Order matters: the exit message is logged and the file closed first, native resources are
	 * released only outside demo mode, and System.exit(0) ends the JVM even if other windows are
	 * still open.
	 */
	public void applicationExit() { 

		closeLogFile();
		
		if (isDemo() == false) {
			Java2c.quit();
		}
		
		debugDialog.setVisible(false);
		debugDialog.dispose();
		
		System.exit(0);
	}
	
	public void closeLogFile() {
		
		logger = getLogger();
		
		if (logger != null) {

			// Logged before the handler closes, so the exit line still reaches flip.log.
			logger.log(Level.INFO, "Exit application");

			if (logfile != null) {
				logfile.close();
			}
		
		}
	
	}

	public Logger getLogger() {
		return logger;
	}

	public void useFileLogging(boolean log) {

		try {
			logToFile = log;
			if (logToFile) {
				// The relative name puts flip.log in the process's current directory, not in
				// workingDir; setupPrefs opens the same file when the Logging preference is set.
				logfile = new FileHandler("flip.log");
				logfile.setFormatter(new SimpleFormatter());
				logger.addHandler(logfile);
			} else if (logfile != null) {
				logger.removeHandler(logfile);
				logfile.close();
				logfile = null;
			}
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Marks a USB session and opens the port with the vendor constant and the device's PID. Only
	 * on success does it enable the main panel, read the device values, set the connected flag and
	 * tell the Gui "USB".
	 */
	private void setupFromUsbPrefs() throws IspException {
	
		getGui().getSettingsMenuHandler().setUsbSession();
		// On failure this returns without touching the GUI or the connected flag.
		if (!Java2c.openUsbPort(CALROTEC_USB_VID, getDevice().getUsbPid())) {
			getLogger().fine("open USB FAIL");
			return ;
		}
		
		getLogger().fine("open USB PASS");
		ApplicationSupport.showInfo("USB ON");
		getGui().setGuiHierarchyEnabled(getGui().getMainPanel(),true);
		updateDevicePanel();
		setConnected(true);
		getGui().update("USB");
		
		
	}
	
	private void setupFromRs232Prefs() throws IspException {
		
		String sPort = null;
		
		getGui().getSettingsMenuHandler().setRs232Session();
		
		// get comport number
		if (isRunningWindows()) {
			// Defaults depend on the OS: COM1 on Windows, /dev/ttyS0 elsewhere.
			sPort = getPreferences().get("Rs232Port", "COM1");
		} else {
			sPort = getPreferences().get("Rs232Port", "/dev/ttyS0");
		}
		
		// get baudrate
		String sBaud = getPreferences().get("Rs232Baud", "19200");
		// Parsed in base 10, so the default "19200" gives 19200; a non-numeric value throws
		// NumberFormatException, which none of setupPrefs' catch clauses cover.
		int baud = Integer.parseInt(sBaud, 10);
		
		// try to open the comport using these parameters
		if (!Java2c.openRs232Port (sPort, baud)) {
			// A failed open returns quietly and leaves the connected flag unchanged.
			return;
		}
		
		// check Auto-ISP status
		boolean bAutoIsp = getPreferences().getBoolean("AutoIsp", false);
		// The auto-ISP reset and PSEN levels are set before syncTarget, so they apply to the
		// connection attempt.
		if (bAutoIsp) {
			boolean bRstHi = getPreferences().getBoolean("ResetHi", false);
			boolean bPsenLo = getPreferences().getBoolean("PsenLo", false);
			Java2c.setAutoIsp(bRstHi, bPsenLo);
		}
		
		// try to connect to target
		if (!Java2c.syncTarget ()) {
			return;
		} 
	
		ApplicationSupport.showInfo(sPort + " - " + baud);
		getGui().setGuiHierarchyEnabled(getGui().getMainPanel(),true);
		updateDevicePanel();
		setConnected(true);
		getGui().update("RS232");
	}
	
	private void setupFromCanPrefs() throws IspException
	{
		// get can interface
		int can = userPrefs.getInt("can_interface", -1);
		
		// get can node
		String snode = userPrefs.get("can_node", "FF");
		// Node and crystal are stored as hex text: the default "FF" gives node 255 and "00" gives
		// crystal 0.
		int node = Integer.parseInt(snode, 16);
		
		// get can crystal
		int cris = Integer.parseInt(userPrefs.get("can_cris", "00"), 16);
		
		// get can bitrate
		int bitRate = userPrefs.getInt("can_bitrate", 500);
		
		// connect to can interface
		getGui().getSettingsMenuHandler().setCanSession(null);
		Java2c.selectCommHardware(can);
		// A false result only skips the info message; the CAN command update and node selection
		// still run.
		if (Java2c.initCan (bitRate, cris, 115200)) {
			ApplicationSupport.showInfo("CAN Interface ON");
		}
		
		 //update Can Commands
		 getProtocol().updateCanCmds(cris);
		
		
		//connect to can node
		if (Java2c.selectCanNode(node)) {
					
			ApplicationSupport.showInfo("Node "+ snode+" ON");

			getGui().setGuiHierarchyEnabled(getGui().getMainPanel(), true);
			updateDevicePanel();
			setConnected(true);
			getGui().update("CAN");
		}
		else if (Java2c.selectCanNode(node))
		{
			ApplicationSupport.showInfo("Node "+ snode+" ON");

			getGui().setGuiHierarchyEnabled(getGui().getMainPanel(), true);
			updateDevicePanel();
			setConnected(true);
			getGui().update("CAN");
		}
		else
		{
			ApplicationSupport.showInfo("Node "+ snode+" OFF");
			getGui().setGuiHierarchyEnabled(getGui().getMainPanel(), false);
			setConnected(false);
		} 
	}
	
	
	/**
	 * setupLevel below 1, as the constructor passes, also restores the selected device; higher
	 * levels skip to logging, recent files and auto-connect.
	 */
	public void setupPrefs(int setupLevel) throws IspException, AWTException
	{
		
		
		// The reset branch runs at any setup level and never returns, because System.exit follows
		// the clear.
		if (resetPrefs)
		{
			try {
				userPrefs.clear();
			} catch (BackingStoreException e) {
				JOptionPane.showMessageDialog(null, e.getMessage(),"Calrotec Flip", JOptionPane.ERROR_MESSAGE);
			}
			System.exit(0);
		}
		
		try 
		{
			
			if (setupLevel < 1) 
			{
				device.setName( userPrefs.get("SelectedDevice", "") );
				// An empty SelectedDevice returns at once, which skips logging, the recent-file
				// menu and auto-connect.
				if (device.getName().equals("")) return;
				
				device.reset();
				flipGui.update("SelectDevice");
			}
			
			logToFile = getPreferences().getBoolean("Logging", false);
			if (logToFile) {
				logfile = new FileHandler("flip.log");
				logfile.setFormatter(new SimpleFormatter());
				logger.addHandler(logfile);
			}
			
			ActionListener mih = null;
			
			
			// HexFilesList is semicolon-separated: "a.hex;b.hex" gives two entries, and entries
			// whose file no longer exists get no menu item.
			String [ ] hexFilesListArray = userPrefs.get("HexFilesList", "").split(";");
			for (int i=0;i<hexFilesListArray.length;i++){
				File fi = new File(hexFilesListArray[i]);
				if( fi.exists()){
					// The current menu is set before each dynamicAdd so that every item lands
					// under "Recent HEX Files".
					ApplicationSupport.setCurrentMenu("Recent HEX Files");
					mih = flipGui.getFileMenuHandler();
					if (mih != null) {
						ApplicationSupport.dynamicAdd( new JMenuItem(hexFilesListArray[i]),  mih);
					}
				}
			}
			
			

			// check for Auto Connect
			if (isAutoConnectActivated() == true) 
			{
                
				// reload the last parsed HEX file before connecting
                if (device.getBufferProgRangeType() == AddressRangeType.HEXFILE)
				{

                	// Only read when the buffer's programming range comes from the HEX file; a
                	// file that has vanished is cleared from both the panel and lastLoadedHexFile.
                	String hexPath = getPreferences().get("last_parsed_hex_file", null);
					if (hexPath != null) 
					{
						getLogger().fine("HEX file: "+hexPath);
						File hexf = new File(hexPath);
						if (hexf.exists()) 
						{
							device.parseHexFile(hexf);
						} else 
						{
							StringBuilder mssg = new StringBuilder(hexf.getAbsolutePath());
							mssg.append("\n\nThis file does not exist any more.");
							JOptionPane.showMessageDialog(null, 
														  mssg, 
														  "Calrotec Flip", 
														  JOptionPane.WARNING_MESSAGE);
							getGui().getBufferInfoPanel().setHexFilePath(null);
							setLastLoadedHexFile(null);
						}
					}
				}

				String ptcl = getPreferences().get("protocolPrefs", "RS232_S00");
				// The protocol is created before any port opens, with RS232_S00 as the default.
				Java2c.createProtocol(ptcl);
				
				// -1 or any other value opens nothing.
				int comMedium = userPrefs.getInt("communication_medium", -1);
				// The stored medium is compared with the constants; -1 and any unmatched value
				// open nothing.
				switch (comMedium) {
				
					case -1 : {
						break;
					}
					case RS232_COM : {
						setupFromRs232Prefs();
						break;
					}
					case USB_COM : {
						setupFromUsbPrefs();
						break;
					}
					case CAN_COM : {
						setupFromCanPrefs();
						break;
					}
				}

			}

		} catch (UnsatisfiedLinkError ex) {

			// Java raises UnsatisfiedLinkError when a native method cannot be linked; any port
			// already open is then closed and the connected flag cleared.
			new IspException(this, "error", ex.getMessage(), false).popupDialog();
			if  (isConnected()) {
				setConnected(false);
				Java2c.closePort();
			}
			
		} catch (IspException e) {
			new IspException(this, "error", e.getMessage(), false).popupDialog();
		} catch (SecurityException e) {
			new IspException(this, "error", e.getMessage(), false).popupDialog();
		} catch (IOException e) {
			new IspException(this, "error", e.getMessage(), false).popupDialog();
		}

	}
	
	private boolean isAutoConnectActivated() {
		
		// Auto-connect is off unless the preference was explicitly stored as true.
		return userPrefs.getBoolean("automatic_connection_on_start", false);
	}

	public void preferenceChange(PreferenceChangeEvent pe) {
		
		// The key is read and discarded, so preference changes trigger no action here.
		pe.getKey();
		
	}
	
	private void parseErrorFile () {
		
		// Relative to the current directory, not workingDir, unlike the other description files.
		String errorFilePath = "ProtocolDescriptionFiles"+File.separator+"Errors.xml";
		new XmlErrorParser(errorFilePath);
		
		// transfer error TAGs from XML Error file to error map of java2c 
		if (demo == false) {
			Object [] sa = errorMap.keySet().toArray();
			for (int idx=0; idx < sa.length; idx++) {
				Java2c.appendErrorMap((String)sa[idx], errorMap.get(sa[idx]));
			}
		}

	}

	public boolean isDemo() {
		return demo;
	}
	
	public static boolean isDebug() {
		return debug;
	}
	
	public static boolean isRunningWindows() {

		return System.getProperty("os.name").startsWith("Windows");

	}

	public void throwException(String title, String mssg) {
		
		// The dialog type is always "error"; only the title varies.
		new IspException(this, "error", mssg, true).popupDialog(title);
	}

	/**
	 * Both branches blank the info and status lines first. Turning debug on also adds the tools
	 * pane, relabels the menu item and switches Java2c to debug mode.
	 */
	public static void setDebug(boolean dbg) {
		debug = dbg;
		ApplicationSupport.showInfo(" ");
        ApplicationSupport.showStatus(" ");
		if (dbg) {
			
			debugDialog.addToolsPane();
			JMenuItem jmi = ApplicationSupport.getMenuItem("Enter Debug Mode");
			jmi.setText("Quit Debug Mode");
			jmi.setActionCommand("Quit Debug Mode");
			Java2c.setDebugMode(dbg);

		} else {
			
			JMenuItem jmi = ApplicationSupport.getMenuItem("Enter Debug Mode");
			jmi.setText("Enter Debug Mode");
			jmi.setActionCommand("Enter Debug Mode");
		}
		
		debugDialog.setVisible(dbg);

	}

	public void setDemo(boolean demo) {

		this.demo = demo;
		ApplicationSupport.showInfo(" ");
        ApplicationSupport.showStatus(" ");
		if (demo) {
			ApplicationSupport.showInfo("Communication OFF");
			
			// Captured before the yellow is applied, otherwise the restore would bring back
			// yellow.
			originalInfoBackGround = ApplicationSupport.getStatusBackground();
			ApplicationSupport.setStatusBackground(Color.YELLOW);

			JMenuItem jmi = ApplicationSupport.getMenuItem("Enter Demo Mode");
			jmi.setText("Quit Demo Mode");
			jmi.setActionCommand("Quit Demo Mode");

		} else {
			ApplicationSupport.setStatusBackground(originalInfoBackGround);

			JMenuItem jmi = ApplicationSupport.getMenuItem("Enter Demo Mode");
			jmi.setText("Enter Demo Mode");
			jmi.setActionCommand("Enter Demo Mode");
		}
		
	}

	public Preferences getPreferences() {
		return userPrefs;
	}

	public void setConnected(boolean conn) {
		connected = conn;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setErrorMap(String key, String value) {
		// A later value for the same key replaces the earlier one.
		errorMap.put(key, value);
	}

	public List <JComponent> getDevicePanelWidgets() {
		return xmlGuiBuilder.getWidgets();
	}

	public void updateDevicePanel() {

		String cmdName = null;
		String cmdSelectMemoryName = null;
		String cmdExec = null;
		String memoryType = null;
		// Saved before the loop, because the select_memory commands sent inside it change the
		// target's active memory; the end of the method restores this buffer.
		int idx=device.getCurrentBufferIdx();
		
		if (xmlGuiBuilder == null) {
			return;
		}

		List <JComponent> widgets = xmlGuiBuilder.getWidgets();
		
		for (int i=0; i<widgets.size(); i++) {
			
			JComponent widget = widgets.get(i);
			
			if (widget == null) continue;
			
			// Demo mode fills placeholders without sending commands: text fields get "FF", and a
			// radio button whose action command is "level 0" is selected.
			if (demo) {
				
				if (widget instanceof JTextField) {
					((JTextField) widget).setText("FF");
				} else if (widget instanceof JFormattedTextField) {
					((JFormattedTextField) widget).setText("FF");
				} else if (widget instanceof javax.swing.JRadioButton) {
					if (((JRadioButton) widget).getActionCommand().equalsIgnoreCase("level 0")) {
						((JRadioButton) widget).setSelected(true);
					}
				}
			
				continue;
				
			}
			
			// First select the memory index corresponding to the command
			cmdSelectMemoryName = "read_" + widget.getName() + "_memoryType";
			memoryType = protocol.getCommand( cmdSelectMemoryName);
			
			// Get the command corresponding to the widget
			cmdName = "read_" + widget.getName();
			cmdExec = protocol.getCommand( cmdName);
			
			// Widgets with no read command keep their current content.
			if (cmdExec == null) {
				continue;
			}
			if (demo) {
				continue;
			}
			String sResult = null;		
			// A memory type such as eeprom sends "select_memory_eeprom" first, and its reply is
			// not stored.
			if (memoryType != null ) {
				// First select the corresponding memory
				String selectMemName = "select_memory_"+memoryType;
				String selectMemExec = protocol.getCommand(selectMemName);
				Java2c.execCmd(selectMemExec,protocol.getExpectedNumChars(selectMemName),T_1SEC,NO_STORE_REPLY,CHECK_ACK);
			}

			try {
				Java2c.execCmd(cmdExec,protocol.getExpectedNumChars(cmdName),T_1SEC,STORE_REPLY,CHECK_ACK);
				
				sResult = Java2c.getResult();
				
				// JFormattedTextField is tested first because it is a JTextField subclass;
				// otherwise it would fall into the version-formatting branch.
				if (widget instanceof JFormattedTextField) {
					((JTextField) widget).setText(sResult);
				
				} else if (widget instanceof JTextField) {
					
					// Update the version number on GUI
					if (cmdName.equals("read_boot_loader_version"))
					{
						// A reply of "23" becomes "1.2.3", which needs at least two characters.
						sResult = "1." + sResult.substring(0, 1) 
								  + "." + sResult.substring(1, 2); 
					}
					((JTextField) widget).setText(sResult);
		
				} else if (widget instanceof javax.swing.JComboBox) {
					
					// Simulate an action event on the combo box
					ActionListener actionListeners [] = ((JComboBox) widget).getActionListeners();
					// The reply becomes the action command of an event sent to the combo box's
					// first listener, so the box needs at least one listener.
					actionListeners[0].actionPerformed(new ActionEvent(widget,  ActionEvent.ACTION_PERFORMED, sResult));
					
				}
				
			} catch (UnsatisfiedLinkError ex) {
				
				// A link failure is shown in red in the status bar, and the loop moves on to the
				// next widget.
				ApplicationSupport.showStatus(ex.getMessage(), Color.RED);
				
			}
			
		} // for i...
		
		// return to the initial buffer selected
		device.setCurrentBuffer(idx);
		// Sends the select command again for the saved buffer, so the target's active memory
		// matches the model again.
		selectMemory(idx);
		
	}
	
	/**
	 * Builds the command from the current buffer's lowercased name, so EEPROM gives
	 * "select_memory_eeprom". Nothing is sent when no such command exists or in demo mode, and
	 * flipGui must already be built.
	 */
	public void selectMemory() {
		
		String bufName = device.getBufferName().toLowerCase();

		// First select the corresponding memory
		StringBuilder cm = new StringBuilder("select_memory_");
		cm.append(bufName);

		String cmd = flipGui.getFlipRef().getProtocol().getCommand ( cm.toString() );
		
		if ((cmd != null) && (!flipGui.getFlipRef().isDemo())) {
            Java2c.execCmd(cmd, protocol.getExpectedNumChars(cm.toString()), T_1SEC, NO_STORE_REPLY, CHECK_ACK );
        }
        
	} 
	
	/**
	 * Same as selectMemory(), but for the buffer at idx rather than the current one.
	 */
	public void selectMemory(int idx) {
		
		String bufName = device.getBufferName(idx).toLowerCase();

		// First select the corresponding memory
		StringBuilder cm = new StringBuilder("select_memory_");
		cm.append(bufName);

		String cmd = flipGui.getFlipRef().getProtocol().getCommand ( cm.toString() );
		
		if ((cmd != null) && (!flipGui.getFlipRef().isDemo())) {
            Java2c.execCmd(cmd, protocol.getExpectedNumChars(cm.toString()), T_1SEC, NO_STORE_REPLY, CHECK_ACK );
        }
        
	} 
	
	public Device getDevice() {
		return device;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}
	
	public File getLastLoadedHexFile() {
		return lastLoadedHexFile;
	}

	public void setLastLoadedHexFile(final File lastLoadedHexFile) {
		this.lastLoadedHexFile = lastLoadedHexFile;
	}

	public long getLastTimeModifiedHexFile() {
		return lastTimeModifiedHexFile;
	}

	public void setLastTimeModifiedHexFile(final long lastTimeModifiedHexFile) {
		this.lastTimeModifiedHexFile = lastTimeModifiedHexFile;
	}

	public String getWorkingDir() {
		return workingDir;
	}
}
