/*
 * Shows a dialog that moves the block from source begin to source end, inclusive, so that it
 * starts at the destination begin address. Each source location is set to 255 once its byte has
 * been copied. Three checks run before anything is written, and a failing check throws an
 * IspException that shows a warning popup and keeps the dialog open. The copy direction is chosen
 * so that overlapping blocks move correctly. A FillBufEditThread then refreshes the buffer edit
 * dialog, and the dialog closes.
 */
package com.calrotec.flipGui;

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

// ---------------------------------------------------------------------------
/**
 * Dialog for data moving.
 */
final class BufMoveDlg extends DialogSupport implements FlipConst {

    // ---------------------------------------------------------------------------
    /**
     * Application dialog constructor
     * @param owner - parent dialog
     */
    public BufMoveDlg(Flip flip, JDialog owner, Point parentCenter) {

        super(owner, "Move", true, parentCenter,270,220);

        this.flip = flip;

        // source
        final JPanel ps = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ps.setBorder(new TitledBorder(m_Lowetched, "Source"));

        // destination
        final JPanel pd = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pd.setBorder(new TitledBorder(m_Lowetched, "Destination"));

        // source begin
        final JLabel sbl = new JLabel("Begin");
        sbtf = new JFormattedTextField(new HexFormatter(5));
        sbtf.addActionListener(this);
        sbtf.setColumns(5);
        // With all three defaults at "0", a move is a one-location block onto itself, which the
        // direction test below leaves unchanged.
        sbtf.setText("0");
        sbtf.setBorder(BorderFactory.createLoweredBevelBorder());

        // source end
        final JLabel sel = new JLabel("End");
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

        // destination
        final JLabel dbl = new JLabel("Begin");
        dbtf = new JFormattedTextField(new HexFormatter(5));
        // Enter in any of the three fields calls actionPerformed with the field text as the
        // command, so it starts the move unless the text reads Cancel.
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
        m_Pane.add(m_OkCancelPanel);
        setVisible(true);
    }

    // --------------------------------------------------------------------------
    /**
     * Handler events
     * @param ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        try {
            if (ae.getActionCommand().equalsIgnoreCase("Cancel")) {
                dispose();
            } else {
                final int moveFromStart = Integer.parseInt(sbtf.getText(), 16);
                final int moveFromEnd = Integer.parseInt(setf.getText(), 16);
                final int moveToStart = Integer.parseInt(dbtf.getText(), 16);
                int i;
                int j;
                flip.getDevice().getBufferSize();

                // For example, begin 0x20 with end 0x1F is rejected. Begin equal to end moves a
                // single location.
                if (moveFromStart > moveFromEnd) {
                    throw new IspException(flip, "warning", "Move from start address > Move from end address.", false);
                }

                // With a buffer size of 0x100, a source end of 0xFF passes and 0x100 is rejected.
                if (moveFromEnd >= flip.getDevice().getBufferSize()) {
                    throw new IspException(flip, "warning", "Move from end address >= buffer size.", false);
                }

                // The block length is end − begin + 1. With a buffer size of 0x100 and source
                // 0x10..0x1F (16 bytes), destination 0xF0 ends exactly at 0x100 and passes, while
                // 0xF1 reaches 0x101 and is rejected.
                if (moveToStart + moveFromEnd - moveFromStart + 1 > flip.getDevice().getBufferSize()) {
                    throw new IspException(flip, "warning", "Cannot perform move; buffer size is too small.", false);
                }

                // The copy direction depends on where the destination is. A higher destination is
                // copied from the end and a lower one from the start, so each source byte is read
                // before it can be overwritten. A destination equal to the source leaves the buffer
                // as it is.
                if (moveToStart > moveFromStart) {
                    // copy backwards so an overlapping destination does not overwrite unread source data
                    for (i = moveFromEnd; i >= moveFromStart; i--) {
                        // Each target is the destination begin plus the offset from source begin.
                        // Moving 0x10..0x13 to 0x12 writes 0x13→0x15, 0x12→0x14, 0x11→0x13 and
                        // 0x10→0x12.
                        flip.getDevice().setBufferData(moveToStart + i - moveFromStart, flip.getDevice().getBufferData(i));
                        // The source location is set to 255 after its byte is copied. In the
                        // example above, 0x13 and 0x12 are cleared and then overwritten by later
                        // copies. The final result is 0xFF at 0x10..0x11 and the moved data at
                        // 0x12..0x15.
                        flip.getDevice().setBufferData(i, 255);
                    }
                } else if (moveToStart < moveFromStart) {
                    // j is the offset from the destination begin and advances in step with i.
                    j = 0;

                    for (i = moveFromStart; i <= moveFromEnd; i++) {
                        flip.getDevice().setBufferData(moveToStart + j, flip.getDevice().getBufferData(i));
                        // Moving 0x10..0x13 down to 0x0E fills 0x0E..0x11 and clears each source
                        // byte. The copies for i = 0x12 and 0x13 land on 0x10 and 0x11 after those
                        // were cleared, leaving 0xFF only at 0x12..0x13.
                        flip.getDevice().setBufferData(i, 255);
                        j++;
                    }
                }

                // update buffer edit dialog
                Thread th = new FillBufEditThread(flip.getGui().getBufEditDlg());

                // The thread is started but not joined, so the dialog closes without waiting for
                // the refresh. Because no join is called, no InterruptedException can arise here.
                th.start();

                // close this dialog
                dispose();
            }
        } catch (IspException ie) {
            // Every IspException reaching this point comes from one of the three checks, which run
            // before the copy, so the buffer is untouched and the dialog stays open.
            ie.popupDialog();
        } catch (NumberFormatException ex) {
            // So does an empty or non-hex field.
            new IspException(flip, "error", ex.getMessage(), false).popupDialog();
        }
    }

    private JTextField sbtf; // source begin
    private JTextField setf; // source end
    private JTextField dbtf; // destination begin
    private Flip flip;
}


// ---------------------------------------------------------------------------
