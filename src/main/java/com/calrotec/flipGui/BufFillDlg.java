/*
 * Shows a dialog that reads a hex start address, end address and byte value, and then either
 * writes that value into every buffer location from start to end inclusive or scans that range for
 * the first location that holds something else. Both actions first call checkAddress, which parses
 * the two address fields again and rejects a bad range before any location is touched. After a
 * fill, a FillBufEditThread refreshes the buffer edit dialog. This method waits for that thread
 * and then scrolls the edit dialog to the end address. Parse, range and interrupt failures appear
 * as popups, and the status line is blanked.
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
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

// ---------------------------------------------------------------------------
/**
 * Dialog for filling.
 */
final class BufFillDlg extends DialogSupport implements FlipConst {
    // Constructor
    /**
     * Application dialog constructor
     * @param owner - parent dialog
     */
    public BufFillDlg(Flip flip, JDialog owner, Point parentCenter) {

        super(owner, "Fill & Check", true, parentCenter, 400, 150);

        this.flip = flip;

        // panel address start/end and value
        final JPanel addrPanel = new JPanel();
        addrPanel.setLayout(new FlowLayout());
        addrPanel.setBorder(BorderFactory.createRaisedBevelBorder());

        final JLabel startLabel = new JLabel("Start");

        startAddr = new JFormattedTextField(new HexFormatter(5));
        // Pressing Enter in this field also calls actionPerformed. A JTextField with no action
        // command of its own reports its text as the command, so the fill branch runs unless the
        // text reads Check or Cancel.
        startAddr.addActionListener(this);
        startAddr.setBorder(BorderFactory.createLoweredBevelBorder());
        startAddr.setColumns(5);
        startAddr.setText("0000");
        startAddr.setToolTipText("Filling or Checking Start Address");

        addrPanel.add(startLabel);
        addrPanel.add(startAddr);
        addrPanel.add(Box.createRigidArea(new Dimension(10, 10)));

        final JLabel endLabel = new JLabel("End");

        endAddr = new JFormattedTextField(new HexFormatter(5));
        endAddr.addActionListener(this);
        endAddr.setBorder(BorderFactory.createLoweredBevelBorder());
        endAddr.setColumns(5);
        // The default end is the last buffer index, so the first range offered covers the whole
        // buffer. For example, a buffer size of 0x10000 gives "ffff". The lowercase output of
        // toHexString still parses with radix 16.
        endAddr.setText(Integer.toHexString(flip.getDevice().getBufferSize() - 1));
        endAddr.setToolTipText("Filling or Checking End Address");

        addrPanel.add(endLabel);
        addrPanel.add(endAddr);
        addrPanel.add(Box.createRigidArea(new Dimension(10, 10)));

        final JLabel valueLabel = new JLabel("Filling Value");

        fillValue = new JFormattedTextField(new HexFormatter(2));
        fillValue.addActionListener(this);
        fillValue.setBorder(BorderFactory.createLoweredBevelBorder());
        fillValue.setColumns(2);
        fillValue.setText("00");
        fillValue.setToolTipText("Filling or Checking Value");

        addrPanel.add(valueLabel);
        addrPanel.add(fillValue);
        m_Pane.add(addrPanel);

        // buttons fill, check and cancel
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new FlowLayout());

        final JButton fill = new JButton("Fill");
        fill.setToolTipText("Fill a buffer region with the specified value");
        fill.addActionListener(this);

        final JButton check = new JButton("Check");
        check.setToolTipText("Check a buffer region for the specified value");
        check.addActionListener(this);

        final JButton cancel = new JButton("Cancel");
        cancel.setToolTipText("Close dialog");
        cancel.addActionListener(this);
        
        buttonsPanel.add(fill);
        buttonsPanel.add(check);
        buttonsPanel.add(cancel);
        getContentPane().add(Box.createRigidArea(new Dimension(10, 10)));
        m_Pane.add(buttonsPanel);

