package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Carries a message and a type ("error", "warning" or "info") for a popup. Constructing one can
 * already close the connection, as the constructors show.
 */
public class IspException extends Exception {

  private Flip flip;
  private static boolean m_Testing = false;

  /**
   * Parent for the dialogs; it is never made visible here, and one is created per exception.
   */
  private JFrame m_Frame = new JFrame();
  private String m_Type;
  private String m_Msg;
  private boolean m_ExitApp = false;

  public IspException(Flip flip, String type, String msg) {
    this.flip = flip;
    m_ExitApp = false;
    m_Type = type;
    m_Msg = msg;

    if (flip != null) {
      // A message starting with "Timeout" closes the port, disables the main panel and marks Flip
      // disconnected, unless the closeOnTimeout preference is false (default true). When flip is
      // non-null, msg must not be null.
      if (msg.startsWith("Timeout") && flip.getPreferences().getBoolean("closeOnTimeout", true)) {
        Java2c.closePort();
        ApplicationSupport.showInfo("Communication OFF");
        ApplicationSupport.showStatus("");
        flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(), false);
        flip.setConnected(false);
      } // if
    } // if
  } // constructor

  // exit the application on popup completion if 'exitApp' is set
  public IspException(Flip flip, String type, String msg, boolean exitApp) {
    // exitApp takes effect only for type "error", and only after the dialog is closed.
    this.flip = flip;
    m_Type = type;
    m_Msg = msg;
    m_ExitApp = exitApp;

    if (flip != null) {
      if (msg.startsWith("Timeout") && flip.getPreferences().getBoolean("closeOnTimeout", true)) {
        Java2c.closePort();
        ApplicationSupport.showInfo("Communication OFF");
        ApplicationSupport.showStatus("");
        flip.getGui().setGuiHierarchyEnabled(flip.getGui().getMainPanel(), false);
        flip.setConnected(false);
      } // if
    } // if
  } // constructor

  // When the class at hand is testing, don't display popups.
  // Use the following methods to enable/disable test.
  public static void enableTest() {
    // m_Testing is static, so this silences the popups of every instance.
    m_Testing = true;
  } // enableTest

  public static void disableTest() {
    m_Testing = false;
  } // disableTest

  // Display the popup.
  public void popupDialog() {
    if (m_Testing) {
      return;
    }

    String exceptionClassName = this.getClass().toString();
    // toString gives "class com.calrotec.flip.IspException"; dropping the 6 characters of "class "
    // leaves the qualified name as the title. A subclass shows its own name.
    exceptionClassName = exceptionClassName.substring(6);

    // Any other type string shows no dialog.
    if (m_Type.equals("error")) {
      JOptionPane.showMessageDialog(m_Frame, m_Msg, exceptionClassName, JOptionPane.ERROR_MESSAGE);
      if (m_ExitApp) {
        flip.applicationExit();
      }
    } else if (m_Type.equals("warning")) {
      JOptionPane.showMessageDialog(m_Frame, m_Msg, exceptionClassName, JOptionPane.WARNING_MESSAGE);
    } else if (m_Type.equals("info")) {
      JOptionPane.showMessageDialog(m_Frame, m_Msg, exceptionClassName, JOptionPane.INFORMATION_MESSAGE);
    }
  } // popupDialog

  public void popupDialog(String title) {
    if (m_Testing) {
      return;
    }

    if (m_Type.equals("error")) {
      JOptionPane.showMessageDialog(m_Frame, m_Msg, title, JOptionPane.ERROR_MESSAGE);
      if (m_ExitApp) {
        flip.applicationExit();
      }
    } else if (m_Type.equals("warning")) {
      JOptionPane.showMessageDialog(m_Frame, m_Msg, title, JOptionPane.WARNING_MESSAGE);
    } else if (m_Type.equals("info")) {
      JOptionPane.showMessageDialog(m_Frame, m_Msg, title, JOptionPane.INFORMATION_MESSAGE);
    }
  } // popupDialog
} // end - IspException
