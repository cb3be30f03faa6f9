/*
 * Presents the application preferences in four tabs, loading each control's starting state from
 * flip.getPreferences() and writing the values back when OK is pressed. The constructor stores the
 * Flip handle before calling the two panel builders, because both read preferences through it.
 * actionPerformed handles three buttons: OK validates the COM scan limit and the timeout before
 * storing everything, Clear empties the preference store and the recent HEX files menu, and
 * Restore Defaults resets the controls and writes some keys at once. itemStateChanged enables
 * dependent controls as checkboxes toggle, and it switches file logging immediately without
 * waiting for OK.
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
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.prefs.BackingStoreException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

//=======================================================================================================================
/**
 * Modal application preferences manager.
 */
final class PrefsDlg extends DialogSupport implements ItemListener, FlipConst
{
   /**
    * These checkbox labels also act as identifiers: itemStateChanged finds an event's source by
    * searching the event's parameter string for them, so editing a label changes that matching.
    */
   private final String AUTOISP   = "ISP Hardware Conditions Controlled by Flip";
   private final String TIMEOUT   = "Set New Timeout Value";
   private final String LOGGING   = "Log information to flip.log";
   private final String ONTIMEOUT = "On Time Out Error";
   private final String ONSTART   = "On Embedded Application Start";

   private JTabbedPane tabbedPane    = new JTabbedPane();

   private Box         autoIspPanel;
   private Box         scanComPortsPanel;
   private Box         rs232Panel;
   private JLabel      jlResetActive;
   private JLabel      jlPsenActive;
   private JLabel      jlHexFormat;
   private JRadioButton jrbResetHigh;
   private JRadioButton jrbResetLow;
   private JRadioButton jrbPsenHigh;
   private JRadioButton jrbPsenLow;
   private JRadioButton jrbHex386;
   private JRadioButton jrbHex86;
   private JButton      defaultsB;

   private JCheckBox    cbAutoIsp;
   private JCheckBox    cbTimeOut;
   private JCheckBox    cbOnTimeout;
   private JCheckBox    cbOnStart;
   private JCheckBox    cbAutoConnect;
   private JCheckBox    cbLogging;
   private JTextField   jtfTimeoutValue;
   private JTextField   jtfScanComMaxValue;

   /**
    * Timeout value loaded from preferences. The text field and the stored value fall back to it
    * when an out-of-range value is entered.
    */
   private int nLastTimeoutValue;
   /**
    * COM scan limit loaded from preferences, with the platform default when absent, and shown as
    * the field's starting text.
    */
   private int nScanComMaxValue;

   private Flip flip;

