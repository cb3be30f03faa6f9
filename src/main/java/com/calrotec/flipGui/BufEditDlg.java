/*
 * Shows the device's current memory buffer as an editable hex dump and keeps the caret and a
 * cursor address on byte positions. Each text line holds 16 bytes as an 8-character address
 * column, 48 characters of "XX " pairs and a 17-character ASCII column, 74 characters with the
 * newline. The click, Home/End, highlight and goto arithmetic all depend on this layout.
 * fillTextArea rebuilds the text with the edit filter and the buffer's document listener detached,
 * then reattaches both; refills run through FillBufEditThread, started here and by other dialogs,
 * while Edit and popup menus route commands to BufEditHandler.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.MemoryBuffer;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.DialogSupport;
import com.calrotec.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;

public class BufEditDlg extends DialogSupport implements FlipConst {

    private JTextArea m_TextArea = null;
    private AbstractDocument bufDoc;
    private JScrollPane m_ScrollPane;
    private BufferEditFilter bufferEditFilter;
    /**
     * The buffer registered as document listener by addDocListener, kept so removeDocListener
     * detaches that same buffer even after the current buffer has changed.
     */
    private MemoryBuffer lastDocListener = null;
    /**
     * Caret offset last chosen by setAddressVisible; it keeps its previous value when the line
     * lookup fails.
     */
    private int nextCaretPos = 0;
    private BufferNavigationFilter bufferNavigationFilter;
    private JPopupMenu popup;
    private FillBufEditThread fillBufEditThread;
    private JMenu edit;
    private Flip flip;

    /**
     * the buffer address at the cursor position
     */
    private int addressOfCursor;

    /**
     * Constructor for a large buffer edit dialog
     */
    public BufEditDlg(Flip flip, Point parentCenter) {
        // Modeless dialog, so setVisible(true) below returns and the mouse listener after it is
        // still attached.
        super(flip, "Edit " + flip.getDevice().getCurrentBuffer().getName() + " Buffer", false, parentCenter, 550, 425);
        this.flip = flip;
        popup = new JPopupMenu();
        bufferEditFilter = new BufferEditFilter(this);

        // add a column header row
        FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
        fl.setHgap(14);
        JPanel bytesPane = new JPanel(fl);
        JLabel bytesLabel = new JLabel("Addr  00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F  0123456789ABCDEF ");
        bytesLabel.setFont(DLG_FONT);
        bytesPane.add(bytesLabel);

        // add a text box
        m_TextArea = new JTextArea(25, 76);
        // Read-only until fillTextArea finishes a fill and makes it editable.
        m_TextArea.setEditable(false);
        int bufIdx = flip.getDevice().getCurrentBufferIdx();
        m_TextArea.setBackground(Gui.FlipColors[bufIdx]);
        m_TextArea.setSelectedTextColor(Color.WHITE);
        m_TextArea.setSelectionColor(Color.BLUE);

        m_ScrollPane = new JScrollPane(
                m_TextArea,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Add the menu
        m_Pane.add(createMenus(this));

        // Add m_TextArea
        m_Pane.add(bytesPane);
        m_Pane.add(m_ScrollPane);

        // Add OK
        createOk();

        m_TextArea.setFont(DLG_FONT);
        bufDoc = (AbstractDocument) m_TextArea.getDocument();
        // The filter is installed before the fill thread starts; fillTextArea removes and restores
        // it around its own text changes.
        bufDoc.setDocumentFilter(bufferEditFilter);

        // dump buffer data to edit text area
        fillBufEditThread = new FillBufEditThread(this);
        fillBufEditThread.start();

        // change the Home key action: jump to the start of the buffer
        m_TextArea.getInputMap().put(KeyStroke.getKeyStroke("HOME"), "scrollTop");
        m_TextArea.getActionMap().put("scrollTop", new ScrollTopAction());

        // change the End key action: jump to the start of the last line
        m_TextArea.getInputMap().put(KeyStroke.getKeyStroke("END"), "scrollBottom");
        m_TextArea.getActionMap().put("scrollBottom", new ScrollBottomAction());

        bufferNavigationFilter = new BufferNavigationFilter(this);
        m_TextArea.setNavigationFilter(bufferNavigationFilter);
        createPopupMenu(this);
        setVisible(true);

        // keep the caret inside the hexadecimal area after a click
        m_TextArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                try {
                    BufferEditFilter.resetCharCount();
                    int pos = m_TextArea.getCaretPosition();
                    // The BufferEditFilter count is reset before the caret is moved for each
                    // click.
                    int currLine = m_TextArea.getLineOfOffset(pos);
                    int currLineStartPos = m_TextArea.getLineStartOffset(currLine);
                    int offsetInCurrLine = pos - currLineStartPos;

                    // Snap the caret to the start of a byte's two digits. Offsets below 8 go to
                    // byte 0. Remainder 1 (between the digits) and remainder 2 (after the second
                    // digit) step back to the pair's start. Clicks past 55 land at 53, the first
                    // digit of byte 15.
                    if (offsetInCurrLine < 8) {
                        //clicked in address area --> move on hex area on the same line
                        m_TextArea.setCaretPosition(currLineStartPos + 8);
                    } else if (offsetInCurrLine > 55) {
                        //clicked to the ascii area --> move to hex area on the same line
                        m_TextArea.setCaretPosition(currLineStartPos + 8 + 45);
                    } else if ((offsetInCurrLine - 8) % 3 == 1) {
                        //clicked in spaces --> move the caret to the left ( right side of the byte pair)
                        m_TextArea.setCaretPosition(pos - 1);
                    } else if ((offsetInCurrLine - 8) % 3 == 2) {
                        //same thing
                        m_TextArea.setCaretPosition(pos - 2);
                    }

                    //update addressOfCursor here
                    pos = m_TextArea.getCaretPosition();
                    currLineStartPos = m_TextArea.getLineStartOffset(currLine);
                    offsetInCurrLine = pos - currLineStartPos;
                    //each line has 16 bytes
                    addressOfCursor = ((currLine * 16) + ((offsetInCurrLine - 8) / 3));
                } catch (BadLocationException ex) {
                }
            }
        });
    }//BufEditDlg

    /**
     * Handle the menus
     */
    private JMenuBar createMenus(Component parent) {
        // Every Edit item shares one BufEditHandler, whose action-command tests match the command
        // strings given here.
        JMenuBar menuBar = new JMenuBar();
        menuBar.setMinimumSize(new Dimension(100, 40));
        ActionListener listener = new BufEditHandler(flip, this);

        edit = ApplicationSupport.addMenu("Edit", KeyEvent.VK_E, true);
        edit.add(ApplicationSupport.addMenuItem("Modify...", listener, "Modify...", 0, 0, true));
        edit.add(ApplicationSupport.addMenuItem("Goto...", listener, "Goto...", 0, 0, true));
        edit.add(ApplicationSupport.addMenuItem("Fill...", listener, "Fill...", 0, 0, true));
        edit.add(ApplicationSupport.addMenuItem("Randomize", listener, "Randomize", 0, 0, true));
        edit.add(ApplicationSupport.addMenuItem("Find...", listener, "Find...", 102, KeyEvent.VK_F, true));
        edit.add(ApplicationSupport.addMenuItem("Copy...", listener, "Copy...", 0, 0, true));
        edit.add(ApplicationSupport.addMenuItem("Move...", listener, "Move...", 0, 0, true));
        edit.addSeparator();
        edit.add(ApplicationSupport.addMenuItem("Reset", listener, "Reset", 0, 0, true));
        menuBar.add(edit);

        menuBar.add(Box.createHorizontalGlue());
        return menuBar;
    }//createMenus

    public JMenu getEditMenu() {
        return edit;
    }

    public JScrollPane getScrollPane() {
        return m_ScrollPane;
    }

    /**
     * Popup menu
     */
    private void createPopupMenu(Component parent) {
        // The popup repeats the Edit menu items with its own BufEditHandler, and the PopupListener
        // added below shows it over the text area.
        ActionListener listener = new BufEditHandler(flip, this);

        popup.add(ApplicationSupport.addMenuItem("Modify...", listener, "Modify...", 0, 0, true));
        popup.add(ApplicationSupport.addMenuItem("Goto...", listener, "Goto...", 0, 0, true));
        popup.add(ApplicationSupport.addMenuItem("Fill...", listener, "Fill...", 0, 0, true));
        popup.add(ApplicationSupport.addMenuItem("Randomize", listener, "Randomize", 0, 0, true));
        popup.add(ApplicationSupport.addMenuItem("Find...", listener, "Find...", 102, KeyEvent.VK_F, true));
        popup.add(ApplicationSupport.addMenuItem("Copy...", listener, "Copy...", 0, 0, true));
        popup.add(ApplicationSupport.addMenuItem("Move...", listener, "Move...", 0, 0, true));
        popup.addSeparator();
        popup.add(ApplicationSupport.addMenuItem("Reset", listener, "Reset", 0, 0, true));

        MouseListener popupListener = new PopupListener();
        m_TextArea.addMouseListener(popupListener);
    }

    /**
     * Return a reference to the popup menu
     *
     * @return the popup menu
     */
    public JPopupMenu getPopupMenu() {
        return popup;
    }

    /**
     * This class display popup
     */
    public class PopupListener extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        /**
         * Checked on both press and release because platforms differ on which of the two events is
         * the popup trigger.
         */
        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    public JTextArea getTextArea() {
        return m_TextArea;
    }

    //insert the cursor at the beginning of the text in hex area
    public void resetCursorPos() {
        try {
            // Offset 8 is the first hex digit of byte 0 on the first line.
            m_TextArea.setCaretPosition(8);
        } catch (IllegalArgumentException e) {
            new IspException(flip, "error", e.getMessage(), false).popupDialog();
        }
        m_TextArea.getCaret().setVisible(true);
    }

    /**
     * select the text in the text area
     */
    public void highLight(int addr) {
        try {
            int nLine = addr / 16;
            int nSel = m_TextArea.getLineStartOffset(nLine) + 8 + (addr % 16) * 3;
            // Moves the caret to the byte first, then selects its two digits.
            setAddressVisible(addr);

            m_TextArea.select(nSel, nSel + 2);
        } catch (BadLocationException ex) {
            IspException xx = new IspException(flip, "error", ex.getMessage(), false);
            xx.popupDialog();
            ApplicationSupport.showStatus(" ");
        }
    }

    // left pane cursor home action
    class ScrollTopAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            resetCursorPos();
        }
    }

    // left pane cursor end action
    class ScrollBottomAction extends AbstractAction {

        public void actionPerformed(ActionEvent ae) {
            int lc = m_TextArea.getLineCount();
            // Every line is 74 characters including the newline, so this lands on the first hex
            // digit of the last line; the last line has no newline, which does not change where it
            // starts.
            m_TextArea.setCaretPosition(((lc - 1) * 74) + 8);
        }
    }

    public void setBgColor(Color color) {
        if (m_TextArea != null) {
            m_TextArea.setBackground(color);
        }
    }

    private void printCursorPosition(int dot, int mark) {
        System.out.println(dot);
    }

    /**
     * Returns len characters from offset; on a bad range it shows an error box and returns an
     * empty string.
     */
    public String getTextAtPos(int offset, int len) {
        try {
            return m_TextArea.getText(offset, len);
        } catch (BadLocationException e) {
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, e.toString(), "BufferEditDlg", JOptionPane.ERROR_MESSAGE);
            return ("");
        }
    }

    public void removeDocListener() {
        if (lastDocListener != null) {
            m_TextArea.getDocument().removeDocumentListener(lastDocListener);
        }
    }

    public void fillTextArea() {
        int idx = 0;
        // The checksum display is updated even when the text area does not exist yet.
        flip.getGui().updateCheckSum(flip.getDevice().getBufferCheckSum());
        if (m_TextArea == null) {
            return;
        }

        Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
        m_TextArea.setCursor(waitCursor);
        // Detaching the listener and the filter first keeps the rebuild's own setText and append
        // calls from going through the edit filter or being reported to the buffer.
        removeDocListener();
        int bufSize = flip.getDevice().getBufferSize();
        bufDoc.setDocumentFilter(null);
        m_TextArea.setText(null);

        String sAscii = " ";
        for (idx = 0; idx < bufSize; idx++) {
            if ((idx % 16) == 0) { // start of new line
                // Line prefix: a space, the 5-digit hex address and two spaces, 8 characters in
                // all, so byte k of a line starts at offset 8 + 3k.
                m_TextArea.append(" " + Utils.toHexString(idx, 5, false) + "  ");
            }

            // Data bytes to hex
            m_TextArea.append(Utils.toHexString(flip.getDevice().getBufferData(idx), 2, false) + " ");

            // Data bytes to ASCII
            int data = flip.getDevice().getBufferData(idx);
            char cAscii;
            // Only printable ASCII 0x20..0x7E is shown as itself; every other byte shows as '.'.
            if (data >= 0x20 && data < 0x7F) {
                cAscii = (char) data;
            } else {
                cAscii = '.';
            }
            sAscii += cAscii;

            // End of the line
            if ((idx & 15) == 15 && idx > 0) {
                m_TextArea.append(sAscii);
                // No newline after the final line, so the text ends with the last ASCII column.
                if (idx < (bufSize - 1)) {
                    m_TextArea.append("\n");
                }
                sAscii = " ";
            }

        }//for

        // End of data make correct alignment
        if ((idx % 16) != 0) {
            // Pads the missing byte columns of a partial last line. For bufSize 20 the last line
            // has 4 bytes; the loop adds 11 groups and the next line one more, 12 = 16 - 4, so the
            // ASCII column lines up.
            int j = 15 - (idx % 16);
            while (j-- > 0) {
                m_TextArea.append("   ");
            }
            m_TextArea.append("   ");
            m_TextArea.append(sAscii);
            sAscii = " ";
        }

        // Restores the filter and the listener, then enables editing and puts the caret on byte 0.
        bufDoc.setDocumentFilter(bufferEditFilter);
        addDocListener();
        m_TextArea.setEditable(true);
        resetCursorPos();
        Cursor normalCursor = new Cursor(Cursor.TEXT_CURSOR);
        m_TextArea.setCursor(normalCursor);
    }

    public void addDocListener() {
        // Registers the buffer that is current at fill time as the document listener.
        lastDocListener = flip.getDevice().getCurrentBuffer();
        m_TextArea.getDocument().addDocumentListener(lastDocListener);
    }

    // Button actions
    public void actionPerformed(ActionEvent ae) {
        // OK decrements the inherited dialog count and hides the dialog without disposing it.
        if ("OK".equals(ae.getActionCommand())) {
            dlgCount--;
            setVisible(false);
        }
    }

    public void setAddressVisible(int nAddr) {
        // -1 puts the caret at offset 0, the very start of the text; BufEditHandler passes it
        // after Randomize and Reset.
        if (nAddr == -1) {
            nextCaretPos = 0;
        } else {
            try {
                int nRow = nAddr / 16;
                nextCaretPos = m_TextArea.getLineStartOffset(nRow) + 8 + (nAddr % 16) * 3;
            } catch (BadLocationException ex) {
            }
        }
        m_TextArea.setCaretPosition(nextCaretPos);
    }

    public void onBufferChange(int bufIdx) {
        // Retitles, recolours by buffer index and refills the text in a new FillBufEditThread.
        setTitle("Edit " + flip.getDevice().getBufferName() + " Buffer");
        setBgColor(Gui.FlipColors[bufIdx]);
        new FillBufEditThread(this).start();
    }

    /**
     * Byte address computed by the last mouse click in the text area; nothing else here updates
     * it.
     */
    public int getAddressOfCursor() {
        return addressOfCursor;
    }
}//BufEditDlg
