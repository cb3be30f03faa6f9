/*
 * Shows the device's current memory buffer in a titled side panel: its size, address range,
 * checksum, whether it is reset before loading, and the loaded hex file's name and size, plus a
 * logo and a button for switching buffers. onBufferChange reads these values from the device
 * reached through gui.getFlipRef(), while callers supply the hex file details through
 * setHexFilePath and setHexFileSize. The button's handler switches the current buffer and starts a
 * FillBufEditThread. It then retitles this panel and any open buffer dialogs, syncs the operation
 * checkboxes and erase and blank-check support with the protocol, and relabels the button to the
 * next visible buffer. Finally it waits for the thread before refreshing the GUI and calling
 * selectMemory.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.MemoryBuffer;
import com.calrotec.util.ApplicationSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

// BufferInfoPanel Panel class extending JPanel class
public final class BufferInfoPanel extends JPanel implements ActionListener, FlipConst {
    /**
     * Height of the blank strip the constructor places above the first row.
     */
    final int VSPACING = 20;
    final int VSPACING2 = 8;
    private JLabel bufferSizeLabel = new JLabel("");
    private JLabel bufferRangeLabel = new JLabel("");
    private JLabel bufferChecksum = new JLabel("");
    private JLabel bufferReset = new JLabel("Reset Before Loading");
    private JLabel hexFilePath = new JLabel("");
    private JLabel hexFileSize = new JLabel(""); 
    /**
     * Stays hidden until setSelectMemoryButtonVisible shows it. Its text must be "Select "
     * followed by a buffer name, because actionPerformed takes the buffer name from the action
     * command, and a JButton with no explicit command reports its text as the command.
     */
    private JButton selectMemoryButton;
    /**
     * Each updateTitle call replaces it with a new border instead of changing the title in place.
     */
    private TitledBorder tb = null; 
    private String title;
    private Gui gui;
    
    /**
     * Rows stack top to bottom along the page axis in the order they are added: spacer, size,
     * range, checksum, reset flag, separator, hex file name, hex file size, logo, then the buffer
     * selection button. Apart from the checksum, set to 0x0, and the initial reset text, the value
     * labels stay empty until onBufferChange and setHexFilePath fill them.
     */
    public BufferInfoPanel (Gui gui, int width, int height) {
        super();
        
        this.gui = gui;
        
        this.selectMemoryButton = new JButton();
        
        setLayout (new BoxLayout(this, BoxLayout.PAGE_AXIS));
        // The width is GUI_INFO_WIDTH percent of the given width, computed in integer arithmetic,
        // minus the shared width offset. The height is the given height minus the height offset.
        setPreferredSize(new Dimension((GUI_INFO_WIDTH * width / 100) - Gui.WIDTH_OFFSET,height - Gui.HEIGHT_OFFSET));
        updateTitle ("FLASH Buffer Information");
        

        add(Box.createRigidArea(new Dimension(10,VSPACING)));

        JPanel sizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
        JLabel sizeLabel = new JLabel("Size"); 
        sizeLabel.setToolTipText("Current Buffer Size");
        sizeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sizePanel.add(sizeLabel);
        sizePanel.add(Box.createRigidArea(new Dimension(9, 5)));
        bufferSizeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        sizePanel.add(bufferSizeLabel);
        add(sizePanel);
        

        JPanel rangePanel = new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
        JLabel rangeLabel = new JLabel("Range"); 
        rangeLabel.setToolTipText("Address Programming Range");
        rangeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        rangePanel.add(rangeLabel);
        bufferRangeLabel.setForeground(Color.BLUE);
        bufferRangeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        rangePanel.add(bufferRangeLabel);
        add(rangePanel);
        
        JPanel checksumPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
        JLabel checksumLabel = new JLabel("Checksum"); 
        checksumLabel.setToolTipText("Buffer Content Checksum On The Above Range");
        checksumLabel.setHorizontalAlignment(SwingConstants.LEFT);
        checksumPanel.add(checksumLabel);
        bufferChecksum.setForeground(Color.BLUE);
        bufferChecksum.setHorizontalAlignment(SwingConstants.LEFT);
        checksumPanel.add(bufferChecksum);
        this.setBufferChecksum("0x0");
        add(checksumPanel);
        
        JPanel resetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
        bufferReset.setHorizontalAlignment(SwingConstants.LEFT);
        resetPanel.add(bufferReset);
        add(resetPanel);
        this.add(new JSeparator()); // Horizontal Separation
        
        JPanel hexFileNamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
        JLabel hexFileNameLabel = new JLabel("HEX File: "); 
        hexFileNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
        hexFileNamePanel.add(hexFileNameLabel);
        hexFilePath.setForeground(Color.BLUE);
        hexFilePath.setHorizontalAlignment(SwingConstants.LEFT);
        hexFileNamePanel.add(hexFilePath);
        add(hexFileNamePanel);
 
        JPanel hexFileSizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT,2,0));
        hexFileSize.setForeground(Color.BLUE);
        hexFileSize.setHorizontalAlignment(SwingConstants.LEFT);
        // The size row has no caption, so this fixed 61-pixel spacer indents its value instead.
        hexFileSizePanel.add(Box.createRigidArea(new Dimension (61,10)));
        hexFileSizePanel.add(hexFileSize);
        add(hexFileSizePanel);
        String imgPath = "/images/calrotec_rvb.gif";
        URL url = getClass().getResource(imgPath);
        ImageIcon img = new ImageIcon(url);       
        JLabel imageLogo = new JLabel(img); 
        JPanel calrotecLogoPanel = new JPanel(new FlowLayout( FlowLayout.LEFT, 30,10));
        calrotecLogoPanel.add(imageLogo);
        add(calrotecLogoPanel);
        imageLogo.addMouseListener(new CompanyLogoWebLauncher(imageLogo,"www.calrotec.com"));
        
        
        selectMemoryButton.addActionListener(this);
        JPanel selectMemoryPanel = new JPanel(new FlowLayout( FlowLayout.LEFT, 20,10));
        selectMemoryPanel.add(selectMemoryButton);
        // Starts with the first entry of Gui.FlipColors; actionPerformed later replaces it with
        // the device's buffer color.
        selectMemoryButton.setBackground(Gui.FlipColors[0]);
        this.add(selectMemoryPanel);
        selectMemoryButton.setVisible(false);
        selectMemoryButton.setToolTipText("Toggle memory selection"); 
   }

    /**
     * Getter method
     * @return JButton selectMemoryButton panel
     */
    public JButton getSelectMemoryButton() {
        return selectMemoryButton;
    }

    /**
     * Updates the title of the panel
     */
    public void updateTitle (String title) {
        // Keeps the text for getTitle and installs a new lowered etched border carrying it.
        this.title = title;
        Border lowetched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        tb = new TitledBorder(lowetched, title);
        this.setBorder(tb);
    }
    
    public String getTitle(){ return title; }
    
    /**
     * Setter method
     * @param String size buffer label
     */
    public void setBufferSizeLabel (String size) {
        bufferSizeLabel.setText(size);
    }

    /**
     * Getter method
     * @return JLabel size buffer label
     */    
    public JLabel getBufferSizeLabel() {
        return bufferSizeLabel;
    }

    /**
     * Setter method
     * @param String range buffer range label
     */
    public void setBufferRangeLabel (String range) {
        bufferRangeLabel.setText(range);
    }

    /**
     * Gettter method
     * @return JLabel range
     */      
    public JLabel getBufferRangeLabel() {
        return bufferRangeLabel;
    }

    /**
     * Setter method
     * @param String checksum buffer checksum label
     */
    public void setBufferChecksum (String checksum) {
        bufferChecksum.setText(checksum);
    }
    
    /**
     * Returns the label text as shown, including the 0x prefix, not a number.
     */
    public String getBufferChecksum () {
        return bufferChecksum.getText();
    }
    public void setSelectMemoryButtonVisible(boolean visible) {
        if (this.selectMemoryButton != null)
            this.selectMemoryButton.setVisible(visible);
    }

    /**
     * Set the text of the selectMemoryButton
     * @param String text to be displayed in the button
     */
    public void setSelectMemoryButtonText(String text) {
        if (this.selectMemoryButton != null)
            this.selectMemoryButton.setText(text);
    }

    /**
     * Enable or disable the selectMemoryButton panel
     * @param boolean enbl
     */
    public void setSelectMemoryButtonEnabled(boolean enbl) {
        if (this.selectMemoryButton != null)
            this.selectMemoryButton.setEnabled(enbl);
    }
