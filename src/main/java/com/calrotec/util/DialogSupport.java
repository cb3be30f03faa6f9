package com.calrotec.util;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * Base of the application's dialogs: sized, centred on parentCenter and not yet shown. m_Pane is
 * the content pane, stacking its children top to bottom. m_OkCancelPanel holds OK then Cancel,
 * both handled by actionPerformed; a subclass adds it where it wants it. OK is the default button.
 */
public class DialogSupport extends JDialog implements ActionListener
{
  /**
   * Monospaced, so that hex dumps and their column headers line up.
   */
  protected static final Font DLG_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);

  /**
   * Number of dialogs created and not yet closed with OK.
   */
  protected static int dlgCount = 0;

  protected Container m_Pane;
  protected JButton m_OKButton;
  protected JButton m_CancelButton;
  protected JPanel m_OkCancelPanel;
  protected Border m_Lowetched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

  public DialogSupport(Frame owner, String title, boolean modal, Point parentCenter, int width, int height)
  {
    super(owner, title, modal);
    setUp(parentCenter, width, height);
  }

  public DialogSupport(Dialog owner, String title, boolean modal, Point parentCenter, int width, int height)
  {
    super(owner, title, modal);
    setUp(parentCenter, width, height);
  }

  private void setUp(Point parentCenter, int width, int height)
  {
    dlgCount++;
    m_Pane = getContentPane();
    m_Pane.setLayout(new BoxLayout(m_Pane, BoxLayout.Y_AXIS));

    m_OKButton = new JButton("OK");
    m_OKButton.setActionCommand("OK");
    m_OKButton.addActionListener(this);
    m_CancelButton = new JButton("Cancel");
    m_CancelButton.setActionCommand("Cancel");
    m_CancelButton.addActionListener(this);
    m_OkCancelPanel = new JPanel(new FlowLayout());
    m_OkCancelPanel.add(m_OKButton);
    m_OkCancelPanel.add(m_CancelButton);
    getRootPane().setDefaultButton(m_OKButton);

    setSize(width, height);
    setLocation(parentCenter.x - width / 2, parentCenter.y - height / 2);
  }

  /**
   * Adds a row with the OK button alone.
   */
  protected void createOk()
  {
    JPanel okPanel = new JPanel(new FlowLayout());
    okPanel.add(m_OKButton);
    m_Pane.add(okPanel);
  }

  public JButton get_OKButton()
  {
    return m_OKButton;
  }

  /**
   * OK and Cancel close the dialog; subclasses handle their own commands.
   */
  public void actionPerformed(ActionEvent ae)
  {
    if ("OK".equals(ae.getActionCommand()) || "Cancel".equals(ae.getActionCommand())) {
      dispose();
    }
  }
}
