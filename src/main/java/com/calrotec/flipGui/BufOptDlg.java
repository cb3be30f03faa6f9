/*
 * Shows and edits the device's buffer options: whether the buffer is reset before a load, and
 * which address range is programmed (last HEX file, whole buffer, or a user-defined min/max pair).
 * The constructor copies the current settings from flip.getDevice() into radio buttons and two hex
 * fields. Each radio selection is then written straight back to the device by actionPerformed, so
 * the device already holds a choice before OK is pressed. The min/max fields are editable only
 * while the user-defined range is selected, and their text is validated and stored by
 * setUserDefValues when Enter is pressed in either field or OK is pressed. Other code can push
 * device changes into an open dialog through onBufferChange, the two update methods and the
 * radio-button getters.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.DialogSupport;
import com.calrotec.util.HexFormatter;
import com.calrotec.util.Utils;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 *
 * Dialog box to display buffer options
 *
 */
public final class BufOptDlg extends DialogSupport implements FlipConst {

    /**
     * Device settings are read from here at construction and written on almost every action; it
     * also gives access to the GUI's buffer info panel.
     */
    private Flip flip;

    // Action Command Strings
    private final String HEXFILE_ADDRANGE = "HexFileAddRange";
    private final String WHOLEBUF_ADDRANGE = "WholeBufAddRange";
    /**
     * OK compares the selected range button's command with the literal "UserDefAddRange", so this
     * value must keep that spelling.
     */
    private final String USERDEF_ADDRANGE = "UserDefAddRange";
    /**
     * actionPerformed tests the literals "ResetBuffer" and "NoResetBuffer" case-insensitively, so
     * these values must stay equal to them.
     */
    private final String RESET_BUFFER = "ResetBuffer";
    private final String NORESET_BUFFER = "NoResetBuffer";

    private JRadioButton rbReset;
    private JRadioButton rbNoreset;
    private JRadioButton hexFileRange;
    private JRadioButton wholeRange;
    private JRadioButton userDefRange;
    private JButton m_RestoreDef;
    /**
     * These are JFormattedTextFields using HexFormatter(5), and they are read-only unless the
     * user-defined range is selected.
     */
    private JTextField m_userDefSizeMin;
    private JTextField m_userDefSizeMax;

    private Box m_AddrRangePanel;
    private Box m_ResetPanel;
    /**
     * Kept as a field because OK reads its current selection to decide whether the min/max text
     * must be validated.
     */
    private ButtonGroup addRangeBG ;


