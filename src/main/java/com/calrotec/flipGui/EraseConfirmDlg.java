package com.calrotec.flipGui;

import com.calrotec.flip.Eraser;
import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.util.DialogSupport;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/** Modal dialog asking the user to confirm erasing the device.
  */
public final class EraseConfirmDlg
  extends DialogSupport
  implements ItemListener, FlipConst {

  /**
   * Lets the inner listener classes dispose this dialog.
   */
  private EraseConfirmDlg dlg;
  /**
   * Stays null unless Yes is pressed. getEraser returns null after No or after the dialog is
   * closed.
   */
  private Eraser eraser = null;

  // parent interface
  private Flip flip;
  
  public Eraser getEraser(){
	  return eraser;
  }

  /** Creates a dialog and displays it.
    * @param cf parent main interface.
    * @param parentCenter centre of the parent window.
    */
  public EraseConfirmDlg(Flip cf, Point parentCenter) {

    super(cf, "Security Level Change", true, parentCenter, 400,200);
    flip = cf;
    dlg = this;

    JPanel p1 = new JPanel();
    p1.setLayout(new GridLayout(3,1));
    Border bord = BorderFactory.createRaisedBevelBorder();
    p1.setBorder(bord);

    JPanel p2 = new JPanel();
    // The buffer name fills the warning text, e.g. "...requires the Flash memory to be erased."
    String memory = flip.getDevice().getBufferName();

    JLabel jl1 =
      new JLabel(" This operation requires the " + memory + " memory to be erased.",JLabel.LEFT);
    JLabel jl2 =
      new JLabel(" Do you want to proceed?",JLabel.LEFT);

    JCheckBox jcb1 = new JCheckBox("Do not show me this message next time.");
    jcb1.addItemListener(this);

    JButton bYes = new JButton("Yes");
    getRootPane().setDefaultButton(bYes);
    bYes.addActionListener(new YesButtonListener());

    JButton bNo = new JButton("No");
    bNo.addActionListener(new NoButtonListener());

    p1.add(jl1);
    p1.add(jl2);
    p1.add(jcb1);

    p2.add(bYes);
    p2.add(bNo);

    // add the two panels to the dialog
    m_Pane.add(p1);
    Component comp = Box.createVerticalStrut(10);
    m_Pane.add(comp);
    m_Pane.add(p2);

    // Make the dialog visible
    setVisible(true);
  }

  /** called in response to user events in the check box. */
  public void itemStateChanged(ItemEvent ie) {

   // The preference is written as soon as the box changes. Checking turns WarnBeforeErase off and
   // unchecking turns it back on, even if No is pressed afterwards.
   if(ie.getStateChange()== ItemEvent.SELECTED)
      flip.getPreferences().putBoolean("WarnBeforeErase",false);
   else if(ie.getStateChange()== ItemEvent.DESELECTED)
      flip.getPreferences().putBoolean("WarnBeforeErase",true);
  }

  /**
   * Disposes first, so the confirmation is gone before the erase starts.
   */
  class YesButtonListener implements ActionListener, FlipConst {
    public void actionPerformed(ActionEvent ae) {

      // Dispose this dialog
      dlg.dispose();

      // Perform the erase
      eraser = new Eraser(flip, T_40SEC);
      }
    }

  class NoButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {

      // Dispose this dialog
      dlg.dispose();
      // No erase is done. Only the device panel is refreshed.
      flip.updateDevicePanel();      
    }
  }
}
