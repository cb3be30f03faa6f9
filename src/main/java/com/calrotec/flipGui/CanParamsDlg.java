package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Java2c;
import com.calrotec.flip.Protocol;
import com.calrotec.util.DialogSupport;
import com.calrotec.util.HexFormatter;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/** Dialog used to configure the parameters of the CAN
  * node (NNB, CRIS, BTC1, BTC2 and BTC3).
  */
public final class CanParamsDlg extends DialogSupport implements FlipConst {

  private static final long serialVersionUID = 1L;

  private JFormattedTextField nnb, cris, btc1, btc2, btc3;
  private Flip flip;
  /**
   * Replaced in the constructor. At this point the fields are still null, so this initializer
   * holds only nulls.
   */
  private JFormattedTextField tfs[] = { nnb, cris, btc1, btc2, btc3 };

  private static final String[] names =
    { "nnb", "cris", "btc1", "btc2", "btc3" };

  /** Creates a dialog and displays it.
    * @param flip parent Flip instance.
    * @param parentCenter centre of the parent window.
    */
  public CanParamsDlg(Flip flip, Point parentCenter) {

    super(flip, "CAN Node Setup", true, parentCenter, 250, 200);


    this.flip = flip;

    JPanel main = new JPanel();
    JPanel p1 = new JPanel();
    JPanel p2 = new JPanel();

    // Five slots, one per entry of names. They are filled only after the components exist, below.
    tfs = new JFormattedTextField[5];

    // Panel layout and GUI components
    main.setLayout(new BoxLayout(main, BoxLayout.PAGE_AXIS));
    main.setBorder(BorderFactory.createLoweredBevelBorder());
    p1.setLayout(new FlowLayout(FlowLayout.LEFT));
    p2.setLayout(new FlowLayout(FlowLayout.LEFT));

    JLabel nodeLabel = new JLabel("NNB");
    nnb = new JFormattedTextField(new HexFormatter(2));
    nnb.setBorder(BorderFactory.createLoweredBevelBorder());
    nnb.setColumns(2);
    nnb.setToolTipText("CAN Node Number");
    p1.add(nodeLabel);
    p1.add(nnb);
    nnb.setName("nnb");

    JLabel crisLabel = new JLabel("CRIS");
    cris = new JFormattedTextField(new HexFormatter(2));
    cris.setBorder(BorderFactory.createLoweredBevelBorder());
    cris.setColumns(2);
    cris.setToolTipText("CAN Relocatable Identifier Segment");
    p1.add(Box.createRigidArea(new Dimension(10, 10)));
    p1.add(crisLabel);
    p1.add(cris);
    cris.setName("cris");

    JLabel btc1Label = new JLabel("BTC1");
    btc1 = new JFormattedTextField(new HexFormatter(2));
    btc1.setBorder(BorderFactory.createLoweredBevelBorder());
    btc1.setColumns(2);
    btc1.setToolTipText("Bit Timing Control 1");
    p2.add(btc1Label);
    p2.add(btc1);
    btc1.setName("btc1");

    JLabel btc2Label = new JLabel("BTC2");
    btc2 = new JFormattedTextField(new HexFormatter(2));
    btc2.setBorder(BorderFactory.createLoweredBevelBorder());
    btc2.setColumns(2);
    btc2.setToolTipText("Bit Timing Control 2");
    p2.add(Box.createRigidArea(new Dimension(10, 10)));
    p2.add(btc2Label);
    p2.add(btc2);
    btc2.setName("btc2");

    JLabel btc3Label = new JLabel("BTC3");
    btc3 = new JFormattedTextField(new HexFormatter(2));
    btc3.setBorder(BorderFactory.createLoweredBevelBorder());
    btc3.setColumns(2);
    btc3.setToolTipText("Bit Timing Control 3");
    p2.add(Box.createRigidArea(new Dimension(10, 10)));
    p2.add(btc3Label);
    p2.add(btc3);
    btc3.setName("btc3");

    main.add(p1);
    main.add(p2);

    m_Pane.add(main);

    // In demo mode stop here: no OK/Cancel panel and no device access
    if(flip.isDemo()) {return;}

    // The order must match names. updateValues and actionPerformed pair the "read_"/"prog_"
    // command for names[i] with tfs[i]. In demo mode the constructor returns before this, so the
    // slots stay null. Neither method reaches them then.
    tfs[0] = nnb;
    tfs[1] = cris;
    tfs[2] = btc1;
    tfs[3] = btc2;
    tfs[4] = btc3;

    getContentPane().add(Box.createRigidArea(new Dimension(10, 10)));
    m_Pane.add(m_OkCancelPanel);

    // Loads the current device values into the fields before the dialog is shown.
    updateValues();

    // Make the dialog visible
    setModal(false);
    setVisible(true);
  }

