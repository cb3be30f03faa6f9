/*
 * Builds and drives the main window of a device-programming tool: the constructor stacks a menu
 * bar, a toolbar, a main panel (execution, buffer info and device panels) and a status area in one
 * vertical box inside the Flip window. Toolbar buttons do no work themselves; actionPerformed
 * looks up the menu item with the matching label and clicks it, so the File, Buffer, Device,
 * Settings and Help handlers built in createMenus carry out each command. update switches what is
 * enabled: choosing a device resets the connection and enables the buffer and communication
 * choices, and a communication change enables the device operations only if Flip reports a
 * connection. Other classes reach the panels, handlers and dialogs through the getters and
 * setters, and report buffer edits through onBufferChange.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Java2c;
import com.calrotec.util.ApplicationSupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class Gui implements FlipConst, ActionListener
{

  /**
   * Window size in pixels, passed to ApplicationSupport.launch and to the panel constructors in
   * setMainPanel, and used as the fixed area that redraw repaints.
   */
  private static final int WINDOWW = 620;
  private static final int WINDOWH = 520;
  /**
   * Both offsets are subtracted in setMainPanel when sizing the device panel; with a window height
   * of 520, HEIGHT_OFFSET leaves the device panel 400 pixels tall.
   */
  public static final int WIDTH_OFFSET = 5;
  public static final int HEIGHT_OFFSET = 120;

  // Set up the colors for the checkboxes.
  public static Color[] FlipColors = new Color[16]; static {
    // Sixteen entries are filled once by the static initializer when the class loads, so valid
    // indices are 0 to 15 and any other index throws ArrayIndexOutOfBoundsException. The array is
    // public and not final, so any class can replace an entry or the whole array.
    FlipColors[0] = new Color(192, 220, 192);
    FlipColors[1] = new Color(255, 255, 183);
    FlipColors[2] = new Color(223, 200, 225);
    FlipColors[3] = new Color(180, 255, 255);
    FlipColors[4] = new Color(230, 250, 250);
    FlipColors[5] = new Color(232, 240, 240);
    FlipColors[6] = new Color(180, 255, 230);
    FlipColors[7] = new Color(152, 240, 220);
    FlipColors[8] = new Color(235, 245, 128);
    FlipColors[9] = new Color(128, 245, 235);
    FlipColors[10] = new Color(220, 230, 170);
    FlipColors[11] = new Color(170, 230, 220);
    FlipColors[12] = new Color(198, 232, 250);
    FlipColors[13] = new Color(250, 232, 198);
    FlipColors[14] = new Color(183, 255, 255);
    FlipColors[15] = new Color(220, 240, 152);
  }

  /**
   * Created in createMenus during construction and handed out by getBufferMenuHandler; it is null
   * only before the constructor reaches createMenus.
   */
  private BufferMenuHandler bufferMenuHandler;
  /**
   * Set to the FileMenuHandler built in createMenus, the same object that serves the Load HEX
   * File, Save Buffer As and Exit menu items.
   */
  private ActionListener fileMenuHandler = null;

  private JMenuBar menuBar = null;
  private JPanel mainPanel;
  private ExecPanel execPanel;
  private BufferInfoPanel bufferInfoPanel;
  private JPanel devicePanel;
  private TitledBorder titledBorder;
  private JToolBar toolBar = null;
  private Flip flip;
  /**
   * Popup shown from the Communication toolbar button; it holds its own copies of the
   * communication items, with labels ending in a space so they differ from the menu bar entries.
   */
  private JPopupMenu commPopupMenu = null;
  /**
   * Kept as a field because createCommPopupMenu attaches the popup listener to it after addButtons
   * has created it.
   */
  private JButton commButton = null;
  /**
   * The handler behind the popup menu only; the Settings menu in the menu bar gets a separate
   * SettingsMenuHandler instance, so getSettingsMenuHandler does not return the one used by the
   * menu bar.
   */
  private SettingsMenuHandler settingsMenuHandler = null;

  /**
   * Shared by all three getWidgets overloads and by every Gui instance; each call appends to it,
   * so entries pile up across calls until clearWidgetsList empties it.
   */
  private static List<JComponent> widgets = new ArrayList<>(0);

  private LpcHwCondDlg lpcHwCondDlg = null;
  private OscSetupDlg oscSetupDlg = null;

  private BufEditDlg bufEditDlg = null;
  private BufOptDlg bufOptDlg = null;

  /**
   * Stored and returned as given; nothing in this class reads it.
   */
  private JDialog activeDialog;

  /**
   * The steps below run in a fixed order: createCommPopupMenu attaches its listener to commButton,
   * which exists only after addButtons has run, and setMainPanel must create mainPanel before the
   * box adds it.
   */
  public Gui(Flip parent)
  {
    flip = parent;
    getFlipRef().getLogger().fine("Gui constructor");

    // Use ApplicationSupport to set up the application window.
    ApplicationSupport.launch(getFlipRef(), "Calrotec Flip", WINDOWW, WINDOWH);

    // Some components are used later so they are kept in member elements.
    setMainPanel(WINDOWW, WINDOWH);

    // One vertical box stacks, top to bottom, the menu bar, the toolbar, the main panel and the
    // status area; the menu bar is added as an ordinary child of this box rather than through
    // setJMenuBar.
    Box vbox = new Box(BoxLayout.PAGE_AXIS);

    // Add a MenuBar.
    JMenuBar menu = createMenus(vbox);
    vbox.add(menu);

    // Add a toolbar.
    toolBar = new JToolBar("Still draggable");
    // A left-aligned FlowLayout keeps the buttons and separators in a single row;
    // setFloatable(false) means the toolbar cannot be dragged off, whatever its title says.
    toolBar.setLayout(new FlowLayout(FlowLayout.LEFT));
    toolBar.setFloatable(false);
    toolBar.setRollover(true);
    addButtons(toolBar);
    vbox.add(toolBar);

    // Set up the section where the main panels are displayed
    createCommPopupMenu();
    vbox.add(mainPanel);

    // Add the standard status area from ApplicationSupport.
    vbox.add(ApplicationSupport.getStatusArea());

    // Put the content into the window.
    getFlipRef().getContentPane().add(vbox);

    // Set up the GUI
    clearStatusArea();
    // Starts in the disconnected state, matching the disabled main panel and the disabled
    // device-operation buttons.
    ApplicationSupport.showInfo("Communication OFF");
  }

  // Clear the static list before calling getWidgets recursively
  public static void clearWidgetsList()
  {
    widgets.clear();
  }

  // Starting from root component, recursively collect all child components
  public static List<JComponent> getWidgets(JPanel root)
  {
    // Depth-first walk: each child is appended before its own children, and only JPanel children
    // are descended into, so components inside other container types are listed but their contents
    // are not. For a panel holding a button and a sub-panel with a label, the list receives
    // button, sub-panel, label. Every child is cast to JComponent, so the root must hold only
    // Swing components or the cast throws ClassCastException.
    boolean intoPanel = false;
    int compIdx = 0;
    for (compIdx = 0; compIdx < root.getComponentCount(); compIdx++) {
      intoPanel = false;
      JComponent comp = (JComponent) root.getComponent(compIdx);
      widgets.add(comp);
      if (comp instanceof JPanel)
        intoPanel = true;

      if (intoPanel)
        getWidgets((JPanel) comp);

    }
    // Returns the shared static list itself, including whatever earlier calls left in it.
    return widgets;
  }

  public static List<JComponent> getWidgets(JFrame root)
  {
    // Same walk as the JPanel overload, starting from the frame's direct children; once a JPanel
    // is found the recursion continues through the JPanel overload.
    boolean intoPanel = false;
    int compIdx = 0;
    for (compIdx = 0; compIdx < root.getComponentCount(); compIdx++) {
      intoPanel = false;
      JComponent comp = (JComponent) root.getComponent(compIdx);
      widgets.add(comp);
      if (comp instanceof JPanel)
        intoPanel = true;

      if (intoPanel)
        getWidgets((JPanel) comp);

    }
    return widgets;
  }

  public static List<JComponent> getWidgets(JDialog root)
  {
    // Same walk again, starting from the dialog's direct children and recursing through the JPanel
    // overload.
    boolean intoPanel = false;
    int compIdx = 0;
    for (compIdx = 0; compIdx < root.getComponentCount(); compIdx++) {
      intoPanel = false;
      JComponent comp = (JComponent) root.getComponent(compIdx);
      widgets.add(comp);
      if (comp instanceof JPanel)
        intoPanel = true;

      if (intoPanel)
        getWidgets((JPanel) comp);

    }
    return widgets;
  }

  /**
   * Flip is the application window passed to the constructor; every handler, logger call and
   * connection check in this class goes through it.
   */
  public Flip getFlipRef()
  {
    return flip;
  }

  // This class pops the comm selection menu on the communication button
  // It behaves like a menu item would.
  class PopupListener extends MouseAdapter
  {
    /**
     * Only the left button opens the popup on press, while mouseReleased below opens it for any
     * button, so a right click still shows it on release.
     */
    public void mousePressed(MouseEvent e)
    {
      if (e.getButton() == MouseEvent.BUTTON1) {
        maybeShowPopup(e);
      }
    }

    public void mouseReleased(MouseEvent e)
    {
      maybeShowPopup(e);
    }

    private void maybeShowPopup(MouseEvent e)
    {
      // Opens the menu at the pointer position, relative to the component that was clicked, only
      // while the button is enabled (a disabled button still hears the mouse).
      if (e.getComponent().isEnabled())
        commPopupMenu.show(e.getComponent(), e.getX(), e.getY());
    }
  }

  // Mouse motion listener for menu items; currently does nothing
  class MenuItemHighLighter implements MouseMotionListener
  {
    public void mouseDragged(MouseEvent me)
    {
    }

    public void mouseMoved(MouseEvent me)
    {
    }
  }

  // Clear the check box colors
  public void setCheckBoxesDefaultColor()
  {
    // Resets the LED of every checkbox on the execution panel to gray; update calls this at the
    // end of a device selection.
    ArrayList<CheckBoxWithLed> checkBoxes = getExecPanel().getCheckBoxes();
    for (CheckBoxWithLed cbox : checkBoxes) {
      cbox.setLedColor(Color.GRAY);
    }
    return;
  }

  public void setSelectMemoryButtonVisible(boolean isVisible)
  {
    bufferInfoPanel.setSelectMemoryButtonVisible(isVisible);
    return;
  }

  public SettingsMenuHandler getSettingsMenuHandler()
  {
    return settingsMenuHandler;
  }

  public ActionListener getFileMenuHandler()
  {
    return fileMenuHandler;
  }

  public void redraw()
  {
    // paintImmediately repaints synchronously instead of queueing a repaint, always over the fixed
    // 620 by 520 window area whatever the panel's actual size.
    mainPanel.paintImmediately(0, 0, WINDOWW, WINDOWH);
  }

  // Get/Set
  public void setLpcHwCondDlgRef(LpcHwCondDlg lpcHwCondDlg)
  {
    // Held only so other classes can find the dialog again through getLpcHwCondDlgRef; this class
    // does not otherwise use it.
    this.lpcHwCondDlg = lpcHwCondDlg;
  }

  public LpcHwCondDlg getLpcHwCondDlgRef()
  {
    return this.lpcHwCondDlg;
  }

  public JPanel getMainPanel()
  {
    return mainPanel;
  }

  public ExecPanel getExecPanel()
  {
    return execPanel;
  }

  public JPanel getDevicePanel()
  {
    return devicePanel;
  }

  public void clearStatusArea()
  {
    ApplicationSupport.showStatus(" ");
  }

  public void clearInfoArea()
  {
    ApplicationSupport.showInfo(" ");
  }

  // Enable all buttons, menu items, etc. under a container of any type.
  public void setGuiHierarchyEnabled(Object root, boolean enable)
  {
    ((Component)root).setEnabled(enable);
    // root is cast to both Component and Container, so it must be an AWT Container (every Swing
    // component is one); the root is switched first, then every descendant at any depth, so a
    // later setEnabled(true) on one child alone leaves its parents disabled.
    Component children[] = ((Container)root).getComponents();
    for (int i = 0; i<children.length; i++)
    {
      setGuiHierarchyEnabled(children[i], enable);
    }
  }

  public void setDevicePanelTitle(String title)
  {
    // Set the title and redraw the border
    devicePanel.removeAll();
    // devicePanel has just been emptied by removeAll, so after this call only the titled border
    // shows until components are added again; repaint then draws the border with the new title.
    titledBorder.setTitle(title);
    devicePanel.repaint();
  }

  public void setSecurityPanelEnable(boolean enable)
  {
    // The Device panel has a panel which contains the security options
    // The panel name is hard-coded to "security" here
    JPanel desiredPanel = null;
    String sPanelName = null;

    // Only two levels are searched: direct children of devicePanel that are JPanels, and their
    // direct JPanel children whose name equals security in any letter case. A panel with that name
    // placed directly in devicePanel or nested deeper is not found; the first match wins, and if
    // none matches the method does nothing.
    Component devicePanelChildren[] = devicePanel.getComponents();

    // Search twice, once for the panel that contains the security
    // then for the actual security panel
    for (int i = 0; i<devicePanelChildren.length; i++)
    {
      if(devicePanelChildren[i] instanceof JPanel) {
        Component panelChildren[] = ((JPanel)devicePanelChildren[i]).getComponents();
        // First, just get the panel
        for (int j = 0; j < panelChildren.length; j++) {
          if(panelChildren[j] instanceof JPanel) {
            //If this is a JPanel, get the name
            sPanelName = panelChildren[j].getName();
            if ((sPanelName != null) && (sPanelName.equalsIgnoreCase("security"))) {
              desiredPanel = (JPanel)panelChildren[j];
              break;
            }
          }
        }
        // Ends the outer loop as soon as the inner loop has found the panel, so later panels are
        // not scanned.
        if (desiredPanel != null) break;  //Break if we've found the correct JPanel
      }
    }

    if (desiredPanel != null)
      // Enable or disable all components in this panel
      {
        // Only the security panel's direct children change state, unlike setGuiHierarchyEnabled,
        // which recurses; the security panel itself keeps its own enabled flag.
        Component components[] = desiredPanel.getComponents();
        for (int i = 0; i<components.length; i++)
        {
          components[i].setEnabled(enable);
        }
      }
  }

  // Called when a button in the toolbar is "activated";
  // forwards the request to the matching menu item
  public void actionPerformed(ActionEvent ae)
  {
    getFlipRef().getLogger().info("Gui actionPerformed");
    // Each recognised command looks up the menu item with the same label and calls doClick, so
    // toolbar and menu share one code path through the menu handler; the labels must match those
    // built in createMenus. Communication does nothing here because PopupListener opens the popup
    // on the mouse event itself, and an unrecognised command is ignored.
    JMenuItem mi = null;
    // Select...
    if (ae.getActionCommand().equalsIgnoreCase("Select..."))
    {
      mi = ApplicationSupport.getMenuItem("Select...");
      mi.doClick();
    }
    // Communication
    else if (ae.getActionCommand().equalsIgnoreCase("Communication"))
    {
      // No action required here.
    }
    // Erase
    else if (ae.getActionCommand().equalsIgnoreCase("Erase"))
    {
      mi = ApplicationSupport.getMenuItem("Erase");
      mi.doClick();
		}
    // Blank Check
    else if (ae.getActionCommand().equalsIgnoreCase("Blank Check"))
    {
      mi = ApplicationSupport.getMenuItem("Blank Check");
      mi.doClick();
    }
    // Program
    else if (ae.getActionCommand().equalsIgnoreCase("Program"))
    {
      mi = ApplicationSupport.getMenuItem("Program");
      mi.doClick();
    }
    // Verify...
    else if (ae.getActionCommand().equalsIgnoreCase("Verify..."))
    {
      mi = ApplicationSupport.getMenuItem("Verify...");
      mi.doClick();
    }
    // Read...
    else if (ae.getActionCommand().equalsIgnoreCase("Read..."))
    {
      mi = ApplicationSupport.getMenuItem("Read...");
      mi.doClick();
    }
    // Edit...
    else if (ae.getActionCommand().equalsIgnoreCase("Edit..."))
    {
      mi = ApplicationSupport.getMenuItem("Edit...");
      mi.doClick();
    }
    // Load HEX File...
    else if (ae.getActionCommand().equalsIgnoreCase("Load HEX File..."))
    {
      mi = ApplicationSupport.getMenuItem("Load HEX File...");
      mi.doClick();
    }
    // Save Buffer As
    else if (ae.getActionCommand().equalsIgnoreCase("Save Buffer As..."))
    {
      mi = ApplicationSupport.getMenuItem("Save Buffer As...");
      mi.doClick();
    }
    // Help
    else if (ae.getActionCommand().equalsIgnoreCase("Help"))
    {
      // The only branch whose menu label differs from the command: the toolbar's Help maps to the
      // Help menu item labelled Contents.
      mi = ApplicationSupport.getMenuItem("Contents");
      mi.doClick();
    }
  }

  public void setSelectMemoryButtonText(String memoryName)
  {
    bufferInfoPanel.setSelectMemoryButtonText(memoryName);
  }

  public void setBufferSizeLabel(String s)
  {
    bufferInfoPanel.setBufferSizeLabel(s);
  }

  public void setBufferRangeLabel(String str)
  {
    bufferInfoPanel.setBufferRangeLabel(str);
  }

  public void updateCheckSum(int checksum)
  {
    // Integer.toHexString treats the value as unsigned and adds no zero padding, so 255 shows as
    // 0xFF, 10 as 0xA and -1 as 0xFFFFFFFF.
    bufferInfoPanel.setBufferChecksum("0x" + Integer.toHexString(checksum).toUpperCase());
  }

  public BufferMenuHandler getBufferMenuHandler()
  {
    return bufferMenuHandler;
  }

  public BufferInfoPanel getBufferInfoPanel()
  {
    return bufferInfoPanel;
  }

  // Updates the GUI state after a device selection or a communication change
  public void update(String action) throws IspException
  {
    // Only SelectDevice, CAN, USB and RS232 are handled, compared case-insensitively; any other
    // action, LPC included, changes nothing, and action must not be null.
    if (action.equalsIgnoreCase("SelectDevice")) {
        // Set up the GUI for a device specific setup
        // Reset components and variables
        setGuiHierarchyEnabled(mainPanel, false);  	// Disable all GUI elements while updating
        clearStatusArea();  									// Clear any msgs
        // The port is closed only when Flip reports a real connection; in demo mode it is left
        // alone, and the connected flag is cleared in either case two lines below.
        if ((!getFlipRef().isDemo()) && (getFlipRef().isConnected()))  { 	// If connected, close the connection
          Java2c.closePort();
        }
        ApplicationSupport.showInfo("Communication OFF");		// Reset state of variables
        getFlipRef().setConnected(false);

        // The device name drives both the panel title and the part file parsed next;
        // setDevicePanelTitle empties devicePanel first, so parsing starts with an empty panel.
        setDevicePanelTitle(getFlipRef().getDevice().getName());
        // parse the xml file
        getFlipRef().parseXmlPartFile((getFlipRef().getDevice().getName()));

        // Enable menu items
        ApplicationSupport.getMenu("Buffer").setEnabled(true);
        // Buffer and file actions become usable as soon as a device is chosen, while the five
        // device operations stay off until the communication branch finds a connection.
        ApplicationSupport.getMenuItem("Load HEX File...").setEnabled(true);
        ApplicationSupport.getMenu("Recent HEX Files").setEnabled(true);
        ApplicationSupport.getMenuItem("Save Buffer As...").setEnabled(true);
        ApplicationSupport.getMenuItem("Edit...").setEnabled(true);
        ApplicationSupport.getMenuItem("Options...").setEnabled(true);
        ApplicationSupport.getMenuItem("Erase").setEnabled(false);
        ApplicationSupport.getMenuItem("Blank Check").setEnabled(false);
        ApplicationSupport.getMenuItem("Read...").setEnabled(false);
        ApplicationSupport.getMenuItem("Program").setEnabled(false);
        ApplicationSupport.getMenuItem("Verify...").setEnabled(false);
        ApplicationSupport.getMenu("Communication").setEnabled(true);

        // Change Buttons status
        Component buttons[] = toolBar.getComponents();
        // Toolbar buttons are matched by action command rather than position; the five
        // device-operation buttons are turned off to match the menu items above.
        for (int i = 0; i< buttons.length; i++)
        {
          if(buttons[i] instanceof JButton) {
            String sActionCmd = ((JButton)buttons[i]).getActionCommand();
            if (sActionCmd.equalsIgnoreCase("Erase"))
            {
              buttons[i].setEnabled(false);
            }
            else if (sActionCmd.equalsIgnoreCase("Blank Check"))
            {
              buttons[i].setEnabled(false);
            }
            else if (sActionCmd.equalsIgnoreCase("Program"))
            {
              buttons[i].setEnabled(false);
            }
            else if (sActionCmd.equalsIgnoreCase("Verify..."))
            {
              buttons[i].setEnabled(false);
            }
            else if (sActionCmd.equalsIgnoreCase("Read..."))
            {
              buttons[i].setEnabled(false);
            }
          }
        }

        // Set all communication menu options to false initially
        JMenuItem item = null;
        // Labels without a trailing space are the Settings menu entries from createMenus, labels
        // with one are the popup copies from createCommPopupMenu; both sets are disabled here, and
        // the null checks skip any label that is not found.
        item = ApplicationSupport.getMenuItem("RS232");
        if (item != null)
        {
          item.setEnabled(false);
        }
        item = ApplicationSupport.getMenuItem("RS232 ");
        if (item != null)
        {
          item.setEnabled(false);
        }
        item = ApplicationSupport.getMenuItem("USB");
        if (item != null)
        {
          item.setEnabled(false);
        }
        item = ApplicationSupport.getMenuItem("USB ");
        if (item != null)
        {
          item.setEnabled(false);
        }
        item = ApplicationSupport.getMenu("CAN");
        if (item != null)
        {
          item.setEnabled(false);
        }
        item = ApplicationSupport.getMenu("CAN ");
        if (item != null)
        {
          item.setEnabled(false);
        }
        item = ApplicationSupport.getMenu("LPC");
        if (item != null)
        {
          item.setEnabled(false);
        }
        item = ApplicationSupport.getMenu("LPC ");
        if (item != null)
        {
          item.setEnabled(false);
        }

        // Enable the communication menus supported by the device
        List<String> comList = getFlipRef().getDevice().getProtocolList();
        // A protocol entry matches by prefix, so an entry that begins with RS232 and continues
        // with more text still enables the RS232 items; both copies of each medium are enabled
        // together, and LPC or any other prefix leaves its menus disabled.
        for (int i = 0; i< comList.size(); i++)
        {
          if(comList.get(i).startsWith("RS232")) {
            item = ApplicationSupport.getMenuItem("RS232");
            item.setEnabled(true);
            item = ApplicationSupport.getMenuItem("RS232 ");
            item.setEnabled(true);
          }
          else if(comList.get(i).startsWith("USB")) {
            item = ApplicationSupport.getMenuItem("USB");
            item.setEnabled(true);
            item = ApplicationSupport.getMenuItem("USB ");
            item.setEnabled(true);
          }
          else if(comList.get(i).startsWith("CAN")) {
            item = ApplicationSupport.getMenu("CAN");
            item.setEnabled(true);
            item = ApplicationSupport.getMenu("CAN ");
            item.setEnabled(true);
          }
        }

        // Change Buttons status
        for (int i = 0; i< buttons.length; i++)
        {
          // The Communication button and the three buffer buttons are enabled; Select and Help
          // were never disabled by this method, and the device-operation buttons stay off.
          if(buttons[i] instanceof JButton) {
            String sActionCmd = ((JButton)buttons[i]).getActionCommand();
            if (sActionCmd.equalsIgnoreCase("Communication"))
            {
              buttons[i].setEnabled(true);
            }
            // Buffer manipulation
            else if (sActionCmd.equalsIgnoreCase("Edit..."))
            {
              buttons[i].setEnabled(true);
            }
            else if (sActionCmd.equalsIgnoreCase("Load HEX File..."))
            {
              buttons[i].setEnabled(true);
                    }
            else if (sActionCmd.equalsIgnoreCase("Save Buffer As..."))
            {
              buttons[i].setEnabled(true);
            }
          }
        }
        // Runs after parsing, so whatever the device panel now holds starts disabled; mainPanel,
        // disabled at the start of this branch, is not enabled again by this method.
        setGuiHierarchyEnabled(devicePanel, false);
        setCheckBoxesDefaultColor();

    }
    else if ((action.equalsIgnoreCase("CAN")) ||
             (action.equalsIgnoreCase("USB")) ||
             (action.equalsIgnoreCase("RS232"))) {
      // The chosen medium itself is not used: all three actions take the same path, and only
      // Flip's connected flag decides whether the run control and the five device operations are
      // enabled.
      boolean connected = false;
      clearStatusArea();
      // Check connection
      if(getFlipRef().isConnected())
        connected = true;

      // Enable menu items
      execPanel.setRunEnable(connected);
      ApplicationSupport.setMenuItemEnabled("Erase", connected);
      ApplicationSupport.setMenuItemEnabled("Blank Check", connected);
      ApplicationSupport.setMenuItemEnabled("Program", connected);
      ApplicationSupport.setMenuItemEnabled("Read...", connected);
      ApplicationSupport.setMenuItemEnabled("Verify...", connected);

      // Enable Buttons status
      Component buttons[] = toolBar.getComponents();
      // Same matching by action command as in the device-selection branch, but each of the five
      // buttons now follows connected instead of being forced off.
      for (int i = 0; i< buttons.length; i++)
      {
        if(buttons[i] instanceof JButton) {
          String sActionCmd = ((JButton)buttons[i]).getActionCommand();
          if (sActionCmd.equalsIgnoreCase("Erase"))
          {
            buttons[i].setEnabled(connected);
          }
          else if (sActionCmd.equalsIgnoreCase("Blank Check"))
          {
            buttons[i].setEnabled(connected);
          }
          else if (sActionCmd.equalsIgnoreCase("Program"))
          {
            buttons[i].setEnabled(connected);
          }
          else if (sActionCmd.equalsIgnoreCase("Verify..."))
          {
            buttons[i].setEnabled(connected);
          }
          else if (sActionCmd.equalsIgnoreCase("Read..."))
          {
            buttons[i].setEnabled(connected);
          }
        }
        }
    }
  }

  public BufEditDlg getBufEditDlg() { return this.bufEditDlg; }
  public void setBufEditDlg(BufEditDlg bDlg) { this.bufEditDlg = bDlg; }

  public void setBufOptDlg(BufOptDlg bDlg) { this.bufOptDlg = bDlg; }
  public BufOptDlg getBufOptDlg() { return this.bufOptDlg; }

  /**
   * Does nothing while Flip reports the GUI disabled; otherwise the buffer info panel, the
   * execution panel and, if one was registered through setBufOptDlg, the options dialog are
   * notified in that order.
   */
  public void onBufferChange() {
    if ( getFlipRef().isGuiEnabled() ) {
      bufferInfoPanel.onBufferChange();
      execPanel.onBufferChange();
      if ( this.bufOptDlg != null ) {
        bufOptDlg.onBufferChange();
      }
    }
  }

  public OscSetupDlg getOscSetupDlgRef() { return oscSetupDlg; }
  public void setOscSetupDlgRef(OscSetupDlg oscSetupDlg) { this.oscSetupDlg = oscSetupDlg; }

  public void setActiveDialog(JDialog jDlg) {
    activeDialog = jDlg;
  }
  public JDialog getActiveDialog() { return this.activeDialog; }

  // Add a row of buttons to the toolBar
  private void addButtons(JToolBar toolBar)
  {
    // Buttons come in three groups separated by 20-pixel gaps, plus Help; each button's action
    // command is its label and this Gui is its listener, which is what actionPerformed and update
    // match against. Only Select and Help start enabled; the rest wait for update.
    URL url = null;
    JButton button = null;

    // First group of buttons
    Dimension separatorWidth = new Dimension(20, 0);
    url = this.getClass().getResource("/images/selectdevice.gif");
    button = ApplicationSupport.makeToolbarButton(url,
                                                  "Select...",
                                                  this, "Select a Target Device");
    // Zero insets remove the padding between the button border and its icon, and every button
    // below repeats this.
    button.setMargin(new Insets(0, 0, 0, 0));
    toolBar.add(button);

    url = this.getClass().getResource("/images/connect.gif");
    commButton = ApplicationSupport.makeToolbarButton(url,
                                                      "Communication",
                                                      this,
                                                      "Select a Communication Medium");
    // Stays disabled until a device is selected; because PopupListener checks isEnabled, the popup
    // cannot open before then.
    commButton.setEnabled(false);
    commButton.setMargin(new Insets(0, 0, 0, 0));
    toolBar.add(commButton);
    toolBar.addSeparator(separatorWidth);

    // Second group of buttons
    url = this.getClass().getResource("/images/erase.gif");
    button = ApplicationSupport.makeToolbarButton(url,
                                                  "Erase", this,
                                                  "Erase Target Device Memory");
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setEnabled(false);
    toolBar.add(button);

    url = this.getClass().getResource("/images/blkcheck.gif");
    button = ApplicationSupport.makeToolbarButton(url,
                                                  "Blank Check",
                                                  this,
                                                  "Blank Check Target Device Memory");
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setEnabled(false);
    toolBar.add(button);

    url = this.getClass().getResource("/images/program.gif");
    button = ApplicationSupport.makeToolbarButton(url,
                                                  "Program", this,
                                                  "Program Target Device Memory");
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setEnabled(false);
    toolBar.add(button);

    url = this.getClass().getResource("/images/verify.gif");
    button = ApplicationSupport.makeToolbarButton(url,
                                                  "Verify...",
                                                  this,
                                                  "Verify Target Device Memory");
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setEnabled(false);
    toolBar.add(button);

    url = this.getClass().getResource("/images/deviceread.gif");
    button = ApplicationSupport.makeToolbarButton(url,
                                                  "Read...",
                                                  this,
                                                  "Read Target Device Memory");
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setEnabled(false);
    toolBar.add(button);

    toolBar.addSeparator(separatorWidth);

    // Third group of buttons
    url = this.getClass().getResource("/images/bufferedit.gif");
    button = ApplicationSupport.makeToolbarButton(url,
                                                  "Edit...",
                                                  this,
                                                  "Edit Buffer");
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setEnabled(false);
    toolBar.add(button);

    url = this.getClass().getResource("/images/loadhex.gif");
    button = ApplicationSupport.makeToolbarButton(url,
                                                  "Load HEX File...",
                                                  this,
                                                  "Load HEX File");
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setEnabled(false);
    toolBar.add(button);

    url = this.getClass().getResource("/images/savehex.gif");
    button = ApplicationSupport.makeToolbarButton(url,
                                                  "Save Buffer As...",
                                                  this,
                                                  "Save Buffer As HEX File");
    button.setMargin(new Insets(0, 0, 0, 0));
    button.setEnabled(false);
    toolBar.add(button);

    // Separator for the help
    toolBar.addSeparator(separatorWidth);

    // Help
    url = this.getClass().getResource("/images/help.gif");
    button = ApplicationSupport.makeToolbarButton(url,
                                                  "Help",
                                                  this, "Help Topics");
    button.setMargin(new Insets(0, 0, 0, 0));
    toolBar.add(button);
  }

  // Create the communication popup menu
  private void createCommPopupMenu()
  {
    // Mirrors the Settings > Communication submenu built in createMenus, with the same action
    // commands but labels ending in a space, and uses its own SettingsMenuHandler, which is stored
    // in settingsMenuHandler.
    commPopupMenu = new JPopupMenu("Communication");

    // Settings menu items
    settingsMenuHandler = new SettingsMenuHandler(getFlipRef());
    // Communication
    commPopupMenu.add(ApplicationSupport.addMenuItem("RS232 ", settingsMenuHandler, "rs232", KeyEvent.VK_R, KeyEvent.VK_R, true));
    JMenu can = ApplicationSupport.addMenu("CAN ", KeyEvent.VK_C, true);
    can.add(ApplicationSupport.addMenuItem("Calrotec RS232/CAN", settingsMenuHandler, "calrotec", 'a', KeyEvent.VK_A, true));
    can.add(ApplicationSupport.addMenuItem("IXXAT", settingsMenuHandler, "ixxat", 'i', KeyEvent.VK_I, true));
    can.add(ApplicationSupport.addMenuItem("Janz", settingsMenuHandler, "janz", 'j', KeyEvent.VK_J, true));
    can.add(ApplicationSupport.addMenuItem("PEAK", settingsMenuHandler, "peak", 'p', KeyEvent.VK_P, true));
    can.add(ApplicationSupport.addMenuItem("SYSTEC USBCAN", settingsMenuHandler, "systec", 's', KeyEvent.VK_S, true));
    can.add(ApplicationSupport.addMenuItem("Vector", settingsMenuHandler, "vector", 'v', KeyEvent.VK_V, true));
    commPopupMenu.add(can);
    commPopupMenu.add(ApplicationSupport.addMenuItem("USB ", settingsMenuHandler, "usb", KeyEvent.VK_U, KeyEvent.VK_U, true));
    // LPC
    JMenu lpc = ApplicationSupport.addMenu("LPC ", KeyEvent.VK_L, true);
    lpc.add(ApplicationSupport.addMenuItem("USB-to-LPC", settingsMenuHandler, "usbtolpc", 'u', KeyEvent.VK_U, true));
    commPopupMenu.add(lpc);

    //Add listener to the button
    MouseListener popupListener = new PopupListener();
    // Requires commButton to have been created by addButtons, otherwise this line throws
    // NullPointerException.
    commButton.addMouseListener(popupListener);
  }

  // Builds the menu bar for the GUI
  private JMenuBar createMenus(Component parent)
  {
    // parent is not used. The labels given here double as lookup keys for actionPerformed and
    // update, so renaming an item here means renaming it in those methods too.
    ActionListener actionListener = null;

    JMenu file = ApplicationSupport.addMenu("File", KeyEvent.VK_F, true);
    // Kept in a field so getFileMenuHandler can return it, and the Buffer handler is kept the same
    // way; the Device, Settings and Help handlers are reachable only through their menu items.
    fileMenuHandler = new FileMenuHandler(getFlipRef());
    actionListener = fileMenuHandler;
    file.add(ApplicationSupport.addMenuItem("Load HEX File...", actionListener, "Load HEX File...", KeyEvent.VK_L, KeyEvent.VK_L, false));
    file.add(ApplicationSupport.addMenu("Recent HEX Files", KeyEvent.VK_R, false));
    file.add(ApplicationSupport.addMenuItem("Save Buffer As...", actionListener, "Save Buffer As...", KeyEvent.VK_S, KeyEvent.VK_S, false));
    file.addSeparator();
    file.add(ApplicationSupport.addMenuItem("Exit", actionListener, "Exit", 'x', KeyEvent.VK_X, true));

    // Buffer menu items
    JMenu buffer = ApplicationSupport.addMenu("Buffer", KeyEvent.VK_B, false);
    bufferMenuHandler = new BufferMenuHandler(getFlipRef());
    buffer.add(ApplicationSupport.addMenuItem("Edit...", bufferMenuHandler, "Edit...", 'b', KeyEvent.VK_B, false));
    buffer.add(ApplicationSupport.addMenuItem("Options...", bufferMenuHandler, "Options...", 'o', KeyEvent.VK_O, false));

    // Device menu items
    JMenu device = ApplicationSupport.addMenu("Device", KeyEvent.VK_D, true);
    actionListener = new DeviceMenuHandler(getFlipRef());
    device.add(ApplicationSupport.addMenuItem("Select...", actionListener, "Select...", 's', KeyEvent.VK_S, true));
    device.addSeparator();
    device.add(ApplicationSupport.addMenuItem("Erase", actionListener, "Erase", 'e', KeyEvent.VK_E, false));
    device.add(ApplicationSupport.addMenuItem("Blank Check", actionListener, "Blank Check", 'k', KeyEvent.VK_K, false));
    device.add(ApplicationSupport.addMenuItem("Read...", actionListener, "Read...", 'd', KeyEvent.VK_D, false));
    device.add(ApplicationSupport.addMenuItem("Program", actionListener, "Program", 'p', KeyEvent.VK_P, false));
    device.add(ApplicationSupport.addMenuItem("Verify...", actionListener, "Verify...", 'v', KeyEvent.VK_V, false));

    // Settings menu items
    JMenu settings = ApplicationSupport.addMenu("Settings", KeyEvent.VK_S, true);
    JMenu communication = ApplicationSupport.addMenu("Communication", KeyEvent.VK_C, false);
    actionListener = new SettingsMenuHandler(getFlipRef());
    // Communication
    communication.add(ApplicationSupport.addMenuItem("RS232", actionListener, "rs232", KeyEvent.VK_R, KeyEvent.VK_R, true));
    JMenu can = ApplicationSupport.addMenu("CAN", KeyEvent.VK_C, true);
    can.add(ApplicationSupport.addMenuItem("Calrotec RS232/CAN", actionListener, "calrotec", 'a', KeyEvent.VK_A, true));
    can.add(ApplicationSupport.addMenuItem("IXXAT", actionListener, "ixxat", 'i', KeyEvent.VK_I, true));
    can.add(ApplicationSupport.addMenuItem("Janz", actionListener, "janz", 'j', KeyEvent.VK_J, true));
    can.add(ApplicationSupport.addMenuItem("PEAK", actionListener, "peak", 'p', KeyEvent.VK_P, true));
    can.add(ApplicationSupport.addMenuItem("SYSTEC USBCAN", actionListener, "systec", 's', KeyEvent.VK_S, true));
    can.add(ApplicationSupport.addMenuItem("Vector", actionListener, "vector", 'v', KeyEvent.VK_V, true));
    communication.add(can);
    communication.add(ApplicationSupport.addMenuItem("USB", actionListener, "usb", KeyEvent.VK_U, KeyEvent.VK_U, true));
    // LPC
    JMenu lpc = ApplicationSupport.addMenu("LPC", KeyEvent.VK_L, true);
    lpc.add(ApplicationSupport.addMenuItem("USB-to-LPC", actionListener, "usbtolpc", 'u', KeyEvent.VK_U, true));
    communication.add(lpc);
    settings.add(communication);
    settings.add(ApplicationSupport.addMenuItem("Preferences...", actionListener, "preferences", 'p', KeyEvent.VK_P, true));
    settings.add(ApplicationSupport.addMenuItem("Enter Debug Mode", actionListener, "Enter Debug Mode", 'd', KeyEvent.VK_D, true));
    settings.addSeparator();
    settings.add(ApplicationSupport.addMenuItem("Enter Demo Mode", actionListener, "Enter Demo Mode", 'd', KeyEvent.VK_D, true));

    // Build the help menu items with the HelpMenuHandler class and the
    // menu builder methods from ApplicationSupport
    actionListener = new HelpMenuHandler(this);
    // Unlike the other handlers, the help handler receives this Gui rather than the Flip window.
    JMenu help = ApplicationSupport.addMenu("Help", KeyEvent.VK_H, true);
    help.add(ApplicationSupport.addMenuItem("Contents", actionListener, "contents", 'c', KeyEvent.VK_H, true));
    help.addSeparator();
    help.add(ApplicationSupport.addMenuItem("Third Party Vendors...", actionListener, "thirdparty", 't', KeyEvent.VK_T, true));
    help.add(ApplicationSupport.addMenuItem("About Flip...", actionListener, "about", 'a', KeyEvent.VK_A, true));

    // Initialize the menu bar with the menus from above
    menuBar = new JMenuBar();
    
    // Menus appear left to right in the order they are added.
    menuBar.add(file);
    menuBar.add(buffer);
    menuBar.add(device);
    menuBar.add(settings);
    menuBar.add(help);
    // Add the glue last so it fills the remaining space on the right
    menuBar.add(Box.createHorizontalGlue());
    
    return menuBar;

  }

  /**
   * A left-aligned FlowLayout with no gaps places the three panels side by side in the order they
   * are added, wrapping to a new row if they do not fit the width.
   */
  private void setMainPanel(int width, int height)
  {

    // The main panel is composed of the execution panel, the bufferInfoPanel
    // and the devicePanel. The device panel takes 43% of the width.

    mainPanel = new JPanel();
    mainPanel.setOpaque(true);
    mainPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    Border etchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

    // Both panels receive this Gui and the full window size, not the space left over after the
    // other panels.
    execPanel = new ExecPanel(this, width, height);
    mainPanel.add(execPanel);
    bufferInfoPanel = new BufferInfoPanel(this, width, height);
    mainPanel.add(bufferInfoPanel);

    // The device panel has a Box layout and a preferred size derived
    // from the window size minus the offsets
    devicePanel = new JPanel();
    devicePanel.setLayout(new BoxLayout(devicePanel, BoxLayout.PAGE_AXIS));
    // GUI_DEVICE_WIDTH from FlipConst is a percentage of the window width; with a value of 43 and
    // a 620-pixel window, 620 * 43 / 100 is 266 after integer division, minus 5 gives 261 wide,
    // and the height is 520 - 120 = 400.
    devicePanel.setPreferredSize(new Dimension((width * GUI_DEVICE_WIDTH / 100) - WIDTH_OFFSET, height - HEIGHT_OFFSET));

    // Kept as a field so setDevicePanelTitle can change the title later without building a new
    // border.
    titledBorder = new TitledBorder(etchedBorder, "Device");
    devicePanel.setBorder(titledBorder);
    mainPanel.add(devicePanel);

    // Disable all components until device connection
    setGuiHierarchyEnabled(mainPanel, false);
  }

}