        setVisible(true);

    }

    // ---------------------------------------------------------------------------
    /**
     * Handle events.
     * @param ae - ActionEvent
     */

    public void actionPerformed(ActionEvent ae) {
        int nStartAddr;
        int nEndAddr;
        int nData;

        try {
            // Cancel closes the dialog before any field is parsed, whatever the fields hold.
            if (ae.getActionCommand().equalsIgnoreCase("Cancel")) {
                dispose();
                return;
            }
            // Each field is read as base 16, so "1F" gives 31. Empty or non-hex text throws
            // NumberFormatException, which the first catch below turns into an error popup before
            // anything is read or written.
            nStartAddr = Integer.parseInt(startAddr.getText(), 16);
            nEndAddr = Integer.parseInt(endAddr.getText(), 16);
            nData = Integer.parseInt(fillValue.getText(), 16);

            // The comparison ignores case. Any command other than Cancel or Check, including one
            // from Enter in a field, takes the fill branch.
            if (ae.getActionCommand().equalsIgnoreCase("Check")) {
                // Check
                checkAddress();
                int i;
                boolean checkPass;

                checkPass = true;

                // The loop bound is inclusive. Start 0x0 and end 0xF compare 16 locations, and
                // start equal to end compares one.
                for (i = nStartAddr; i <= nEndAddr; i++) {
                    // Only the first mismatch is reported, and the loop stops there. A failure at
                    // i = 0x1a shows "Check failed at 0x1A", and checkPass stays false so no pass
                    // status is shown.
                    if (flip.getDevice().getBufferData(i) != nData) {
                        String mssg = "Check failed at 0x" + Integer.toHexString(i).toUpperCase();
                        IspException ispException = new IspException(flip, "warning", mssg, false);

                        ispException.popupDialog();

                        checkPass = false;

                        break;
                    }
                }

                // The status line changes only on success, because a failure has already been
                // reported through the popup.
                if (checkPass) {
                    ApplicationSupport.showStatus("Check pass");
                }

            } else {
                // Fill
                checkAddress();

                // Every address from start to end inclusive receives nData. checkAddress has
                // already ensured that end is below the buffer size and not below start.
                for (int i = nStartAddr; i <= nEndAddr; i++) {
                    flip.getDevice().setBufferData(i, nData);
                }

                // update buffer edit dialog
                Thread th = new FillBufEditThread(flip.getGui().getBufEditDlg());

                // join blocks until the refresh finishes, so the scroll below works on the updated
                // view. An interrupt while waiting reaches the InterruptedException handler after
                // the buffer has already been written.
                th.start();
                th.join();

                // goto address
                flip.getGui().getBufEditDlg().setAddressVisible(nEndAddr);
            }
        } catch (NumberFormatException ex) {
            // The popup text is the parser's own message, which names the text that failed to
            // parse.
            IspException ispException = new IspException(flip, "error", ex.getMessage(), false);

            ispException.popupDialog();
            ApplicationSupport.showStatus(" ");
        } catch (InterruptedException ex) {
            IspException ispException = new IspException(flip, "error", ex.getMessage(), false);

            ispException.popupDialog();
            ApplicationSupport.showStatus(" ");
        } catch (IspException ex) {
            // A start above the end, or an end past the buffer, arrives here from checkAddress
            // before any location is read or written.
            ex.popupDialog();
            ApplicationSupport.showStatus(" ");
        }
    }

    // ---------------------------------------------------------------------------
    /**
     * Check that the start address is not above the end address, and the end address lies inside
     * the buffer.
     */
    public void checkAddress() throws IspException {
        // The fields are parsed again here instead of taking values from the caller, so this
        // method works on its own. It can throw the same NumberFormatException as actionPerformed.
        // The fill value is not examined.
        final int nStartAddr = Integer.parseInt(startAddr.getText(), 16);
        final int nEndAddr = Integer.parseInt(endAddr.getText(), 16);

        // With a buffer size of 0x8000, an end of 0x8000 is rejected and 0x7FFF passes. Start 0x10
        // with end 0x0F is rejected, while start equal to end passes as a one-location range.
        if (nStartAddr > nEndAddr || nEndAddr >= flip.getDevice().getBufferSize()) {
            throw new IspException(flip, "error", "Invalid address", false);
        }
    }

    /**
     * The three fields are declared as JTextField but hold the JFormattedTextField instances built
     * in the constructor. Only getText and setText are used on them.
     */
    private JTextField startAddr;
    private JTextField endAddr;
    private JTextField fillValue;
    private Flip flip;

}


// ---------------------------------------------------------------------------
