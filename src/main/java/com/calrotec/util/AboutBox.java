package com.calrotec.util;

import javax.swing.JOptionPane;

/**
 * The About dialog: one line of text each, then the web address.
 */
public class AboutBox
{
  private final String title;
  private final String[] lines;
  private final String url;

  public AboutBox(String title, String[] lines, String url)
  {
    this.title = title;
    this.lines = lines;
    this.url = url;
  }

  public void showAboutBox()
  {
    Object[] message = new Object[lines.length + 1];
    System.arraycopy(lines, 0, message, 0, lines.length);
    message[lines.length] = url;
    JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
  }
}
