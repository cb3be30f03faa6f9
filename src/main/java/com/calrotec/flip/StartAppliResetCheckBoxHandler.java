/*
 * On every click, copies the reset checkbox's selected state into StartAppliButtonHandler's static
 * flag, so the flag follows the latest checkbox change.
 */
package com.calrotec.flip;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

public final class StartAppliResetCheckBoxHandler extends HandlerAdapter implements FlipConst{
    
    public StartAppliResetCheckBoxHandler(Object appliRef) {
        super(appliRef);
    }
    
    public void actionPerformed(ActionEvent ae) {
        // The event source must be a JCheckBox, or this cast throws ClassCastException.
        JCheckBox cb = (JCheckBox) ae.getSource();
        StartAppliButtonHandler.enableReset(cb.isSelected());
        
    }
    
    
}
