/*
 * Reports an uncaught exception in two ways: the trace goes to standard error at once, and a copy
 * prefixed with the failing thread's name is shown in a scrollable, read-only dialog. The dialog
 * uses the title and size given to the constructor and is centred on the screen.
 */
package com.calrotec.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Handler of uncaught exceptions: prints the stack trace and shows it in a window.
 */
public class StackWindow implements Thread.UncaughtExceptionHandler
{
  private final String title;
  private final int width;
  private final int height;

  public StackWindow(String title, int width, int height)
  {
    this.title = title;
    this.width = width;
    this.height = height;
  }

  public void uncaughtException(Thread t, Throwable e)
  {
    e.printStackTrace();
    StringWriter trace = new StringWriter();
    e.printStackTrace(new PrintWriter(trace));
    final String text = "Thread " + t.getName() + ": " + trace;
    // The dialog is built through invokeLater because uncaughtException runs on whichever thread
    // failed, which need not be the event thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JDialog window = new JDialog();
        window.setTitle(title);
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        window.add(new JScrollPane(area));
        window.setSize(width, height);
        window.setLocationRelativeTo(null);
        // Closing the window disposes it, so each report leaves nothing behind.
        window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        window.setVisible(true);
      }
    });
  }
}
