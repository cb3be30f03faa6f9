/*
 * Collects a source range and a destination start as hexadecimal text, then copies those bytes
 * within the device's current memory buffer. The constructor builds the three fields and shows the
 * modal dialog, so it returns only once the dialog closes. Every action other than Cancel,
 * including Enter in any field, runs the copy: parse, range checks, a byte-by-byte copy, then a
 * background refresh of the buffer edit dialog before disposing.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Device;
import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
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
import javax.swing.border.TitledBorder;

final class BufCopyDlg extends DialogSupport implements FlipConst {

    /**
     * Source begin, source end and destination begin fields. Each starts at "0", registers this
     * dialog as its action listener and is read as hex by actionPerformed.
     */
    private JTextField sbtf, setf, dbtf;
    private Flip flip;

    public BufCopyDlg(Flip flip, JDialog owner, Point parentCenter) {
        super(owner, "Copy", true, parentCenter, 270, 220);
        this.flip = flip;

        JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ps.setBorder(new TitledBorder(m_Lowetched, "Source"));
        JPanel pd = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pd.setBorder(new TitledBorder(m_Lowetched, "Destination"));

        JLabel sbl = new JLabel("Begin");
        sbtf = new JFormattedTextField(new HexFormatter(5));
        sbtf.addActionListener(this);
        sbtf.setColumns(5);
        sbtf.setText("0");
        sbtf.setBorder(BorderFactory.createLoweredBevelBorder());

        JLabel sel = new JLabel("End");
        setf = new JFormattedTextField(new HexFormatter(5));
        setf.addActionListener(this);
        setf.setColumns(5);
        setf.setText("0");
        setf.setBorder(BorderFactory.createLoweredBevelBorder());

        ps.add(sbl);
        ps.add(sbtf);
        ps.add(Box.createRigidArea(new Dimension(10, 10)));
        ps.add(sel);
        ps.add(setf);

        JLabel dbl = new JLabel("Begin");
        dbtf = new JFormattedTextField(new HexFormatter(5));
        dbtf.addActionListener(this);
        dbtf.setColumns(5);
        dbtf.setText("0");
        dbtf.setBorder(BorderFactory.createLoweredBevelBorder());

        pd.add(dbl);
        pd.add(dbtf);

        m_Pane.add(Box.createRigidArea(new Dimension(10, 10)));
        m_Pane.add(ps);
        m_Pane.add(Box.createRigidArea(new Dimension(10, 10)));
        m_Pane.add(pd);

        getContentPane().add(Box.createRigidArea(new Dimension(10, 10)));

        // Add OK/Cancel
        m_Pane.add(m_OkCancelPanel);
        // The dialog is modal, so this call blocks until dispose() runs in actionPerformed.
        setVisible(true);
    }

    public void actionPerformed(ActionEvent ae) {
        try {
            if (ae.getActionCommand().equalsIgnoreCase("Cancel")) {
                dispose();
                return;
            } else {
                final Device device = flip.getDevice();
                // Parsed as base 16, so "1F" gives 31. Both source ends are inclusive.
                final int copyFromStart = Integer.parseInt(sbtf.getText(), 16);
                final int copyFromEnd = Integer.parseInt(setf.getText(), 16);
                final int copyToStart = Integer.parseInt(dbtf.getText(), 16);

                if (copyFromStart > copyFromEnd) {
                    throw new IspException(null, "warning", "Copy from start address > Copy from end address.", false);
                }
                // The end address must index into the buffer, so for a buffer of 0x10000 bytes the
                // largest allowed end is 0xFFFF.
                if (copyFromEnd >= device.getBufferSize()) {
                    throw new IspException(flip, "warning", "Copy from end address >= buffer size.", false);
                }
                // The copy length is end - start + 1. Example: source 0x10..0x1F is 16 bytes, so a
                // destination of 0xFFF8 in a 0x10000 buffer would need up to 0x10008 and is
                // rejected.
                if (copyToStart + (copyFromEnd - copyFromStart + 1) > device.getBufferSize()) {
                    throw new IspException(flip, "warning", "Cannot perform copy; buffer size is too small.", false);
                }

                int j = 0;
                // Copies in ascending address order, reading each source byte and writing it j
                // bytes past the destination start.
                for (int i = copyFromStart; i <= copyFromEnd; i++) {
                    device.setBufferData(copyToStart + j++, device.getBufferData(i));
                }

                // update buffer display
                new FillBufEditThread(flip.getGui().getBufEditDlg()).start();

                dispose();
            }
        } catch (IspException ie) {
            // A failed check ends here with the dialog still open, so the values can be corrected
            // and submitted again.
            ie.popupDialog();
        }
    }
}
