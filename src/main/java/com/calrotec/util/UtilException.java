package com.calrotec.util;

import javax.swing.JOptionPane;

/**
 * An error that reports itself when created: its cause's message is shown in an error dialog
 * with the given title ("Error" when null).
 */
public class UtilException extends Exception
{
  public UtilException(Throwable cause, String title)
  {
    super(cause);
    JOptionPane.showMessageDialog(null, String.valueOf(cause.getMessage()),
                                  (title != null) ? title : "Error", JOptionPane.ERROR_MESSAGE);
  }
}