  /** fills text fields with appropriate values */
  private void updateValues() {

    Protocol ptcl = flip.getProtocol();

    for (int i = 0; i < names.length; i++) {

      // Command keys are built from names, e.g. "read_btc1_memoryType" and "read_btc1". A null
      // read command skips that field, and the field is left as it was.
      String memoryType = ptcl.getCommand("read_" + names[i] + "_memoryType");
      String cmdExec = ptcl.getCommand("read_" + names[i]);

      if ((cmdExec != null) && (!flip.isDemo())) {
        try {
          if (memoryType != null) {
            String selectMemName = "select_memory_" + memoryType;
            String selectMemExec = ptcl.getCommand(selectMemName);
            // The memory selection is sent before the read, so the read applies to the selected
            // memory.
            Java2c.execCmd(selectMemExec,0, T_1SEC,NO_STORE_REPLY,CHECK_ACK);
          }
          Java2c.execCmd(cmdExec,0, T_1SEC,STORE_REPLY,CHECK_ACK);
          String sResult = Java2c.getResult();
          tfs[i].setText(sResult);
        }
        catch (UnsatisfiedLinkError ex) {
          new IspException(null, "error",ex.getMessage(),false).popupDialog();
          return;
        }
      }
    }
  }

  /** called in response to user events. */
  public void actionPerformed(ActionEvent ae) {

    if (ae.getActionCommand().equalsIgnoreCase("OK")) {

      // Just dispose this dialog in demo mode
      if(flip.isDemo()){
        dispose();
        return;
      }
      Protocol ptcl = flip.getProtocol();

      // CRIS must not exceed 0x7F
      if((Integer.parseInt(cris.getText(), 16))>0x7F) {
         JOptionPane.showMessageDialog(null,"CRIS max value is 0x7F", "CAN Connection Paremeters", JOptionPane.WARNING_MESSAGE);
         return;
      }

      // For each register: select its memory if one is named, send its prog_ command, then send
      // the data command.
      for (int i = 0; i < names.length; i++) {
        String memoryType =
          ptcl.getCommand("prog_" + names[i] + "_memoryType");
        String cmdExec = ptcl.getCommand("prog_" + names[i]);

        if ((cmdExec != null) && (!flip.isDemo())) {
          try {
            if (memoryType != null) {
              String selectMemName = "select_memory_" + memoryType;
              String selectMemExec = ptcl.getCommand(selectMemName);
              Java2c.execCmd(selectMemExec,0, T_1SEC,NO_STORE_REPLY,CHECK_ACK);
            }
            Java2c.execCmd(cmdExec,0, T_1SEC,NO_STORE_REPLY,CHECK_ACK);

            String progData = ptcl.getCommand("program_data");
            if (progData != null) {
              // The data command is program_data, then "01", then the field text. For example,
              // with BTC1 = "3A" the suffix is "013A".
              progData = progData + "01";
              progData = progData + tfs[i].getText();
              Java2c.execCmd(progData,0, T_1SEC,NO_STORE_REPLY,CHECK_ACK);
            }
          }
          catch (UnsatisfiedLinkError ex) {
            new IspException(null, "error",ex.getMessage(),false).popupDialog();
            // Ends the handler: the prog_ commands below would fail on the same link, and the
            // dialog stays open.
            return;
          }
        }
      }
      // Each prog_ command is sent again, this time with the field's hex text appended directly,
      // in the order NNB, CRIS, BTC1, BTC2, BTC3. A register with no prog_ command is skipped.
      String sCmdExec = ptcl.getCommand("prog_nnb");
      if (sCmdExec != null) Java2c.execCmd(sCmdExec + nnb.getText(),0, T_1SEC,NO_STORE_REPLY,CHECK_ACK);

      sCmdExec = ptcl.getCommand("prog_cris");
      if (sCmdExec != null) Java2c.execCmd(sCmdExec + cris.getText(),0, T_1SEC,NO_STORE_REPLY,CHECK_ACK);

      sCmdExec = ptcl.getCommand("prog_btc1");
      if (sCmdExec != null) Java2c.execCmd(sCmdExec + btc1.getText(),0, T_1SEC,NO_STORE_REPLY,CHECK_ACK);

      sCmdExec = ptcl.getCommand("prog_btc2");
      if (sCmdExec != null) Java2c.execCmd(sCmdExec + btc2.getText(),0, T_1SEC,NO_STORE_REPLY,CHECK_ACK);

      sCmdExec = ptcl.getCommand("prog_btc3");
      if (sCmdExec != null) Java2c.execCmd(sCmdExec + btc3.getText(),0, T_1SEC,NO_STORE_REPLY,CHECK_ACK);

      // Back to the memory of the current buffer, which the registers' memory type replaced.
      flip.selectMemory();
      // Closes only after every command has been issued.
      dispose();

    } else if (ae.getActionCommand().equalsIgnoreCase("Cancel")) {

      dispose();
    }
  }
}