    public BufOptDlg(Flip flip, Point parentCenter) {


        // The title is the device's buffer name followed by " Buffer Options".
        super(flip,flip.getDevice().getBufferName()+" Buffer Options", false, parentCenter, 380, 370);
        this.flip = flip;

        m_Pane.add(Box.createRigidArea(new Dimension (10,10)));
        // RESET BEFORE BUFFER LOAD
        m_ResetPanel = Box.createVerticalBox();
        m_ResetPanel.setBorder(new TitledBorder(m_Lowetched, "Reset Buffer Before Loading"));
        ButtonGroup bufResetBG = new ButtonGroup();
            JPanel resetyesP  = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
                    rbReset             = new JRadioButton("Yes");
                    rbReset.setActionCommand(RESET_BUFFER);
                    rbReset.addActionListener(this);
                    bufResetBG.add(rbReset);
                    resetyesP.add(rbReset);
                    m_ResetPanel.add(resetyesP);

            JPanel resetnoP  = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
                    rbNoreset           = new JRadioButton("No");
                    rbNoreset.setActionCommand(NORESET_BUFFER);
                    rbNoreset.addActionListener(this);
                    bufResetBG.add(rbNoreset);
                    resetnoP.add(rbNoreset);
                    m_ResetPanel.add(resetnoP);
        m_Pane.add(m_ResetPanel);
        // One reset button starts selected to match the device flag, and the ButtonGroup keeps the
        // pair exclusive; setSelected fires no action, so the device is not rewritten here.
        if (this.flip.getDevice().getBufferResetBeforeLoad()){rbReset.setSelected(true);}
        else{rbNoreset.setSelected(true);}

        m_Pane.add(Box.createRigidArea(new Dimension (10,10)));

        // ADDRESS PROGRAMMING RANGE
        m_AddrRangePanel = Box.createVerticalBox();
        m_AddrRangePanel.setBorder(new TitledBorder(m_Lowetched, "Address Programming Range"));
        addRangeBG = new ButtonGroup();
            JPanel hexFileRangeP = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
                hexFileRange  = new JRadioButton("Last Loaded HEX File");
                hexFileRange.setActionCommand(HEXFILE_ADDRANGE);
                hexFileRange.addActionListener(this);
                addRangeBG.add(hexFileRange);
                // Adding the button here and then to hexFileRangeP moves it, because a Swing
                // component has only one parent, so it ends up inside hexFileRangeP, which the box
                // receives further down; the same happens for the whole-buffer button.
                m_AddrRangePanel.add(hexFileRange);
                hexFileRangeP.add(hexFileRange);

            JPanel wholeRangeP = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
                wholeRange  = new JRadioButton("Whole Buffer");
                wholeRange.setActionCommand(WHOLEBUF_ADDRANGE);
                wholeRange.addActionListener(this);
                addRangeBG.add(wholeRange);
                m_AddrRangePanel.add(wholeRange);
                wholeRangeP.add(wholeRange);

            userDefRange  = new JRadioButton("User Defined");
                userDefRange.setActionCommand(USERDEF_ADDRANGE);
                userDefRange.addActionListener(this);
                addRangeBG.add(userDefRange);

            JPanel userDefBufSizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
                userDefBufSizePanel.add(userDefRange);

                JLabel lMin = new JLabel("Min");
                userDefBufSizePanel.add(lMin);
                // The device's stored user-defined minimum is shown through Utils.toHexString with
                // width 5, and HexFormatter(5) governs what the field accepts.
                int min = flip.getDevice().getBufferUserDefAddrMin();
                m_userDefSizeMin = new JFormattedTextField(new HexFormatter(5));
                m_userDefSizeMin.setName("udefSizeMin");
                // Pressing Enter here fires an action whose command is the field's text, so
                // actionPerformed recognises this event by its source type and the name set above.
                m_userDefSizeMin.addActionListener(this);
                m_userDefSizeMin.setText(Utils.toHexString(min,5,false));
                m_userDefSizeMin.setColumns(5);
                // Starts read-only; only the USER_DEFINED case below or selecting User Defined
                // makes it editable.
                m_userDefSizeMin.setEditable(false);
                m_userDefSizeMin.setBorder(BorderFactory.createLoweredBevelBorder());
                userDefBufSizePanel.add(m_userDefSizeMin);

                JLabel lMax = new JLabel("Max");
                userDefBufSizePanel.add(lMax);
                int max = flip.getDevice().getBufferUserDefAddrMax();
                m_userDefSizeMax = new JFormattedTextField(new HexFormatter(5));
                m_userDefSizeMax.setName("udefSizeMax");
                m_userDefSizeMax.addActionListener(this);
                m_userDefSizeMax.setText(Utils.toHexString(max,5,false));
                m_userDefSizeMax.setColumns(5);
                m_userDefSizeMax.setEditable(false);
                m_userDefSizeMax.setBorder(BorderFactory.createLoweredBevelBorder());
                userDefBufSizePanel.add(m_userDefSizeMax);

            m_AddrRangePanel.add(hexFileRangeP);
            m_AddrRangePanel.add(wholeRangeP);
            m_AddrRangePanel.add(userDefBufSizePanel);

        m_Pane.add(m_AddrRangePanel);

        // The initial range button follows the device's stored range type, and setSelected fires
        // no action, so nothing is written back; any other value leaves no range button selected
        // and both fields locked.
        switch (flip.getDevice().getBufferProgRangeType()) {

            case HEXFILE:
                hexFileRange.setSelected(true);
                break;

            case WHOLE:
                wholeRange.setSelected(true);
                break;

            case USER_DEFINED:
                userDefRange.setSelected(true);
                m_userDefSizeMin.setEditable(true);
                m_userDefSizeMax.setEditable(true);
                break;

            default:
                break;
        }


        m_OKButton = new JButton("OK");
        m_OKButton.setActionCommand("OK");
        m_OKButton.addActionListener(this);

        m_RestoreDef = new JButton("Restore Defaults");
        m_RestoreDef.setActionCommand("Restore Defaults");
        m_RestoreDef.addActionListener(this);

        m_CancelButton = new JButton("Cancel");
        m_CancelButton.setActionCommand("Cancel");
        m_CancelButton.addActionListener(this);

        JPanel m_OkCancelPnl = new JPanel(new FlowLayout());
        m_Pane.add(Box.createVerticalStrut(10));
        m_OkCancelPnl.add(m_OKButton);
        m_OkCancelPnl.add(m_RestoreDef);
        m_OkCancelPnl.add(m_CancelButton);
        m_Pane.add(m_OkCancelPnl);
        this.getRootPane().setDefaultButton(m_OKButton);
        // Shown only after every component and initial selection is in place.
        this.setVisible(true);

    }

