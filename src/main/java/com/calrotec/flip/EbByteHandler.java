package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;
import com.calrotec.util.Utils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Sends a new EB byte to the device when Enter is pressed in the EB text field. Every failure is
 * reported to the user and the device panel is not refreshed.
 */
public class EbByteHandler
    extends HandlerAdapter
    implements FlipConst
{
    private Protocol protocol;

    public EbByteHandler(Object appliRef)
    {
        super(appliRef);
        protocol = ((Flip) appliRef).getProtocol();
    }

    /*
     * User sent new information for the EB - this gets called when <enter> is pressed
     * at the EB txt field.
     * we need to send the new fuse value out, and report back to the user
     */

    public void actionPerformed(ActionEvent event)
    {
        try
        {
            // do nothing in demo mode
            if (((Flip) appliRef).isDemo())
            {
                return;
            }

            JTextField textField = (JTextField) event.getSource();
            Document doc = textField.getDocument();
            // The entry must be exactly two hex digits, for example "A5"; anything else goes to
            // the error dialog and nothing is sent.
            if (doc.getLength() != 2 || !doc.getText(0, 2).matches("[0-9A-Fa-f]{2}"))
            {
                throw new NumberFormatException("Illegal entry value.");
            }
            String sCmdExec = protocol.getCommand("prog_eb");
            sCmdExec += doc.getText(0, 2).toUpperCase(); // new EB value
            // add checksum if we are using the RS232 protocol
            if (protocol.getName().startsWith("RS232"))
            {
                // The checksum covers everything after the first character of the command, and
                // only RS232 protocols get one.
                sCmdExec += Utils.checkSum(sCmdExec.substring(1, sCmdExec
                    .length()));
            }
            Java2c.execCmd(sCmdExec, protocol.getExpectedNumChars("prog_eb"),
                T_1SEC, NO_STORE_REPLY, CHECK_ACK);
            //Sync up the device panel with the actual values in the device
            //if there was an error then the update will fail
            Class clazz = appliRef.getClass();
            // The method is looked up by reflection on appliRef's runtime class, so a class
            // without a public no-argument updateDevicePanel ends in the NoSuchMethodException
            // dialog.
            Method updateDevicePanel = clazz.getMethod("updateDevicePanel");
            updateDevicePanel.invoke(appliRef, (Object[]) null);
            // The status shows the text as typed, so "a5" shows as 0xa5 even though "A5" was sent.
            ApplicationSupport.showStatus("EB set to 0x" + doc.getText(0, 2));
        }
        catch (UnsatisfiedLinkError ex)
        {
            // A native call failure only reaches the status bar; no dialog is shown.
            ApplicationSupport.showStatus(ex.getMessage(), Color.RED);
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
        catch (SecurityException ex)
        {
            IspException xx = new IspException(((Flip) appliRef), "error", ex
                .getMessage());
            xx.popupDialog();
        }
        catch (NoSuchMethodException ex)
        {
            IspException xx = new IspException(((Flip) appliRef), "error", ex
                .getMessage());
            xx.popupDialog();
        }
        catch (IllegalArgumentException ex)
        {
            IspException xx = new IspException(((Flip) appliRef), "error", ex
                .getMessage());
            xx.popupDialog();
        }
        catch (IllegalAccessException ex)
        {
            IspException xx = new IspException(((Flip) appliRef), "error", ex
                .getMessage());
            xx.popupDialog();
        }
        catch (InvocationTargetException ex)
        {
            IspException xx = new IspException(((Flip) appliRef), "error", ex
                .getMessage());
            xx.popupDialog();
        }
    }
}
