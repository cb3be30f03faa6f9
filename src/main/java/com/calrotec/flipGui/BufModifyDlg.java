/*
 * Shows a dialog that reads a hex address and data value, stores that value in one buffer
 * location, and refreshes the buffer edit dialog through a FillBufEditThread. It waits for that
 * thread to finish, scrolls the edit dialog to the changed address, and closes. A parse failure or
 * an interrupt while waiting shows an error popup and leaves the dialog open. Cancel only disposes
 * it.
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
 * Dialog for data modification.
 */
final class BufModifyDlg extends DialogSupport implements FlipConst {

    // ---------------------------------------------------------------------------
    /**
     * Application dialog constructor
     * @param owner - parent dialog
     */
    public BufModifyDlg(Flip flip, JDialog owner, Point parentCenter) {
        // The title reads the buffer name from the device, so flip must already have a device when
        // this dialog is built.
        super(owner, "Modify " + flip.getDevice().getBufferName() + " Buffer", true, parentCenter, 250, 150);

        this.flip = flip;

        // address
        final JPanel addrDataPanel = new JPanel();
        addrDataPanel.setLayout(new FlowLayout());
        addrDataPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        
        final JLabel addrLabel = new JLabel("Address");
        addrValue = new JFormattedTextField(new HexFormatter(5));
        // Enter in either field calls actionPerformed with that field's text as the command, so it
        // performs the modify unless the text reads Cancel.
        addrValue.addActionListener(this);
        addrValue.setBorder(BorderFactory.createLoweredBevelBorder());

        addrValue.setColumns(5);
        addrDataPanel.add(addrLabel);
        addrDataPanel.add(addrValue);
        addrDataPanel.add(Box.createRigidArea(new Dimension(10, 10)));

        // data
        final JLabel dataLabel = new JLabel("Data");
        dataValue = new JFormattedTextField(new HexFormatter(2));
        dataValue.addActionListener(this);
        dataValue.setBorder(BorderFactory.createLoweredBevelBorder());

        dataValue.setColumns(4);
        addrDataPanel.add(dataLabel);
        addrDataPanel.add(dataValue);
        m_Pane.add(addrDataPanel);
        getContentPane().add(Box.createRigidArea(new Dimension(10, 10)));
        m_Pane.add(m_OkCancelPanel);

        setVisible(true);
    }

    // ---------------------------------------------------------------------------
    /**
     * Handle events.
     * @param ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        int nAddr = 0;
        int nData = 0;

        try {
            if (ae.getActionCommand().equalsIgnoreCase("Cancel")) {
                dispose();
            } else {
                // modify data
                nAddr = Integer.parseInt(addrValue.getText(), 16);
                // Both fields are parsed before any write. If the data field holds bad text, the
                // buffer stays unchanged and the dialog stays open.
                nData = Integer.parseInt(dataValue.getText(), 16);

                flip.getDevice().setBufferData(nAddr, nData);

                // update buffer edit dialog
                Thread th = new FillBufEditThread(flip.getGui().getBufEditDlg());

                th.start();
                // Waiting here means the scroll below runs against the refreshed view. An
                // interrupt skips the scroll and dispose and is reported by the last catch, but
                // the byte is already written.
                th.join();

                // goto address
                flip.getGui().getBufEditDlg().setAddressVisible(nAddr);

                // close dialog
                dispose();
            }
        } catch (NumberFormatException ex) {
            // The parser's message names the text that failed to parse.
            IspException ispException = new IspException(flip, "error", ex.getMessage(), false);

            ispException.popupDialog();
            ApplicationSupport.showStatus(" ");
        } catch (InterruptedException ex) {
            IspException ispException = new IspException(flip, "error", ex.getMessage(), false);

            ispException.popupDialog();
            ApplicationSupport.showStatus(" ");
        }
    }

    private JTextField addrValue;
    private JTextField dataValue;
    private Flip flip;
}


// ---------------------------------------------------------------------------
