/*
 * Finds a byte sequence in the device buffer, typed either as ASCII text or as pairs of hex
 * digits, and highlights the match through the buffer edit dialog. The constructor restores the
 * last query from preferences and sets the scan start to the edit dialog's cursor. Each successful
 * search moves the static fromAddr past the match, so a further Find in the same dialog continues
 * after it. Both modes use the same restart-on-mismatch scan, comparing one buffer byte at a time
 * and wrapping back to address 0 at most once per search. Clicking Find searches and saves the
 * query, while the Enter binding searches and then closes the dialog.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.DialogSupport;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

final class BufSearchDlg extends DialogSupport implements FlipConst {

        private JTextField dataTextField;
        private JRadioButton asciiRB;
        private JRadioButton hexaRB;
        /**
         * Static, so every instance shares it: the next scan start, set from the cursor when a
         * dialog opens, to the byte after a match when one is found, and to 0 on rollover.
         */
        private static int fromAddr = 0;
        private Flip flip;
        /**
         * Stays -1 until some buffer byte has matched in this dialog. The scans wrap back to 0,
         * once per search, only after it has been set.
         */
        private int nHitAddr;


        public BufSearchDlg(Flip flip, JDialog owner, Point parentCenter) {

                super(owner, "Find", true, parentCenter, 360, 150);

                this.flip = flip;
                // A new dialog starts with no matched byte, so its first scan cannot wrap until
                // some byte matches.
                this.nHitAddr = -1;

                JPanel mainPanel = new JPanel();
                mainPanel.setBorder(BorderFactory.createRaisedBevelBorder());

                ButtonGroup asciiHexaBG = new ButtonGroup();
                this.asciiRB = new JRadioButton("ASCII");
                this.hexaRB = new JRadioButton("HEXA");
                asciiHexaBG.add(asciiRB);
                asciiHexaBG.add(hexaRB);
                this.asciiRB.setSelected(true);

                JLabel dataLabel = new JLabel("Data");

                this.dataTextField = new JTextField();
                this.dataTextField.setColumns(12);
                this.dataTextField.setBorder(BorderFactory.createLoweredBevelBorder());
                this.dataTextField.setToolTipText("Find example: ABCD (16 chars max.) or 41424344 (32 chars max.)");

                mainPanel.add(dataLabel);
                mainPanel.add(dataTextField);
                mainPanel.add(Box.createRigidArea(new Dimension(10,10)));
                mainPanel.add(asciiRB);
                mainPanel.add(hexaRB);

                m_Pane.add(mainPanel);

                JPanel buttonsPanel = new JPanel();
                buttonsPanel.setLayout(new FlowLayout());

                JButton find = new JButton("Find");
                getRootPane().setDefaultButton(find);
                // The Enter binding searches in the current mode and then disposes the dialog;
                // this listener does not write the query to preferences itself.
                ActionListener actionListener = new ActionListener() {
                        public void actionPerformed(ActionEvent actionEvent) {
                                search(asciiRB.isSelected());
                                BufSearchDlg.this.dispose();
                }};

                // Add a keyboard action for user pressing the Enter key
                KeyStroke enterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
                find.registerKeyboardAction(actionListener, enterStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

                find.setToolTipText("Find data in buffer");
                // A click reaches actionPerformed with the command "Find", because a JButton with
                // no action command set reports its label.
                find.addActionListener(this);

                JButton cancel = new JButton("Cancel");
                cancel.setToolTipText("Close dialog");
                cancel.addActionListener(this);

                buttonsPanel.add(find);
                buttonsPanel.add(cancel);

                getContentPane().add(Box.createRigidArea(new Dimension(10,10)));
                m_Pane.add(buttonsPanel);

                // The last query and mode are restored before the dialog is shown; on first use
                // the defaults give empty text and ASCII mode.
                dataTextField.setText(flip.getPreferences().get("buffer_search_value",""));
                asciiRB.setSelected(flip.getPreferences().getBoolean("buffer_search_ascii",true));
                hexaRB.setSelected(!flip.getPreferences().getBoolean("buffer_search_ascii",true));
                // The search starts at the buffer edit dialog's cursor; a start at or past the
                // buffer end is reset to 0 inside search.
                fromAddr = flip.getGui().getBufEditDlg().getAddressOfCursor();
                this.setVisible(true);


        }

        public void actionPerformed(ActionEvent ae) {

                try {

                        if (ae.getActionCommand().equalsIgnoreCase("Find")) {
                                search(this.asciiRB.isSelected());
                                // The query is saved only after searching, and the dialog stays
                                // open, so pressing Find again continues after the previous match.
                                flip.getPreferences().put("buffer_search_value",dataTextField.getText());
                                flip.getPreferences().putBoolean("buffer_search_ascii",asciiRB.isSelected());
                        }


                        else if (ae.getActionCommand().equalsIgnoreCase("Cancel")) {

                                this.dispose();
                        }
                }

                catch(NumberFormatException ex) {
                        // A parse error is shown as an error popup and the status line is cleared.
                        IspException xx=new IspException(flip,"error",ex.getMessage(),false);
                        xx.popupDialog();
                        ApplicationSupport.showStatus(" ");
                }

                return;
        }

private void search(boolean asciiSearch)
{

    // Empty text does nothing and leaves fromAddr unchanged.
    if (dataTextField.getText().length() == 0) {
        return;
        }

        if(asciiSearch) {

                //ASCII SEARCH

                int hit = 0;

                int nBufSize = flip.getDevice().getBufferSize();
                int nDataLgth = dataTextField.getText().length();
                if (fromAddr >= nBufSize) fromAddr = 0;

                int i = fromAddr;
                boolean wrapped = false;
                // Worked example: with buffer bytes 'A','A','B' and text "AB" from 0, byte 0
                // matches (hit 1), byte 1 fails against 'B', so i goes back to 1-1+1=1; bytes 1
                // and 2 then match, hit reaches 2, fromAddr becomes 3 and the highlight starts at
                // 2-(2-1)=1.
                asciiScan: while (i<nBufSize) {

                        for (int j=0; j<nDataLgth; j++) {

                        // Each character's code is compared with the buffer byte at i.
                        if (i >= nBufSize || dataTextField.getText().charAt(j) != flip.getDevice().getBufferData(i)) {
                                        // On a mismatch, or at the end of the buffer, the scan restarts
                                        // the pattern from its first character, one byte past the
                                        // partial match's start.
                                        i = i - hit + 1;
                                        hit = 0;
                                        // Past the last start where the text fits, the next start is
                                        // reset to 0. The scan itself wraps, once, only when nHitAddr
                                        // is set; otherwise it runs to the end and stops.
                                        if(i > nBufSize-nDataLgth) {
                                                        fromAddr = 0; //Rollover
                                                        if((this.nHitAddr != -1) && !wrapped) {
                                                                i = 0;
                                                                wrapped = true;
                                                        }
                                        }
                                        continue asciiScan;
                                } //end if ascii code
                                // After a full match this holds the address of the match's last
                                // byte, so the match starts at nHitAddr-(nDataLgth-1).
                                nHitAddr = i;
                    hit++;
                                i++;
                                // The loop leaves with hit equal to the text length only through
                                // this break, so the test after the loop means a full match was
                                // found.
                                if (hit == nDataLgth) {
                                   fromAddr = i;
                                         break asciiScan;
                                } //end if ret# data found = data lgth

                    } //end for data length

                } //end while buffer size

                // When nothing is found, there is no highlight and no message.
                if( hit == nDataLgth) {
            System.out.println("hit at " + (nHitAddr-(nDataLgth-1)));
                                flip.getGui().getBufEditDlg().highLight(nHitAddr-(nDataLgth-1));
                }

        }

        else {

               //HEXA SEARCH

     if (dataTextField.getText().length()%2 == 1){
		// An odd digit count cannot form whole bytes, so the search is refused.
		String mssg="Searched data is invalid";
		IspException xx=new IspException(flip, "error", mssg, false);
        xx.popupDialog();
		return;
	}

        try {
                // Each character is checked as a single hex digit before any pair is parsed, so
                // the pair parse in the scan loop only sees valid digits.
                for (int i=0; i<dataTextField.getText().length() ;i++ ) {
                Integer.parseInt(dataTextField.getText().substring(i,i+1),16);
                }
        }

        catch(NumberFormatException ex) {
                IspException xx=new IspException(flip,"error",ex.getMessage(),false);
                xx.popupDialog();
                return;
        }

        int searchedData;
        int bufferData;

                int hit = 0;
                int nBufSize = flip.getDevice().getBufferSize();
                // This counts hex digits; the byte count is nDataLgth/2, e.g. "41424344" is 8
                // digits, which makes 4 bytes.
                int nDataLgth = dataTextField.getText().length();
                if (fromAddr >= nBufSize) fromAddr = 0;

                int j;
                int i = fromAddr;
                boolean wrapped = false;
                hexScan: while (i<nBufSize) {
                       j = 0;

                       // cmp each byte of Search String with Buff (1 byte at a time)

                        while ( ( j < nDataLgth) ) {

                           // The digit pair at j and j+1 gives one byte value from 0 to 255, e.g.
                           // "4A" gives 74.
                           searchedData = Integer.parseInt(dataTextField.getText().toUpperCase().substring(j,j+2),16);
                                // Past the end of the buffer nothing matches.
                                bufferData = (i < nBufSize) ? flip.getDevice().getBufferData(i) : -1;

                           if(searchedData != bufferData) {

                                        i = i - hit + 1;
                                        hit = 0;
                                        // The last start at which every pattern byte fits is
                                        // nBufSize - nDataLgth/2, e.g. a 4-byte pattern in a
                                        // 0x100-byte buffer can start at most at 0xFC.
                                        if(i > nBufSize-nDataLgth/2) {
                                                        fromAddr = 0; //Rollover
                                                        if((this.nHitAddr != -1) && !wrapped) {
                                                                i = 0;
                                                                wrapped = true;
                                                        }
                                        }
                                        continue hexScan;
                                } //end if hexa code

                                nHitAddr = i;
                    hit++;
                                i++;
                                if (hit == nDataLgth/2) {
                                        fromAddr = i;
                    break hexScan;
        			} //end if return data hit = data lgth

                            // j moves two digits per matched byte, while i moves one buffer
                            // address.
                            j = j + 2;

        } //end while j < data lgth


                } //end while hexa

                        // The highlight starts at the last matched address minus the byte count
                        // plus one, e.g. 4 bytes ending at 0x13 start at 0x10.
                        if( hit == nDataLgth/2) {
            System.out.println("hit at " + (nHitAddr-((nDataLgth/2)-1)));
                                flip.getGui().getBufEditDlg().highLight(nHitAddr-((nDataLgth/2)-1));
                }

        } //end else

        return;
} //end search

} //end BufSearchDlg
