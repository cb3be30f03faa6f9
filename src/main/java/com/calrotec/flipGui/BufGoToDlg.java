/*
 * Shows a dialog that reads one hex address and, on any action except Cancel, scrolls the buffer
 * edit dialog to that address and closes. An address past the last buffer index, or text that does
 * not parse, leaves the dialog open with an error popup and a blank status line so the entry can
 * be corrected.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.DialogSupport;
import com.calrotec.util.HexFormatter;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

// ---------------------------------------------------------------------------
/**
 * Dialog - go to address.
 */
final class BufGoToDlg extends DialogSupport implements FlipConst {

    public BufGoToDlg(Flip flip, JDialog owner, Point parentCenter) {

        super(owner, "Go To", true, parentCenter, 250, 150);

        this.flip = flip;

        // address
        final JPanel addrPanel = new JPanel();
        addrPanel.setLayout(new FlowLayout());
        addrPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        
        final JLabel addrLabel = new JLabel("Address");
        addrValue = new JFormattedTextField(new HexFormatter(5));
        // Enter in this field calls actionPerformed with the field text as the command, so it acts
        // like OK unless the text reads Cancel.
        addrValue.addActionListener(this);
        addrValue.setBorder(BorderFactory.createLoweredBevelBorder());

        addrValue.setColumns(5);
        
        addrPanel.add(addrLabel);
        addrPanel.add(addrValue);
        addrPanel.add(Box.createRigidArea(new Dimension(10, 10)));
        m_Pane.add(addrPanel);
        getContentPane().add(Box.createRigidArea(new Dimension(10, 10)));
        m_Pane.add(m_OkCancelPanel);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent ae) {
        int nAddr = 0;

        try {
            if (ae.getActionCommand().equalsIgnoreCase("Cancel")) {
                dispose();
            } else {
                // The field gets no default text, so confirming it while empty throws
                // NumberFormatException, which is reported by the catch below.
                nAddr = Integer.parseInt(addrValue.getText(), 16);

                // Only the upper bound is tested. With a buffer size of 0x10000, 0xFFFF is
                // accepted and 0x10000 is rejected.
                if (nAddr <= flip.getDevice().getBufferSize() - 1) {
                    // goto address
                    flip.getGui().getBufEditDlg().setAddressVisible(nAddr);

                    // close dialog
                    dispose();
                } else {
                    // The dialog is not disposed on this path, so the user can enter another
                    // address.
                    IspException ispException = new IspException(flip, "error", "Invalid address", false);

                    ispException.popupDialog();
                    ApplicationSupport.showStatus(" ");
                }

            }
        } catch (NumberFormatException ex) {
            IspException ispException = new IspException(flip, "error", ex.getMessage(), false);

            ispException.popupDialog();
            ApplicationSupport.showStatus(" ");
        }
    }

    private JTextField addrValue;
    private Flip flip;
}


// ---------------------------------------------------------------------------
