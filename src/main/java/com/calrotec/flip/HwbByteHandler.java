package com.calrotec.flip;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Keeps the hardware_byte_N checkboxes in step with the hex text typed into the hardware byte
 * field.
 */
public class HwbByteHandler extends HandlerAdapter {

  public HwbByteHandler(Object appliRef) {
    super(appliRef);
  }

  @Override
  public void insertUpdate(DocumentEvent event) {

    // nValue contains the integer
    // corresponding to the HWB byte.
    int nValue = 0;
    // Read in the event the current text in the hardware byte interface.
    Document doc = event.getDocument();
    // Only the first two characters are read. Text shorter than two throws BadLocationException,
    // and non-hex text throws NumberFormatException; either goes to an error popup and no
    // checkbox changes.
    try {
      // Check if the hardware byte is read only (XX).
      if (doc.getText(0, 2).equalsIgnoreCase("XX")) {
        // XX marks a read-only byte; the checkboxes are left unchanged.
        return;
      }
      // Else store the value in nValue as an Hex number.
      nValue = Integer.parseInt(doc.getText(0, 2), 16);
    } catch (BadLocationException ex) {
      // Handle this exception with pop up and do nothing.
      IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
            xx.popupDialog();
      return;
    } catch (NumberFormatException ex) {
      IspException xx = new IspException((Flip) appliRef, "error", ex.getMessage());
            xx.popupDialog();
      return;
    }

    List<JComponent> widgets = ((Flip) appliRef).getDevicePanelWidgets();
    String cbName = null;
    int bit = 0;
    for (int i = 0; i < widgets.size(); i++) {
      if (widgets.get(i) instanceof JCheckBox) {
        cbName = ((JCheckBox) widgets.get(i)).getName();
        // The bit number is the last character of the name, so only digits 0-9 work:
        // "hardware_byte_7" gives 7.
        if (cbName != null && cbName.indexOf("hardware_byte_") == 0) {
          // Get the bit concerned.
          bit = Integer.parseInt(cbName.substring(cbName.length() - 1)); // Concerned bit.
          // During edition of the hardware byte, check/uncheck the corresponding
          // checkboxes.
          int nBit = nValue & (1 << bit);
          // Inverted sense: a cleared bit checks its box. Example: text "BF" is 0xBF, bit 6 is 0,
          // so hardware_byte_6 gets checked.
          boolean checkBoxState;
          if (nBit == 0) {
            checkBoxState = true;
          } else {
            checkBoxState = false;
          }

          ((JCheckBox) widgets.get(i)).setSelected(checkBoxState);
        }
      } //ifElse
    } // for

  } // insertUpdate

} // HwbByteHandler