/**
 * Method that is called when the buffer selection changes.
 * 
 */
    public void onBufferChange() {


        // Integer division truncates to whole kilobytes: a 1536-byte buffer shows "1 KB", and
        // anything below 1024 bytes shows "0 KB".
        bufferSizeLabel.setText(Integer.toString(gui.getFlipRef().getDevice().getBufferSize() / 1024) + " KB");


        int min = gui.getFlipRef().getDevice().getBufferAddrMin();

        int max = gui.getFlipRef().getDevice().getBufferAddrMax();

        // The hex text has no leading zeros and no fixed width, so a range from 0 to 32767 shows
        // as "0x0 - 0x7FFF".
        String amin = Integer.toHexString(min).toUpperCase();
        String amax = Integer.toHexString(max).toUpperCase();

        setBufferRangeLabel("0x" + amin + " - 0x" + amax);


        int checkSum = gui.getFlipRef().getDevice().getBufferCheckSum();
        bufferChecksum.setText("0x" + Integer.toHexString(checkSum).toUpperCase());

        // This flag alone picks between the two reset texts; the constructor's initial text
        // matches the true case.
        boolean b = gui.getFlipRef().getDevice().getBufferResetBeforeLoad();
        if (b)
            bufferReset.setText("Reset Before Loading");
        else
            bufferReset.setText("No Reset Before Loading");
        
    }

    public void setHexFilePath( File hexFile) {
    	// A null file clears the name, its tooltip and the size. A real file shows only its name,
    	// puts the full path in the tooltip, and leaves the size for setHexFileSize to set.
    	if (hexFile == null) {
    		hexFilePath.setText(""); 
    		hexFilePath.setToolTipText(""); 
    		// also empty the hex file size value
    		setHexFileSize("");
    	}
    	else
    	{
    		hexFilePath.setText(hexFile.getName()); 
    		hexFilePath.setToolTipText(hexFile.getPath()); 
    	}
    }
   
    public void setHexFileSize( String hexFileSize) {
        this.hexFileSize.setText(hexFileSize);
        
    }
   	
    
    /**
     * Buffer selection Button callback method
     */
    public void actionPerformed(ActionEvent ae) {
        // The current buffer changes once a running fill has ended; the thread starts after that
        // and runs alongside the updates below. It is joined before gui.onBufferChange and
        // selectMemory, so those two run only after it ends.
        Flip flip = gui.getFlipRef();

        FillBufEditThread fillBufEditThread = new FillBufEditThread(flip.getGui().getBufEditDlg());

        // Strips the seven characters of "Select ", so "Select EEPROM" gives "EEPROM". A command
        // shorter than that prefix throws StringIndexOutOfBoundsException.
        String bufferName = ae.getActionCommand().substring("Select ".length());
        FillBufEditThread.runAlone(() -> flip.getDevice().setCurrentBuffer(bufferName));
        fillBufEditThread.start();

        BufOptDlg bufOptDlg = gui.getBufOptDlg();
        // Both dialogs stay null until BufferMenuHandler first creates and registers them, so only
        // dialogs that already exist are retitled.
        if (bufOptDlg != null) {
            bufOptDlg.setTitle(bufferName + " Buffer Options");
            bufOptDlg.setRangeSelectionRb(flip.getDevice().getBufferProgRangeType());
        }
        updateTitle (bufferName + " Buffer Information");

        
        BufEditDlg dlg = gui.getBufEditDlg();
        if (dlg != null) {
            dlg.setTitle ("Edit " + bufferName + " Buffer");
            dlg.setBgColor(gui.getFlipRef().getDevice().getBufferColor());
        }
        

        // The first four checkboxes are taken as erase, blank check, program and verify, in that
        // order, and are set from the new current buffer's selections. The list must hold at least
        // four entries.
        ArrayList<CheckBoxWithLed> checkBoxes = flip.getGui().getExecPanel().getCheckBoxes();

        boolean bErase = false;
        boolean bBlankCheck = false;
        MemoryBuffer currentBuffer = gui.getFlipRef().getDevice().getCurrentBuffer();
        
        bErase = currentBuffer.isMemoryEraseSelected();
        checkBoxes.get(0).setSelected(bErase);
               
        bBlankCheck = currentBuffer.isMemoryBlankCheckSelected();
        checkBoxes.get(1).setSelected(bBlankCheck); 
        checkBoxes.get(2).setSelected(currentBuffer.isMemoryProgramSelected()); 
        checkBoxes.get(3).setSelected(currentBuffer.isMemoryVerifySelected());
        
        // A protocol-wide erase command takes precedence. Without one, a per-buffer command such
        // as erase_eeprom is looked up: the erase box and the Erase menu item are enabled only if
        // it exists, and the box is ticked only if the buffer also selects erase. When the generic
        // command exists, the menu item's state is left as it was.
        String sCmd = flip.getProtocol().getCommand("erase");
        if (sCmd == null) {
        	String eraseCmd = "erase_" + bufferName.toLowerCase();
        	sCmd = flip.getProtocol().getCommand(eraseCmd);
        	checkBoxes.get(0).setSelected((sCmd != null) && bErase); 
        	checkBoxes.get(0).setEnabled(sCmd != null);
        	ApplicationSupport.getMenuItem("Erase").setEnabled(sCmd != null);
        } else {
        	checkBoxes.get(0).setSelected(bErase);
        	checkBoxes.get(0).setEnabled(true);
        }
        
        // Enable the blank check checkbox only if the protocol supports it for the current memory
        sCmd = flip.getProtocol().getCommand("blank_check");
        if (sCmd == null) {
        	String blkChkCmd = "blank_check_" + bufferName.toLowerCase();
        	sCmd = flip.getProtocol().getCommand(blkChkCmd);
        	checkBoxes.get(1).setSelected((sCmd != null) && bBlankCheck); 
        	checkBoxes.get(1).setEnabled(sCmd != null);
        	ApplicationSupport.getMenuItem("Blank Check").setEnabled(sCmd != null);
        } else {
        	checkBoxes.get(1).setSelected(bBlankCheck);
        	checkBoxes.get(1).setEnabled(true);
        }

        // update the select memory button label
        int bufferIdx = flip.getDevice().getBufferIndex(bufferName);
        int nmem = flip.getDevice().getNumberMemories();
        // Takes the first visible buffer after the current one, wrapping through the modulo. The
        // loop runs nmem - 1 times: with nmem 3, index 1 checks 2 then 0, and index 2 checks 0
        // then 1. If none matches, the button keeps its text.
        for (int i = bufferIdx; i < bufferIdx + nmem - 1; i++) {
		    int nMemory = (i + 1) % nmem;
		    if (gui.getFlipRef().getDevice().getBufferName(nMemory) != null) {
            	if (gui.getFlipRef().getDevice().getBuffer(nMemory).isVisible()) {
		        	selectMemoryButton.setText("Select " + gui.getFlipRef().getDevice().getBufferName(nMemory));
		        	// getBufferColor takes no index, so the button gets the color of the buffer
		        	// just selected, not of the buffer its new text names.
		        	selectMemoryButton.setBackground(gui.getFlipRef().getDevice().getBufferColor());
		        	break;
		        }
		    }
        }
        
        try {
        	// Blocks the event thread until the fill thread ends. If the wait is interrupted, an
        	// error dialog is shown and the remaining updates still run.
        	fillBufEditThread.join();
        } catch (InterruptedException ex) {
        	IspException ispException = new IspException(flip, "error", ex.getMessage(), false);
        	ispException.popupDialog();
        }
        
        // update the security panel according to the memory security state
        flip.getGui().setSecurityPanelEnable(flip.getDevice().isMemorySecured());
        
        gui.onBufferChange();
        gui.getFlipRef().selectMemory();
    }

    
    /**
     * Returns whichever reset text onBufferChange last set, or the constructor's initial text if
     * it has not run.
     */
    public String getBufferResetText() {
        return bufferReset.getText();
    }
}
