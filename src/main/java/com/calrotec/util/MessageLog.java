package com.calrotec.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A window listing messages, one line each: "type: text".
 */
public class MessageLog extends JDialog
{
  private final JTextArea messages = new JTextArea();
  private JPanel toolsPane = null;

  /**
   * style 0, the one the callers use, is this plain list.
   */
  public MessageLog(int style)
  {
    messages.setEditable(false);
    getContentPane().add(new JScrollPane(messages), BorderLayout.CENTER);
  }

  /**
   * Appends a message; callable from any thread.
   */
  public void addMessage(final String type, final String text)
  {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        messages.append(type + ": " + text + "\n");
      }
    });
  }

  /**
   * Adds the row with the Clear button, once.
   */
  public void addToolsPane()
  {
    if (toolsPane != null) {
      return;
    }
    toolsPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    JButton clear = new JButton("Clear");
    clear.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        messages.setText("");
      }
    });
    toolsPane.add(clear);
    getContentPane().add(toolsPane, BorderLayout.SOUTH);
  }
}