    /**
     * Changes only which range button is selected, without firing its action, so the device's
     * range type and the fields' editability stay as they are; any other value changes nothing.
     */
    public void setRangeSelectionRb(AddressRangeType type) {

        switch (type) {
            case HEXFILE:
                hexFileRange.setSelected(true);
                break;
            case WHOLE:
                wholeRange.setSelected(true);
                break;
            case USER_DEFINED:
                userDefRange.setSelected(true);
                break;
            default:
                break;
        }
    }

    public void actionPerformed(ActionEvent ae) {

        // Fetched on every event; the Restore Defaults, Cancel and OK branches use it.
        BufferInfoPanel bufferInfoPanel = flip.getGui().getBufferInfoPanel();

        // Radio choices are written to the device at once; Cancel closes the dialog without
        // reverting these writes.
        if (ae.getActionCommand().equalsIgnoreCase("ResetBuffer")) {
            flip.getDevice().setBufferResetBeforeLoad(true);
        }

        else if (ae.getActionCommand().equalsIgnoreCase("NoResetBuffer")) {
            flip.getDevice().setBufferResetBeforeLoad(false);
        }

        else if (ae.getActionCommand().equalsIgnoreCase("Restore Defaults")) {
            // The size label uses integer division by 1024, e.g. a 65536-byte buffer shows "64 KB"
            // and a 1500-byte buffer shows "1 KB".
            bufferInfoPanel.setBufferSizeLabel(Integer.toString(flip.getDevice().getBufferSize()/1024) + " KB");
            // This selection fires no action, so the range type is stored explicitly at the end of
            // this branch and the min/max fields are made read-only here.
            hexFileRange.setSelected(true);
            flip.getDevice().setBufferProgRangeType(AddressRangeType.USER_DEFINED);
            // Both the device's range bounds and the two field texts go back to zero.
            flip.getDevice().setBufferAddrMin(0);
            flip.getDevice().setBufferAddrMax(0);
            m_userDefSizeMin.setText(Utils.toHexString(0,5,false));
            m_userDefSizeMax.setText(Utils.toHexString(0,5,false));
            this.m_userDefSizeMin.setEditable(false);
            this.m_userDefSizeMax.setEditable(false);
            flip.getDevice().setBufferProgRangeType(AddressRangeType.HEXFILE);
        }

        else if (ae.getActionCommand().equalsIgnoreCase("Cancel")) {

            // After closing, the "Edit..." and "Options..." menu items are found by their labels
            // and re-enabled; the select-memory button is re-enabled only while a device is
            // connected.
            this.dispose();
            ApplicationSupport.getMenuItem("Edit...").setEnabled(true);
            ApplicationSupport.getMenuItem("Options...").setEnabled(true);
            if (flip.isConnected()) {
                bufferInfoPanel.setSelectMemoryButtonEnabled(true);
            }

        }

        else if (ae.getActionCommand().equalsIgnoreCase(HEXFILE_ADDRANGE)) {
            // A fixed range locks the min/max fields; any text in them is kept but is not
            // validated.
            flip.getDevice().setBufferProgRangeType(AddressRangeType.HEXFILE);
            this.m_userDefSizeMin.setEditable(false);
            this.m_userDefSizeMax.setEditable(false);
        }

        else if (ae.getActionCommand().equalsIgnoreCase(WHOLEBUF_ADDRANGE)) {
             flip.getDevice().setBufferProgRangeType(AddressRangeType.WHOLE);
              this.m_userDefSizeMin.setEditable(false);
              this.m_userDefSizeMax.setEditable(false);
        }

        else if (ae.getActionCommand().equalsIgnoreCase(USERDEF_ADDRANGE)) {
            // Unlocks the fields; their values reach the device only when Enter is pressed in one
            // of them or OK is pressed.
            flip.getDevice().setBufferProgRangeType(AddressRangeType.USER_DEFINED);
              this.m_userDefSizeMin.setEditable(true);
              this.m_userDefSizeMax.setEditable(true);
        }

        else if (ae.getSource() instanceof JFormattedTextField) {
            // Enter in either field validates and stores both values together, not just the edited
            // one.
            if (((JFormattedTextField) ae.getSource()).getName().equalsIgnoreCase("udefSizeMin") || ((JFormattedTextField) ae.getSource()).getName().equalsIgnoreCase("udefSizeMax")) {
                setUserDefValues();
            }
        }

        else if (ae.getActionCommand().equalsIgnoreCase("OK")) {

            // The button group still reports its selection after the dialog is disposed, so a
            // validation error here shows its popup after the dialog has closed.
            this.dispose();
            ButtonModel bm = addRangeBG.getSelection();
            String range = bm.getActionCommand();

            if (range.equalsIgnoreCase("UserDefAddRange")) {
                // Only the user-defined range needs this, because the other range choices were
                // already stored by their radio actions.
                setUserDefValues();
            }

            if (flip.isConnected()) {
                bufferInfoPanel.setSelectMemoryButtonEnabled(true);
            }

        }
    }


