/*
 * Asks the user for a hexadecimal address range and starts a read-only device read over it. The
 * constructor builds the Begin and End fields, prefilled with 0 and the last buffer address, adds
 * the shared OK/Cancel panel and shows the modal dialog. actionPerformed validates the range on
 * OK: a valid range sets the wantRead flag, hides the dialog and creates a DeviceReader, while
 * Cancel clears the flag and disposes the dialog.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.DeviceReader;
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
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ReadDeviceDlg extends DialogSupport
                           implements FlipConst
{
    JFormattedTextField addrMinValue;
    JFormattedTextField addrMaxValue;
    /**
     * Read through wantRead(); stays false until an OK passes validation.
     */
    boolean m_WantRead;
    /**
     * Set only on a valid OK; holds the reader created for the chosen range.
     */
    DeviceReader deviceReader = null;
    
    private Flip flip;
    
    public ReadDeviceDlg(Flip flip, Point parentCenter)
    {
        super(flip, "Reading Options", /*setModal*/true, parentCenter, 250, 180);
        this.flip = flip;
        
        JPanel addressPanel = new JPanel();
        FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
        fl.setVgap(20);
        addressPanel.setLayout(fl);
        addressPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        
        addressPanel.setPreferredSize(new Dimension (240,30));

        // addresses area
        JLabel addrMinLabel = new JLabel("Begin");
        addrMinValue = new JFormattedTextField(new HexFormatter(5));
        String sMin = Utils.toHexString(0,5,false);
        addrMinValue.setText(sMin);
        addrMinValue.setToolTipText("Enter hexadecimal value");
        addrMinValue.setBorder(BorderFactory.createLoweredBevelBorder());
        addrMinValue.setColumns(5);
        addressPanel.add(addrMinLabel);
        addressPanel.add(addrMinValue);
        addressPanel.add(Box.createRigidArea(new Dimension(10,10)));
            
        JLabel addrMaxLabel = new JLabel("End");
        addrMaxValue = new JFormattedTextField(new HexFormatter(5));
        // The default End is the last buffer index, bufferSize - 1, so the prefilled range covers
        // the whole buffer.
        String sMax = Utils.toHexString(flip.getDevice().getBufferSize()-1,5,false);
        addrMaxValue.setText(sMax);
        addrMaxValue.setToolTipText("Enter hexadecimal value");
        addrMaxValue.setBorder(BorderFactory.createLoweredBevelBorder());
        addrMaxValue.setColumns(5);
        addressPanel.add(addrMaxLabel);
        addressPanel.add(addrMaxValue);
    
        // add all panels
        m_Pane.add(addressPanel);

        getContentPane().add(Box.createRigidArea(new Dimension(10,20)));
        m_Pane.add(m_OkCancelPanel);
            
        setVisible(true);

    }

    public void actionPerformed(ActionEvent ae)
    {
        if (ae.getActionCommand().equalsIgnoreCase("OK")) 
        {
           String sMin = addrMinValue.getText();
           // Both fields are parsed as base 16; for example, 0FFFF gives 65535.
           int iMin = Integer.parseInt(sMin, 16);
           
           String sMax = addrMaxValue.getText();
           int iMax = Integer.parseInt(sMax, 16);
           
           // Upper limit for End. A buffer size of 0x8000 gives 0x7FFF, so Begin 0100 with End
           // 8000 is rejected, while End 7FFF passes.
           int bMax = flip.getDevice().getBufferSize()-1;
           
           // Begin may equal End, which selects a single address; a rejected entry leaves the
           // dialog open for correction.
           if ((iMin > iMax) || (iMax > bMax))
           {
               IspException ispException = new IspException(flip, 
                        "warning", "Invalid entry", false);
               ispException.popupDialog();
               ApplicationSupport.showStatus(" ");
           }
           else
           {
               m_WantRead = true;
               // Hiding releases the modal show in the constructor once this handler returns; the
               // reader is still created first, in this same call.
               setVisible(false);
               deviceReader = new DeviceReader(flip, READ_ONLY, iMin, iMax);
           }
            
        }
        else if (ae.getActionCommand().equalsIgnoreCase("Cancel")) 
        {
            m_WantRead = false;
            dispose();
        }
    }

    public boolean wantRead()
    {
        return m_WantRead;
    }
}
