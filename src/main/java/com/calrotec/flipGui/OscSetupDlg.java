/*
 * Reads the target's hardware byte when opened, shows the oscillator setting held in its bits 4
 * and 5 as one of three grouped radio buttons, and writes the byte back with only those two bits
 * replaced when OK is pressed. The constructor sends the read command through Java2c and picks the
 * starting button. actionPerformed updates the pending bit value and status text on each radio
 * click, then builds the program command from the saved byte on OK. The byte read in the
 * constructor must exist before OK, because the write keeps its other six bits.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.Java2c;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.DialogSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

//=======================================================================================================================
/**
 * Dialog supporting selection of the oscillator value:
 * <ul>
 * <li>32 MHz</li>
 * <li>16 MHz</li>
 * <li>8 MHz</li>
 * </ul>
 */
public class OscSetupDlg extends DialogSupport implements FlipConst
{
   /**
    * Bits 4 and 5 of the hardware byte, already shifted into place: 16 (0x10) for 8 MHz, 32 (0x20)
    * for 16 MHz, 48 (0x30) for 32 MHz.
    */
   private int    oscValue;

   private JRadioButton rb32MHz = null;
   private final String M32     = "32 MHz";
   private JRadioButton rb16MHz = null;
   private final String M16     = "16 MHz";
   private JRadioButton rb8MHz  = null;
   private final String M8      = "8 MHz";

   /**
    * Hardware byte as read in the constructor; its bits other than 4 and 5 are written back
    * unchanged on OK.
    */
   private int    nHwb;
   /**
    * Status line text shown once OK has written the byte.
    */
   private String status;

   private Object appli;

   // <Constructor>
   /**
    * Create the dialog.
    *
    * @param appli        Flip application frame
    * @param parentCenter Center of parent frame
    */
   public OscSetupDlg ( Object appli, Point parentCenter )
   {
      super((JFrame) appli, "Oscillator Setup", true, parentCenter, 250, 160);

      this.appli = appli;
      Flip flip = (Flip) appli;
      // In demo mode the constructor stops here, before any control is built or the device is
      // read, so the radio button fields stay null.
      if (flip.isDemo())
      {
         return;
      }

      final JPanel oscPanel  = new JPanel(new FlowLayout(FlowLayout.CENTER));
      oscPanel.setBorder(BorderFactory.createRaisedBevelBorder());
      final ButtonGroup group = new ButtonGroup();

      rb32MHz = new JRadioButton(M32);
      rb32MHz.addActionListener(this);
      group.add(rb32MHz);
      rb16MHz = new JRadioButton(M16);
      rb16MHz.addActionListener(this);
      group.add(rb16MHz);
      rb8MHz = new JRadioButton(M8);
      rb8MHz.addActionListener(this);
      group.add(rb8MHz);

      m_OKButton.setToolTipText("Set the Oscillator value");

      oscPanel.add(rb32MHz);
      oscPanel.add(rb16MHz);
      oscPanel.add(rb8MHz);

      m_Pane.add(oscPanel);
      getContentPane( ).add(Box.createRigidArea(new Dimension(10,20)));

      m_Pane.add(m_OkCancelPanel);

      // STORE_REPLY keeps the reply so that getResult returns it, and the reply is parsed as
      // hexadecimal.
      String cmd   = flip.getProtocol().getCommand("read_hardware_byte");
      Java2c.execCmd(cmd, 0, T_1SEC, STORE_REPLY, CHECK_ACK);
      String sHwb  = Java2c.getResult();
      nHwb   = Integer.parseInt(sHwb, 16);

      // Masks bits 4 and 5 and shifts them down to 0..3; e.g. 0xEF & 0x30 = 0x20, shifted gives 2,
      // so the 16 MHz button is selected.
      switch ((nHwb & 0x30) >> 4)
      {
         case 1:
            rb8MHz.setSelected(true);
            oscValue   = 16;
            status     = "Oscillator set to 8 MHz";
            break;
         case 2:
            rb16MHz.setSelected(true);
            oscValue   = 32;
            status     = "Oscillator set to 16 MHz";
           break;
         case 3:
            rb32MHz.setSelected(true);
            oscValue   = 48;
            status     = "Oscillator set to 32 MHz";
           break;
      }

      // Switched to non-modal so setVisible returns at once and the constructor finishes while the
      // dialog stays open.
      setModal(false);
      setVisible(true);
   }

   /**
    * EventListener interface implementor.
    * @param ae ActionEvent.
    */
   public void actionPerformed(ActionEvent ae)
   {
      try
      {
         // A radio button fires its label text as the action command, so these strings identify
         // the clicked one; only the pending value changes until OK.
         if (ae.getActionCommand().equalsIgnoreCase(M32))
         {
            oscValue   = 48;
            status     = "Oscillator set to 32 MHz";
         }
         else if (ae.getActionCommand().equalsIgnoreCase(M16))
         {
            oscValue   = 32;
            status     = "Oscillator set to 16 MHz";
         }
         else if (ae.getActionCommand().equalsIgnoreCase(M8))
         {
            oscValue   = 16;
            status     = "Oscillator set to 8 MHz";
         }
         else if (ae.getActionCommand().equalsIgnoreCase("OK"))
         {
            Flip flip  = (Flip) appli;
            String cmd = flip.getProtocol().getCommand("prog_hardware_byte");
            // 0xCF clears bits 4 and 5 before oscValue is ORed in; e.g. 0xFF & 0xCF = 0xCF, | 0x20
            // = 0xEF, appended as "EF".
            cmd        = cmd + Integer.toHexString(nHwb & 0xCF | oscValue).toUpperCase();
            Java2c.execCmd(cmd , 0, T_1SEC, NO_STORE_REPLY, CHECK_ACK);
            flip.updateDevicePanel ( );
            ApplicationSupport.showStatus ( status );
            dispose();
         }
         else if (ae.getActionCommand().equalsIgnoreCase("Cancel"))
         {
            ApplicationSupport.showStatus ( " " );
            dispose();
         }
      }
      catch (UnsatisfiedLinkError e)
      {
         ApplicationSupport.showStatus (e.getMessage(), Color.RED);
      }
   }

   /**
    * Returns a new array in 32, 16, 8 MHz order; the entries are null in demo mode because the
    * constructor returned before creating them.
    */
   public JRadioButton[] getRadioButtons()
   {
      final JRadioButton jrbs[] = new JRadioButton[3];
      jrbs[0] = rb32MHz;
      jrbs[1] = rb16MHz;
      jrbs[2] = rb8MHz;
      return jrbs;
   }

}