    /**
     * Parses both fields as hex and stores them only as a pair meeting 0 <= min <= max <=
     * bufferSize-1. Example: with a 0x10000-byte buffer, min 00100 and max 0FFFF are stored, while
     * max 10000, or min 00200 with max 00100, raises the "Address is not valid." warning and
     * stores nothing. Empty or non-hex text makes parseInt throw NumberFormatException, whose
     * message is shown as an error popup instead.
     */
    private void setUserDefValues() {
        try {
            int min = Integer.parseInt(m_userDefSizeMin.getText(),16);
            int max = Integer.parseInt(m_userDefSizeMax.getText(),16);

            if ( (min > max) || (min < 0) || (max < 0) || (max > flip.getDevice().getBufferSize()-1) ) {
                // Thrown only to reach the catch below, which shows it as a popup; nothing
                // propagates to the caller.
                throw new IspException(flip,"warning","Address is not valid.",false);

            }
            else {
                flip.getDevice().setUserDefAddrMin(min);
                flip.getDevice().setUserDefAddrMax(max);
            }
        }
        catch (NumberFormatException ex) {
                IspException xx=new IspException(flip,"error",ex.getMessage(),false);
                xx.popupDialog();
        }
        catch(IspException ex) {
                ex.popupDialog();
        }

    }

    /**
     * Sets only the displayed text; the device receives the value only when setUserDefValues runs.
     */
    public void updateUserDefinedAddrMinText(String text) {
        m_userDefSizeMin.setText(text);
    }

    public void updateUserDefinedAddrMaxText(String text) {
        m_userDefSizeMax.setText(text);
    }

    /**
     * Copies the user-defined bounds and the reset flag from the device back into the controls;
     * the range selection and field editability are left unchanged, and because setSelected fires
     * no action, nothing is written back to the device.
     */
    public void onBufferChange() {
        m_userDefSizeMin.setText(Utils.toHexString(flip.getDevice().getBufferUserDefAddrMin(),5,false));
        m_userDefSizeMax.setText(Utils.toHexString(flip.getDevice().getBufferUserDefAddrMax(),5,false));
        boolean b =flip.getDevice().getBufferResetBeforeLoad();
        rbReset.setSelected(b);
        rbNoreset.setSelected(!b);
        this.repaint();
    }

    /**
     * These getters let other code read or change the radio selections directly, which fires no
     * action in this dialog.
     */
    public JRadioButton getRbNoreset() {
        return rbNoreset;
    }

    public JRadioButton getRbReset() {
        return rbReset;
    }

    public JRadioButton getHexFileRange() {
        return hexFileRange;
    }

    public JRadioButton getUserDefRange() {
        return userDefRange;
    }

    public JRadioButton getWholeRange() {
        return wholeRange;
    }

}
