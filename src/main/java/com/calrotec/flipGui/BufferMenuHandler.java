package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * This class handles the buffer menu actions
 */
public class BufferMenuHandler implements ActionListener, FlipConst {
    private Flip flip;
    private BufEditDlg bufEditDlg = null;
    private BufOptDlg bufOptDlg = null;
    
    /**
     * BufferMenuHandler constructor
     * @param flip reference to flip object
     */
    public BufferMenuHandler (Flip flip) {
        this.flip = flip;
    }

    /**
     * The callback method when the user interacts with the buffer menu
     * @param event action event 
     */
    public void actionPerformed(ActionEvent event) {
        
        String menuItemName = ((JMenuItem) event.getSource()).getActionCommand();
        // Names compare ignoring case. The edit dialog is built and registered once; later
        // selections only show it again.
        if (menuItemName.equalsIgnoreCase("Edit...")){
            if (bufEditDlg == null) {
                bufEditDlg = new BufEditDlg (flip, ApplicationSupport.getDlgCenter());
                flip.getGui().setBufEditDlg(bufEditDlg);
            } else {
                bufEditDlg.setVisible (true);
            }
        } else {
            if (menuItemName.equalsIgnoreCase("Options...")){
                // Unlike the edit dialog, a new options dialog is built and registered on every
                // selection.
                bufOptDlg = new BufOptDlg (flip, ApplicationSupport.getDlgCenter());
                flip.getGui().setBufOptDlg(bufOptDlg);
            }
        }
    }
}
