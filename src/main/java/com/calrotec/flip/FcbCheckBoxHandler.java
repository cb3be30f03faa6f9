package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.Utils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

/**
 * This class handles the state change events caused by the FCB check boxes
 * in device panel
 * 
 */
public class FcbCheckBoxHandler
    extends HandlerAdapter
    implements FlipConst
{

    /**
     * Set to the opposite of the new box state before any device call, so a native failure can
     * undo the click.
     */
    private boolean previouslySelected = false;
    private JCheckBox cb;
    private Protocol protocol = null;

    public FcbCheckBoxHandler(Object appliRef)
    {
        super(appliRef);
        protocol = ((Flip) appliRef).getProtocol();
    }//end constructor

    public void actionPerformed(ActionEvent ae)
    {
        try
        {
            String statusMessage = "";
            int bit = 0;
            // do nothing in demo mode
            if (((Flip) appliRef).isDemo())
            {
                return;
            }

            List<JComponent> widgets = ((Flip) appliRef)
                .getDevicePanelWidgets();
            //Following is a temp variables used for comparison inside
            //the loop below.
            String tfName = null;
            for (int i = 0; i < widgets.size(); i++)
            {
                if (widgets.get(i) instanceof JFormattedTextField)
                {
                    tfName = ((JFormattedTextField) widgets.get(i)).getName();
                    if (tfName != null && tfName.equalsIgnoreCase("fcb"))
                    {
                        break;
                    }
                }
            }//for
            cb = (JCheckBox) ae.getSource();
            previouslySelected = !cb.isSelected();
            String sName = cb.getName(); //Get the value of the name
            // corresponding to
            //which fcb bit it is.
            String sCmd = null;
            //Make sure the name is valid
            if (sName.startsWith("fcb_"))
            {
                //First we need to load the fuse/config bit memory, then perform
                //a programming operation. 
                String s = "select_memory_configuration";
                // The last digit of the name is the bit, so "fcb_7" gives 7.
                bit = Integer.parseInt(sName.substring(sName.length() - 1));
                sCmd = protocol.getCommand(s);
                // execute the select memory command 
                Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY,
                    CHECK_ACK);
                s = "read_fcb";
                sCmd = protocol.getCommand(s).toUpperCase();
                Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, STORE_REPLY,
                    CHECK_ACK);
                String sFcb = Java2c.getResult();
                int nFcb = Integer.parseInt(sFcb, 16);
                if (cb.isSelected())
                {
                    previouslySelected = false;
                    // For bits other than 7, nothing is written; the panel is refreshed and the
                    // status line is cleared.
                    if (bit == 7) // no other bit modifies X2 mode for now
                    {
                        // Checking the box clears the bit, matching the inverted display in
                        // FcbByteHandler: 0xFF becomes 0x7F.
                        nFcb &= (0xFF - (1 << bit));
                        // program Fcb byte
                        s = "program_memory";
                        sCmd = protocol.getCommand(s).toUpperCase();
                        // Either letter case of the placeholder is matched. It is replaced with
                        // the fixed field 010000.
                        sCmd = sCmd.replaceAll("[lL]+[aA]+", "010000");
                        // Two upper-case hex digits, so 0x7F is appended as "7F".
                        sCmd = sCmd.concat(Utils.toHexString(nFcb, 2, false));
                        //add checksum
                        sCmd += Utils.checkSum(sCmd.substring(1, sCmd.length()));
                        Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY,
                            CHECK_ACK);
                        statusMessage = "X2 mode enabled";
                    }
                    
                }
                else
                {
                    previouslySelected = true;
                    if (bit == 7) // no other bit modifies X2 mode for now
                    {
                        // program Fcb byte
                        nFcb |= (1 << bit);
                        s = "program_memory";
                        sCmd = protocol.getCommand(s).toUpperCase();
                        // cmd format  is different depending on the protocol
                        sCmd = sCmd.replaceAll("[lL]+[aA]+", "010000");
                        sCmd = sCmd.concat(Integer.toString(nFcb, 16));
                        //add checksum
                        sCmd += Utils.checkSum(sCmd.substring(1, sCmd.length()));
                        Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY,
                            CHECK_ACK);
                        statusMessage = "X2 mode disabled";
                    }
                    
                }
                ((Flip) appliRef).updateDevicePanel();
                // report to user
                ApplicationSupport.showStatus(statusMessage);
            }
        }
        catch (UnsatisfiedLinkError ex)
        {
            // Puts the box back to its state before the click.
            cb.setSelected(previouslySelected);
            IspException xx = new IspException((Flip) appliRef, "error", ex
                .getMessage());
            xx.popupDialog();
        }
    }//end actionPerformed
}