   // <Constructor>
   /**
    * Create the dialog.
    *
    * @param flip         Flip's GUI handle
    * @param parentCenter Center of parent frame
    */
   public PrefsDlg (Flip flip, Point parentCenter)
   {
      super(flip, "Preferences", true, parentCenter, 380, 400);

      // Must be set first, because buildRs232Panel and buildComScanPanel read preferences through
      // this handle.
      this.flip     = flip;
      // The boxes must exist before the builders run, since both add their panels into them.
      rs232Panel        = Box.createVerticalBox();
      autoIspPanel      = Box.createVerticalBox();
      scanComPortsPanel = Box.createHorizontalBox();

      buildRs232Panel();
      buildComScanPanel();

      rs232Panel.add(autoIspPanel);
      rs232Panel.add(Box.createRigidArea(new Dimension(20,10)));
      rs232Panel.add(scanComPortsPanel);
      tabbedPane.addTab("RS232", null, rs232Panel, "Hardware Controlled ISP Booting Conditions");

      final JPanel hexFormatPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 20));
      jlHexFormat = new JLabel("HEX Output File Format");
      jrbHex386   = new JRadioButton("HEX 386");
      jrbHex386.addActionListener(this);
      jrbHex86    = new JRadioButton("HEX 86");
      jrbHex86.addActionListener(this);
      ButtonGroup bg  = new ButtonGroup();
      bg.add(jrbHex386);
      bg.add(jrbHex86);

      // Both buttons read the same key with the same default, so a missing key selects HEX 386,
      // and the button group keeps only one of the two selected.
      jrbHex386.setSelected(flip.getPreferences().getBoolean("Hex386", true));
      jrbHex86.setSelected(!flip.getPreferences().getBoolean("Hex386", true));

      hexFormatPanel.add(jlHexFormat);
      hexFormatPanel.add(jrbHex386);
      hexFormatPanel.add(jrbHex86);
      tabbedPane.addTab("Hex Format", null, hexFormatPanel, "HEX File Output Format");

      // timeout and logging
      final JPanel timeoutLogPanel = new JPanel();
      timeoutLogPanel.setLayout(new BoxLayout(timeoutLogPanel, BoxLayout.Y_AXIS));
      final JPanel timeoutPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 20));

      tabbedPane.addTab("Time Out/Logging", null, timeoutLogPanel, "Time Out and Logging Setup");
      // The listener is added after the checkbox is created in its stored state, so no item event
      // fires for that state; that is why the field's editability is set by hand just below.
      cbTimeOut    = new JCheckBox(TIMEOUT, flip.getPreferences().getBoolean("Timeout", false));
      cbTimeOut.setToolTipText("Set ISP operations time out (1 <= timeout <= 3600)");
      cbTimeOut.addItemListener(this);
      // Defaults to 10 when the key is absent; OK restores this value to the field when the entry
      // is invalid.
      nLastTimeoutValue = flip.getPreferences().getInt("TimeoutValue", 10);
      jtfTimeoutValue   = new JTextField(Integer.toString(nLastTimeoutValue));
      jtfTimeoutValue.setBorder(BorderFactory.createLoweredBevelBorder());
      jtfTimeoutValue.setColumns(3);
      if (cbTimeOut.isSelected())
      {
         jtfTimeoutValue.setEditable(true);
      }
      else
      {
         jtfTimeoutValue.setEditable(false);
      }
      timeoutPanel.add(cbTimeOut);
      timeoutPanel.add(jtfTimeoutValue);

      // log preference
      final JPanel logPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 20));
      // Toggling this box switches file logging at once through itemStateChanged, while the stored
      // Logging preference changes only on OK.
      cbLogging = new JCheckBox(LOGGING, flip.getPreferences().getBoolean("Logging", false));
      cbLogging.addItemListener(this);
      logPanel.add(cbLogging);

      timeoutLogPanel.add(timeoutPanel);
      timeoutLogPanel.add(logPanel);

      // closing port options and auto-connect
      final JPanel portClosingPanel = new JPanel();
      portClosingPanel.setLayout(new BoxLayout(portClosingPanel, BoxLayout.Y_AXIS));

      // These three checkboxes have item listeners but match none of the labels tested in
      // itemStateChanged, so their state matters only when OK stores it.
      cbAutoConnect = new JCheckBox("Auto-Connect", flip.getPreferences().getBoolean("automatic_connection_on_start", false));
      cbAutoConnect.setToolTipText("Auto-connect to target on start.");
      cbAutoConnect.addItemListener(this);
      cbOnTimeout  = new JCheckBox(ONTIMEOUT, flip.getPreferences().getBoolean("closeOnTimeout", true));
      cbOnTimeout.setToolTipText("Close Port on Time Out Error");
      cbOnTimeout.addItemListener(this);
      cbOnStart    = new JCheckBox(ONSTART,   flip.getPreferences().getBoolean("closeOnStart", true));
      cbOnStart.setToolTipText("Close Port on Embedded Application Start");
      cbOnStart.addItemListener(this);

      portClosingPanel.add(Box.createVerticalStrut(10));
      portClosingPanel.add(cbAutoConnect);
      portClosingPanel.add(Box.createVerticalStrut(10));
      portClosingPanel.add(new JSeparator());

      // Close Connection label
      final JLabel closeLabel = new JLabel("Close Connection");
      // Builds a bold font from the label's default font name and size for the section heading.
      final Font f    = closeLabel.getFont();
      final String fn = f.getFontName();
      final int fs    = f.getSize();
      closeLabel.setFont(new Font(fn, Font.BOLD, fs));

      portClosingPanel.add(closeLabel);
      portClosingPanel.add(cbOnTimeout);
      portClosingPanel.add(cbOnStart);
      portClosingPanel.add(Box.createVerticalStrut(130));

      tabbedPane.addTab("Connecting/Closing", null, portClosingPanel, "Closing Port Options");

      // buttons
      final JPanel buttonsPanel = new JPanel();
      // actionPerformed matches the buttons by their text, so the labels OK, Clear and Restore
      // Defaults must stay in step with the tests there.
      final JButton okB = new JButton("OK");
      okB.setToolTipText("Accept preferences");
      okB.addActionListener(this);
      final JButton clearB = new JButton("Clear");
      clearB.setToolTipText("Clear current user selections (device, warn before erase,...)");
      clearB.addActionListener(this);
      defaultsB = new JButton("Restore Defaults");
      defaultsB.setToolTipText("Reset preferences to their default values");
      defaultsB.addActionListener(this);
      buttonsPanel.add(okB);
      buttonsPanel.add(clearB);
      buttonsPanel.add(defaultsB);

      m_Pane.add(tabbedPane);
      m_Pane.add(Box.createRigidArea(new Dimension(10,60)));
      m_Pane.add(buttonsPanel);

      // Shown last, after every tab and button is in place; the class is documented as modal, so
      // this call blocks until the dialog is hidden.
      setVisible(true);
   }

   private void buildComScanPanel()
   {
      int     MAX_PORT;
      String  COM_PREFIX;
      int     FIRST_PORT_IDX;
      JLabel  label;
      String  toolTip;

      // Windows counts COM1 upward with a default limit of 20; other systems count /dev/ttyS from
      // 0 with a default limit of 4.
      if (Flip.isRunningWindows())
      {
         FIRST_PORT_IDX = 1;
         COM_PREFIX = "COM";
         MAX_PORT   = 20;
         label      = new JLabel("Scan COM ports up to");
         toolTip    = "Flip lists available COM ports from COM1 to " + COM_PREFIX + "<n>";
      }
      else
      {
         FIRST_PORT_IDX = 0;
         COM_PREFIX  = "/dev/ttyS";
         MAX_PORT    = 4;
         label       = new JLabel("Scan /dev/tyySx ports up to");
         toolTip     = "Flip lists available " + COM_PREFIX + "x ports from " + FIRST_PORT_IDX + " to <n>";
      }

      final JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
      p1.add(label);
      // The stored limit is read with the platform default, so a first run shows 20 on Windows and
      // 4 elsewhere.
      nScanComMaxValue  = flip.getPreferences().getInt("ScanComMax", MAX_PORT);
      jtfScanComMaxValue = new JTextField(Integer.toString(nScanComMaxValue));
      jtfScanComMaxValue.setToolTipText(toolTip);
      jtfScanComMaxValue.setBorder(BorderFactory.createLoweredBevelBorder());
      jtfScanComMaxValue.setColumns(3);
      p1.add(jtfScanComMaxValue);
      scanComPortsPanel.add(p1);
      scanComPortsPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
   }

   private void buildRs232Panel()
   {
      final JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
      final JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      final JPanel p3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      cbAutoIsp = new JCheckBox(AUTOISP);
      cbAutoIsp.addItemListener(this);
      p1.add(cbAutoIsp);

      jlResetActive = new JLabel("RST(DTR) active");
      jrbResetHigh  = new JRadioButton("High");
      jrbResetHigh.addActionListener(this);
      jrbResetLow   = new JRadioButton("Low");
      jrbResetLow.addActionListener(this);
      ButtonGroup bg = new ButtonGroup();
      bg.add(jrbResetHigh);
      bg.add(jrbResetLow);

      // Reset defaults to active high and PSEN to active low when their keys are missing; the two
      // buttons in each group always get opposite values.
      jrbResetHigh.setSelected(flip.getPreferences().getBoolean("ResetHi", true));
      jrbResetLow.setSelected(!flip.getPreferences().getBoolean("ResetHi", true));

      p2.add(Box.createRigidArea(new Dimension(20,0)));
      // Dependent controls start disabled and are enabled only when the AutoIsp selection at the
      // end of this method fires a SELECTED event.
      jlResetActive.setEnabled(false);
      jrbResetHigh.setEnabled(false);
      jrbResetLow.setEnabled(false);

      p2.add(jlResetActive);
      p2.add(jrbResetHigh);
      p2.add(jrbResetLow);

      jlPsenActive = new JLabel("PSEN(RTS) active");
      jrbPsenHigh  = new JRadioButton("High");
      jrbPsenHigh.addActionListener(this);
      jrbPsenLow   = new JRadioButton("Low");
      jrbPsenLow.addActionListener(this);
      ButtonGroup bg2 = new ButtonGroup();
      bg2.add(jrbPsenHigh);
      bg2.add(jrbPsenLow);

      jrbPsenLow.setSelected(flip.getPreferences().getBoolean("PsenLo", true));
      jrbPsenHigh.setSelected(!flip.getPreferences().getBoolean("PsenLo", true));

      p3.add(Box.createRigidArea(new Dimension(20,0)));
      jlPsenActive.setEnabled(false);
      jrbPsenHigh.setEnabled(false);
      jrbPsenLow.setEnabled(false);

      p3.add(jlPsenActive);
      p3.add(jrbPsenHigh);
      p3.add(jrbPsenLow);

      autoIspPanel.add(p1);
      autoIspPanel.add(p2);
      autoIspPanel.add(p3);
      autoIspPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

      // Restore the saved selection; the item listener enables the dependent controls
      cbAutoIsp.setSelected(flip.getPreferences().getBoolean("AutoIsp", false));
   }

   /**
    * EventListener interface implementor.
    * @param ae ActionEvent.
    */
   public void actionPerformed(ActionEvent ae)
   {
      // Auto ISP is stored first; the reset and PSEN levels are stored only while it is selected,
      // so turning it off keeps the last saved levels.
      if (ae.getActionCommand().equalsIgnoreCase("OK"))
      {
         flip.getPreferences().putBoolean("AutoIsp", cbAutoIsp.isSelected());
         if (cbAutoIsp.isSelected())
         {
            flip.getPreferences().putBoolean("ResetHi", jrbResetHigh.isSelected());
            flip.getPreferences().putBoolean("PsenLo",  jrbPsenLow.isSelected());
         }

         int nComScanValue;
         try
         {
            // Integer.parseInt also rejects surrounding spaces, so " 5" counts as invalid.
            nComScanValue = Integer.parseInt(jtfScanComMaxValue.getText());
         }
         catch (NumberFormatException ex)
         {
            // Empty or not a number: out of range, so the default is put back below
            nComScanValue = 0;
         }
         if (Flip.isRunningWindows())
         {
            // The accepted range is 1 to 256 on Windows and 1 to 4 elsewhere. An out-of-range or
            // non-numeric entry is replaced by the platform default, and that default is what gets
            // stored below.
            if (nComScanValue < 1 || nComScanValue > 256)
            {
               final  String mssg = "Invalid COM port index.";
               final IspException xx = new IspException(flip, "warning", mssg);
               xx.popupDialog();
               jtfScanComMaxValue.setText(Integer.toString(20));
            }
         }
         else
         // Unix platform
         {
            if (nComScanValue < 1 || nComScanValue > 4)
            {
               final String  mssg = "Invalid /dev/ttySx port index.";
               final IspException xx = new IspException(flip, "warning", mssg);
               xx.popupDialog();
               jtfScanComMaxValue.setText(Integer.toString(4));
            }
         }
         // Reparses the field, which now holds either a valid entry or the platform default: "7"
         // stores 7, while "300" on Windows is replaced by 20, and 20 is stored.
         flip.getPreferences().putInt("ScanComMax", Integer.parseInt(jtfScanComMaxValue.getText()));

         flip.getPreferences().putBoolean("Hex386", jrbHex386.isSelected());
         flip.getPreferences().putBoolean("Timeout", cbTimeOut.isSelected());
         // The timeout value is checked and stored only while this box is selected; otherwise the
         // stored TimeoutValue is left as it was.
         if (cbTimeOut.isSelected())
         {
            int nTimeOutValue;
            try
            {
               nTimeOutValue = Integer.parseInt(jtfTimeoutValue.getText());
            }
            catch (NumberFormatException ex)
            {
               // Empty or not a number: out of range, so the loaded value is put back below
               nTimeOutValue = 0;
            }
            // A value from 1 to 3600 is stored and applied to Java2c at once; e.g. "0" fails, the
            // field and the store get nLastTimeoutValue, and the Java2c timeout is not changed.
            if (nTimeOutValue >= 1 && nTimeOutValue <= 3600)
            {
               flip.getPreferences().putInt("TimeoutValue", nTimeOutValue);
               Java2c.setTimeOut(nTimeOutValue);
            }
            else
            {
               final  String mssg = "Invalid time out value.";
               final IspException xx = new IspException(flip, "warning", mssg);
               xx.popupDialog();
               jtfTimeoutValue.setText(Integer.toString(nLastTimeoutValue));
               flip.getPreferences().putInt("TimeoutValue", nLastTimeoutValue);
            }
         }
         flip.getPreferences().putBoolean("Logging", cbLogging.isSelected());
         flip.getPreferences().putBoolean("closeOnTimeout", cbOnTimeout.isSelected());
         flip.getPreferences().putBoolean("closeOnStart", cbOnStart.isSelected());
         flip.getPreferences().putBoolean("automatic_connection_on_start", cbAutoConnect.isSelected());

         // The dialog is hidden here, not disposed.
         setVisible(false);
      }
      else if (ae.getActionCommand().equalsIgnoreCase("Clear"))
      {
         try
         {
            // Removes the preferences in this node; the controls keep showing their current
            // values, so a following OK writes those values back.
            flip.getPreferences().clear();
            // Selects the Recent HEX Files menu and then deletes its items.
            ApplicationSupport.setCurrentMenu("Recent HEX Files");
            ApplicationSupport.deleteMenuItems();
         }
         catch (BackingStoreException ex)
         {
            IspException xx;
            xx = new IspException(flip, "error", ex.getMessage());
            xx.popupDialog();
         }
      }
      else if (ae.getActionCommand().equalsIgnoreCase("Restore Defaults"))
      {
         // Only WarnBeforeErase, AutoIsp, ResetHi, PsenLo and ScanComMax are written here; the
         // hex, timeout and connection settings change only in the controls and reach the store on
         // the next OK.
         flip.getPreferences().putBoolean("WarnBeforeErase", true);

         // Deselecting Auto ISP fires itemStateChanged, which disables the reset and PSEN controls
         // if the box was selected before.
         cbAutoIsp.setSelected(false);
         flip.getPreferences().putBoolean("AutoIsp", false);
         jrbResetHigh.setSelected(true);
         jrbResetLow.setSelected(false);
         jrbPsenHigh.setSelected(false);
         jrbPsenLow.setSelected(true);
         flip.getPreferences().putBoolean("ResetHi", true);
         flip.getPreferences().putBoolean("PsenLo",  true);

         if (Flip.isRunningWindows())
         {
            flip.getPreferences().putInt("ScanComMax", 20);
            jtfScanComMaxValue.setText("20");
         }
         else
         // UNIX
         {
            flip.getPreferences().putInt("ScanComMax", 4);
            jtfScanComMaxValue.setText("4");
         }

         jrbHex386.setSelected(true);
         // Deselecting the timeout box makes its field read-only through the listener, so OK does
         // not store the "10" set next unless the box is checked again.
         cbTimeOut.setSelected(false);
         jtfTimeoutValue.setText("10");
         cbOnTimeout.setSelected(true);
         cbOnStart.setSelected(true);
         cbAutoConnect.setSelected(false);
      }
   }

   public void itemStateChanged(ItemEvent ie)
   {
      // The branches are tested in else-if order, so at most one runs for each event.
      if (ie.paramString().contains(AUTOISP))
      {
         // Selecting enables, and deselecting disables, the two labels and the four level buttons
         // together.
         final boolean  b = (ie.getStateChange() == ItemEvent.SELECTED);
         jlResetActive.setEnabled(b);
         jlPsenActive.setEnabled(b);
         jrbResetHigh.setEnabled(b);
         jrbResetLow.setEnabled(b);
         jrbPsenHigh.setEnabled(b);
         jrbPsenLow.setEnabled(b);
      }
      else if (ie.paramString().contains(TIMEOUT))
      {
         // Editability follows the checkbox, matching the explicit setting made in the
         // constructor.
         if (ie.getStateChange() == ItemEvent.SELECTED)
         {
            jtfTimeoutValue.setEditable(true);
         }
         else
         {
            jtfTimeoutValue.setEditable(false);
         }
      }
      else if (ie.paramString().contains(LOGGING))
      {
         // Logging is applied on every toggle, before and regardless of OK.
         flip.useFileLogging(ie.getStateChange() == ItemEvent.SELECTED);
      }
   }
}
