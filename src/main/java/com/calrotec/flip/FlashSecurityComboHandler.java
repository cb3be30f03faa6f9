package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.Utils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * A combo selection programs the FLB bits of the HSB byte. Any other action command is taken as
 * the HSB value read from the device in hex, and it only updates the combo.
 */
public class FlashSecurityComboHandler
    extends HandlerAdapter
    implements FlipConst
{
    private Protocol protocol;
    /**
     * Holds the last level written or read, level 0 as the combo shows it before any read. It is
     * put back into the combo when a native call fails.
     */
    private int currValue = 0;

    public FlashSecurityComboHandler(Object appliRef)
    {
        super(appliRef);
        protocol = ((Flip) appliRef).getProtocol();
    }

    public void actionPerformed(ActionEvent event)
    {
        JComboBox cbox = null;
        try
        {
            // do nothing in demo mode
            if (((Flip) appliRef).isDemo())
            {
                return;
            }
            int wantValue = 0;
            int nFlbValue = 0;
            // retrieve desired level from combo box selection
            cbox = (JComboBox) event.getSource();
            String cmd = event.getActionCommand();
            if (cmd.equalsIgnoreCase("comboBoxChanged"))
            {
                // FLB values start at 0
                String sFlbValue = (String) cbox.getSelectedItem();
                wantValue = Integer.parseInt(sFlbValue);
                // The levels are inverted: 0→7, 1→6, 2→5, 3→3.
                switch (wantValue)
                {
                case 0:
                    nFlbValue = 7;
                    break;
                case 1:
                    nFlbValue = 6;
                    break;
                case 2:
                    nFlbValue = 5;
                    break;
                case 3:
                    nFlbValue = 3;
                    break;
                default:
                    String mssg = "Illegal FLB value: " + wantValue;
                    new IspException(null, "error", mssg, false).popupDialog();
                    break;
                }
                // save away user's current selection 
                int currentBufferIdx = ((Flip) appliRef).getDevice()
                    .getCurrentBufferIdx();
                // select security memory
                String s = "select_memory_security";
                String sCmd = protocol.getCommand(s);
                Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY,
                    CHECK_ACK);
                // read current value of FLB byte
                s = "read_flash_security";
                sCmd = protocol.getCommand(s).toUpperCase();
                Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, STORE_REPLY,
                    CHECK_ACK);
                //get the current value of the HSB
                String sHsb = Java2c.getResult();
                int nHsb = Integer.parseInt(sHsb, 16);
                // modify only FLB bits with current HSB value
                nHsb = (nHsb & 0xf8) | nFlbValue;
                // program HSB byte
                s = "program_memory";
                sCmd = protocol.getCommand(s).toUpperCase();
                // cmd format  is different depending on the protocol
                sCmd = sCmd.replaceAll("[L]+[A]+", "010000");
                sCmd = sCmd.concat(Utils.toHexString(nHsb, 2, false)).toUpperCase();
                // add checksum
                sCmd += Utils.checkSum(sCmd.substring(1, sCmd.length()));
                Java2c.execCmd(sCmd, protocol.getExpectedNumChars(s), T_1SEC, NO_STORE_REPLY,
                    CHECK_ACK);
                String statusMessage = "Flash security level set to "
                    + sFlbValue;
                ApplicationSupport.showStatus(statusMessage);
                // do not forget to reselect user's memory
                ((Flip) appliRef).selectMemory(currentBufferIdx);
                // Updated only after the write and the memory reselect have returned.
                currValue = wantValue;
            }
            else // action is a value read
            {
                // HsbValue has been read from the hardware. Do not report 
                // back any progress, but just update the combo box
                // remove listener
                ActionListener[] actionListeners = cbox.getActionListeners();
                // Only the first listener is removed, so setting the index does not write the
                // device again. The combo needs at least one listener.
                cbox.removeActionListener(actionListeners[0]);
                // The FLB is bits 0-2, so it is always 0-7 and the default case cannot be reached.
                // For example, "D6" gives 6, which shows level 1.
                int flb = Integer.parseInt(cmd, 16) & 0x7;
                switch (flb)
                {
                case 0:
                case 1:
                case 2:
                case 3:
                    cbox.setSelectedIndex(3);
                    currValue = 3;
                    break;
                case 4:
                case 5:
                    cbox.setSelectedIndex(2);
                    currValue = 2;
                    break;
                case 6:
                    cbox.setSelectedIndex(1);
                    currValue = 1;
                    break;
                case 7:
                    cbox.setSelectedIndex(0);
                    currValue = 0;
                    break;
                default:
                    break;
                }
                cbox.addActionListener(actionListeners[0]);
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            ApplicationSupport.showStatus(e.getMessage(), Color.RED);
            // Puts back the last level written or read.
            cbox.setSelectedIndex(currValue);
        }
    }
}
