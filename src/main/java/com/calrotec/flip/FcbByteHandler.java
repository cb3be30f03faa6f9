package com.calrotec.flip;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Handles the FCB byte text field and keeps the FCB check boxes and the BRV
 * combo box of the device panel in sync with its value.
 */
public class FcbByteHandler
    extends HandlerAdapter
{
    public FcbByteHandler(Object appliRef)
    {
        super(appliRef);
    }//end constructor

    public void actionPerformed(ActionEvent event)
    {
        JTextField textField = (JTextField) event.getSource();
        Document doc = textField.getDocument();
        try
        {
            // The field must hold exactly two characters.
            if (doc.getLength() != 2)
            {
                throw new NumberFormatException("Illegal entry value.");
            }
            if (!doc.getText(0, 2).equalsIgnoreCase("XX"))
            {
                return;
            }
        }
        catch (BadLocationException ex)
        {
            IspException xx = new IspException(((Flip) appliRef), "error", ex
                .getMessage());
            xx.popupDialog();
        }
        catch (NumberFormatException ex)
        {
            IspException xx = new IspException(((Flip) appliRef), "error", ex
                .getMessage());
            xx.popupDialog();
        }
    }

    /**
     * Each insertion re-reads the whole document as hex, so a partial entry such as "A" is applied
     * as 0x0A. Text that is not hex goes to the error dialog and changes no widget.
     */
    public void insertUpdate(DocumentEvent event)
    {
        try
        {
            // retrieve current FCB value
            String text = event.getDocument().getText(0,
                event.getDocument().getLength());
            int nFcb = Integer.parseInt(text, 16);

            // get device specific panel widgets by cycling through and looking
            // for fcb_0 etc
            List<JComponent> widgets = ((Flip) appliRef)
                .getDevicePanelWidgets();
            //Following are temporary variables used for comparison
            //in the widget comparison loop.
            String cbName = null;
            String comboName = null;
            int bit = 0;
            // The loop does not stop at the first match, so every matching widget is updated.
            for (int i = 0; i < widgets.size(); i++)
            {
                if (widgets.get(i) instanceof JCheckBox)
                {
                    JCheckBox jcb = (JCheckBox) widgets.get(i);
                    cbName = jcb.getName();
                    // Only names starting with "fcb_" count. The last digit is the bit, so "fcb_7"
                    // maps to bit 7.
                    if (cbName != null && cbName.indexOf("fcb_") == 0)
                    {
                        //The bit index is the last character of the name
                        bit = Integer.parseInt(cbName.substring(cbName
                            .length() - 1));
                        int nBit = nFcb & (1 << bit);
                        boolean checkBoxState;
                        //A cleared bit checks the box, a set bit unchecks it.
                        if (nBit == 0)
                        {
                            checkBoxState = true;
                        }
                        else
                        {
                            checkBoxState = false;
                        }
                        //Remove the listener temporarily so that when we
                        // set this box, we don't trigger the handler
                        // to reset the value of this mask bit.
                        ActionListener[] actionListeners = jcb
                            .getActionListeners();
                        // Only the first listener is removed; any others still fire on
                        // setSelected.
                        jcb.removeActionListener(actionListeners[0]);
                        //Actually set the value
                        jcb.setSelected(checkBoxState);
                        //Readd the listener so that we may handle user input.
                        jcb.addActionListener(actionListeners[0]);
                    }
                }
                else if (widgets.get(i) instanceof JComboBox)
                {
                    JComboBox jcb = (JComboBox) widgets.get(i);
                    comboName = jcb.getName();
                    // The combo name is matched ignoring case.
                    if (comboName != null && comboName.equalsIgnoreCase("brv"))
                    {
                        //Remove listener temporarily
                        ActionListener[] actionListeners = jcb
                            .getActionListeners();
                        jcb.removeActionListener(actionListeners[0]);
                        //Actually set the value
                        jcb.setSelectedIndex(nFcb & 0x07);
                        jcb.addActionListener(actionListeners[0]);
                    }
                }
            }
        }
        catch (BadLocationException e)
        {
            new IspException(null, "error", e.getMessage(), false)
                .popupDialog();
        }
        catch (NumberFormatException e)
        {
            new IspException(null, "error", e.getMessage(), false)
                .popupDialog();
        }
    }
}
