/*
 * Routes the buffer editor's menu and popup commands, matched case-insensitively by action
 * command. The dialog commands open their dialogs with the stored owner. Randomize and Reset
 * change the device buffer directly, move the editor caret to offset 0 and start a
 * FillBufEditThread on the Gui's buffer edit dialog to redraw it. A command matching none of the
 * names is only logged.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.util.ApplicationSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

public class BufEditHandler implements ActionListener, FlipConst {

    private Flip flip;
    private JDialog owner;

    public BufEditHandler(Flip flip, JDialog owner) {
        this.flip = flip;
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent ae) {
        // Logs every activation before dispatch.
        flip.getLogger().info("BufEditHandler itemActivated");

        if (ae.getActionCommand().equalsIgnoreCase("Modify...")) {
            new BufModifyDlg(flip, this.owner, ApplicationSupport.getDlgCenter());
        } else if (ae.getActionCommand().equalsIgnoreCase("Goto...")) {
            new BufGoToDlg(flip, this.owner, ApplicationSupport.getDlgCenter());
        } else if (ae.getActionCommand().equalsIgnoreCase("Fill...")) {
            new BufFillDlg(flip, this.owner, ApplicationSupport.getDlgCenter());
        } else if (ae.getActionCommand().equalsIgnoreCase("Randomize")) {
            flip.getDevice().randomizeBuffer();
            // Works on the Gui's buffer edit dialog, not on the stored owner.
            flip.getGui().getBufEditDlg().setAddressVisible(-1);
            new FillBufEditThread(flip.getGui().getBufEditDlg()).start();
        } else if (ae.getActionCommand().equalsIgnoreCase("Find...")) {
            new BufSearchDlg(flip, this.owner, ApplicationSupport.getDlgCenter());
        } else if (ae.getActionCommand().equalsIgnoreCase("Copy...")) {
            // BufCopyDlg is modal, so this call returns only after that dialog closes.
            new BufCopyDlg(flip, this.owner, ApplicationSupport.getDlgCenter());
        } else if (ae.getActionCommand().equalsIgnoreCase("Move...")) {
            new BufMoveDlg(flip, this.owner, ApplicationSupport.getDlgCenter());
        } else if (ae.getActionCommand().equalsIgnoreCase("Reset")) {
            flip.getDevice().resetBuffer();
            flip.getGui().getBufEditDlg().setAddressVisible(-1);
            new FillBufEditThread(flip.getGui().getBufEditDlg()).start();
        }
    }//actionPerformed
}//BufEditHandler
