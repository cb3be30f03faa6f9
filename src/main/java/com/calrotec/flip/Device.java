package com.calrotec.flip;

import com.calrotec.flipGui.Gui;
import com.calrotec.util.ApplicationSupport;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains all information that the GUI of a device may need. <br>
 * Provides methods to access to the information related to the most recently
 * parsed device's memory symbols.
 */
public class Device implements FlipConst
{
    /** The device name. Corresponds to the last parsed XML device file. */
    private String name = null;
    
    /** The security level. */
    private int currentSecurityLevel = -1;
    
    /** The list of protocols supported by the device. */
    private ArrayList<String> protocols;
    
    /** Collection containing each memory buffer. */
    private ArrayList<MemoryBuffer> memoryBuffers;
    
    /** The index of the current buffer corresponding to the boxe's
     * selected memory. */
    private int currentBufferIdx = 0;
    
    /** The USB PID of the device. */
    private int usbPid = 0;

    /** The selected communication protocol. */    
    private String selectedProtocol;
    
    /** The list of *.xml files located in the "PartDescriptionFiles" folder.</br>
     * Thoses xml files contain the information necessary for communication with
     * the board. */
    private ArrayList<String>devices;
    
    /** Reference to flip class. */
    private Flip flip;
    
	/**
	 * Class constructor. <br>
	 * Builds the list of known parts.
	 * @throws IspException
	 */
	public Device(Flip flip) throws IspException
	{	
	    this.flip = flip;
	    if (flip != null)
	        flip.getLogger().fine("Device constructor");
	  
	    // The lists must exist before reset(), which clears the protocol list.
	    memoryBuffers = new ArrayList<MemoryBuffer>(0);
        protocols = new ArrayList<String>(0);
        devices = new ArrayList<String>(0);
        reset();
        
        if (flip != null)
            buildDevicesList();
    }    
  
	/**
	 * Add a memory buffer to the collection.
	 * @param name The buffer name.
	 * @param size The buffer size.
	 */
	public void addMemoryBuffer(String name, int size)
	{
	    Color col = null;
	    int n = memoryBuffers.size();
	    // The first 16 buffers take their colour from Gui.FlipColors by position. Every buffer
	    // after that is white.
	    if (n > 15)
	        col = new Color(255, 255, 255);
	    else
	        col = Gui.FlipColors[n];
	  
	    memoryBuffers.add(new MemoryBuffer(this, name, size, col));	  
	}

    /**
     * Add a protocol to the list of protocol.
     * @param ptcl The protocol String value to add.
     */
    public void addProtocol(String ptcl)
    {
        protocols.add(ptcl);
    }
    
    /**
     * @return Reference to Flip class.
     */
    public Flip getFlipRef()
    {
        return flip;
    }
  
    /**
     * Clear all the memory buffer from the current device.
     */
    public void removeBuffers()
    {    
        memoryBuffers.clear();
    }
	
	/**
     * @return The name of the device.
     */
    public String toString()
    {
        // Null until setName is called.
        return name;
    }
  
  /**
   * @return the currentSecurityLevel
   */
  public int getCurrentSecurityLevel() 
  {
	  return currentSecurityLevel;
	}

	/**
	 * @param currentSecurityLevel the currentSecurityLevel to set
	 */
	public void setCurrentSecurityLevel(int currentSecurityLevel) 
	{
	  this.currentSecurityLevel = currentSecurityLevel;
	}

	/**
	 * Clears the list of protocols.
	 */
	public void reset()
	{
	    // Only the protocol list is cleared. Buffers and the device list are kept.
	    protocols.clear();
	}
	
	/**
	 * @param selectedProtocol the selectedProtocol to set
	 */
	public void setSelectedProtocol(String selectedProtocol) 
	{
	  this.selectedProtocol = selectedProtocol;
	}

	/**
	 * @return the selectedProtocol
	 */
	public String getSelectedProtocol() 
	{
		return selectedProtocol;
	}
	
	public List<String> getProtocolList()
    {	    
	    // Returns the live list, so caller changes affect this device.
	    return protocols;
	}
	
	public String getProtocolListString()
	{
	    // Each protocol is followed by one space, including the last, e.g. ["USB", "RS232"] gives
	    // "USB RS232 ". An empty list gives "".
	    String list = "";
	    for (int i = 0; i < protocols.size(); i++)
	        list += protocols.get(i) + " ";
	    
        return list;    
	}
		
	/**
	 * @return The memories number of the current device.
	 */
	public int getNumberMemories() 
	{
	    return memoryBuffers.size();
	}
	
	/**
	 * @return The visible memories number of the current device.
	 */
	public int getVisibleMemoriesNumber() 
	{
	    int nVisibleMems = 0;
	    for (int idx = 0; idx < memoryBuffers.size(); idx++) {
	        if (memoryBuffers.get(idx).isVisible())
	            nVisibleMems++;
	    }
	    
	    return nVisibleMems;
	}
	
	/**
	 * @return the usbPid.
	 */
  public int getUsbPid() 
  {
    return usbPid;
  }
  
  /**
   * Fill a memory buffer with a defined value at every location.
   * @param bufIdx The buffer index.
   * @param data The given value to fill with.
   */
  public void fillBuffer(int bufIdx, int data)
  {  
      // Uses the given index, not the current buffer, and then notifies the GUI.
      memoryBuffers.get(bufIdx).fill(data);
      onBufferChange();
  }

	/**
	 * Return buffer size.
	 * 
	 * @return The current memory buffer size.
	 */
	public int getBufferSize() 
	{	    
	    // All current-buffer accessors index by currentBufferIdx. With no buffers, or an index
	    // past the end, ArrayList.get throws IndexOutOfBoundsException.
	    return memoryBuffers.get(currentBufferIdx).getSize();
	}

	/**
	 * Return buffer size.
   * @param bufIdx The buffer index.
   * @return The buffer size at specified index.
   */
  public int getBufferSize(int bufIdx)
  {
      return memoryBuffers.get(bufIdx).getSize();
  }	  
	
	/**
	 * Return buffer color.
	 * @return The current memory color.
	 */
  public Color getBufferColor() 
  {
      return memoryBuffers.get(currentBufferIdx).getColor();
  }
  
  /**
   * Return buffer color.
   * @param bufIdx The buffer index.
   * @return The memory color at specified index.
   */
  public Color getBufferColor(int bufIdx)
  {
      return memoryBuffers.get(bufIdx).getColor();
  }  

	/**
	 * Return buffer checksum
	 * @return Current memory buffer checksum.
	 */
	public int getBufferCheckSum() 
	{
      return memoryBuffers.get(currentBufferIdx).getCheckSum();
	}


    /**
     * Return buffer name.
     * @param bufIdx The memory buffer index.
     * @return Memory buffer name at specified index.
     */
    public String getBufferName(int bufIdx) 
    {
        return memoryBuffers.get(bufIdx).toString();
    }  
	
	/**
	 * Return current buffer name.
	 * @return Current memory buffer name.
	 */
	public String getBufferName() 
	{
	    return memoryBuffers.get(currentBufferIdx).toString();
	}

	/**
	 * @param currentBufferIdx the current buffer index to set
	 */
	public void setCurrentBuffer(int currentBufferIdx) 
	{
		// No range check here, so a bad index only fails on the next buffer access.
		this.currentBufferIdx = currentBufferIdx;
	}
	
    /**
     * Set the USB pid from its hexadecimal string.
     * @param usbPid Device's pid.
     */
    public void setUsbPid(String usbPid) 
    {	    
        try {
            // The PID is given in hexadecimal, e.g. "1A0" gives 416. On a parse failure the
            // previous value is kept and an error dialog is shown.
            this.usbPid = Integer.parseInt(usbPid, 16);
        } catch (NumberFormatException ex) {
            IspException ispException = new IspException(flip, "error", ex.getMessage());
            ispException.popupDialog();            
        }
    }	
  
    /**
     * Call the parser to parse a given GUI xml file.
     * @param xmlGuiFile The path to the XML specifications of the GUI.
     */
    public void parseXmlGuiFile(String xmlGuiFile)
    {
        if (flip != null)
            flip.parseXmlGuiFile(xmlGuiFile);
    }
  
    /**
     * Set the base address of a memory buffer.
     * @param memIdx Index of the buffer to modify.
     * @param memoryBaseAddress The address to affect the memory buffer.
     */
    public void setMemoryBaseAddress(int memIdx, long memoryBaseAddress) 
    {
        memoryBuffers.get(memIdx).setMemoryBaseAddress(memoryBaseAddress);
    }
  
    /**
     * @return The base address of the current buffer.
     */
    public long getMemoryBaseAddress() 
    {
        return memoryBuffers.get(currentBufferIdx).getMemoryBaseAddress();
    }
    
    /**
     * Get the base address of a memory buffer at given index.
     * @param idx Index of the memory buffer to consider.
     * @return The base address of the specified memory buffer.
     */
    public long getMemoryBaseAddress(int idx)
    {
        return memoryBuffers.get(idx).getMemoryBaseAddress();
    }
  
    /**
     * Sends current memory buffer content to the C part as an integer array.
     */
    public final void setNativeBufferIntArray()
    {
        // Demo mode never hands data to the native side.
        if (flip.isDemo())
            return;
     
        // Pass data buffer to C part.
        // The whole data array of the current buffer is passed, regardless of the address range.
        Java2c.setNativeBuffer(getCurrentBuffer().getDataArray());
    }
  
    /**
     * Set current buffer. Looks for the buffer with the given name, ignoring case. 
     * @param name The name of the buffer to consider.
     */
    public void setCurrentBuffer(String name)
    {
        // Matching ignores case and the first match wins. Buffers with a null name are skipped,
        // and with no match the current index is left unchanged.
        for (int i = 0; i < memoryBuffers.size(); i++) {
            String s = memoryBuffers.get(i).toString();
            if (s != null && s.equalsIgnoreCase(name)) {
                currentBufferIdx = i;
                break;
            }
        }
    }  
  
    /**
     * @return The current buffer index.
     */
    public int getCurrentBufferIdx() 
    {
        return currentBufferIdx;
    }

    /**
     * @param addr Address of data to return.
     * @return Data value.
     */
    public int getBufferData(int addr) 
    {
        return memoryBuffers.get(currentBufferIdx).getData(addr);
    }
    
    /**
     * Set the current buffer data at given address.
     * @param addr Address of data to write.
     * @param data Data to write.
     */
    public void setBufferData(int addr, int data)
    {
        memoryBuffers.get(currentBufferIdx).setData(addr, data);
    }
    
    /**
     * Get current buffer. 
     * @return current buffer.
     */
    public MemoryBuffer getCurrentBuffer()
    {
        return memoryBuffers.get(currentBufferIdx);
    }
  
    /**
     * Get buffer at given index. 
     * @param idx Index of the buffer to consider.
     * @return The buffer at specified index.
     */
    public MemoryBuffer getBuffer(int idx)
    {
        return memoryBuffers.get(idx);
    }
    /**
     * Return the index of the buffer according to its specified name. 
     * @param name The name of the buffer to return the index of.
     * @return The buffer's index or the number of buffers if not found.
    */
    public int getBufferIndex(String name)
    {
        // When no buffer matches, this returns the buffer count, which is not a valid index.
        // Callers must compare the result against getNumberMemories().
        int i = 0;
        for (i = 0; i < memoryBuffers.size(); i++) {
            String s = memoryBuffers.get(i).toString();
            if (s != null && s.equalsIgnoreCase(name)) {
                return i;
            }
        }
                
        return i;
    }
    
     /**
     * @return The current buffer minimum address to program.
     */
    public int getBufferAddrMin()
    {
        return memoryBuffers.get(currentBufferIdx).getAddrMin();
    }
    
     /**
     * @param bufIdx The buffer index.
     * @return The buffer minimum address.
     */
    public int getBufferAddrMin(int bufIdx)
    {
        return memoryBuffers.get(bufIdx).getAddrMin();
    }    

	/**
	 * @return The current buffer maximum address to program.
	 */
	public int getBufferAddrMax() 
	{
	    return memoryBuffers.get(currentBufferIdx).getAddrMax();
	}	  

  /**
   * @param bufIdx The buffer index.
   * @return The buffer maximum address.
   */
	public int getBufferAddrMax(int bufIdx) 
	{
		return memoryBuffers.get(bufIdx).getAddrMax();
	}		
  
  /**
   * Set the current buffer minimum address to program. This address is a 
   * boundary from where data will be programmed on the device.
   * @param value The new minimum address to apply.
   */
  public void setBufferAddrMin(int value)
  {
      // Unlike the range type and user-defined bounds, changing the min or max address does not
      // notify the GUI.
      memoryBuffers.get(currentBufferIdx).setAddrMin(value);
  }  
  
  /**
   * Set the current buffer maximum address to program. This address is a 
   * boundary from where data will be programmed on the device.
   * @param value The new maximum address to apply.
   */
  public void setBufferAddrMax(int value)
  {
      memoryBuffers.get(currentBufferIdx).setAddrMax(value);
  }  
  
  /**
   * @return The current buffer programming range type.
   */
  public AddressRangeType getBufferProgRangeType()
  {
      return memoryBuffers.get(currentBufferIdx).getAddressRangeType();
  }
  
  /**
   * Set the current buffer programming range type.
   * @param type New range type to be applied on the current buffer.
   */
  public void setBufferProgRangeType(AddressRangeType type)
  {
	  memoryBuffers.get(currentBufferIdx).setAddressRangeType(type);
	  onBufferChange();
  }
  
  /**
   * Set the current buffer reset before parsing file state.
   * @param reset The reset before parsing file state to consider.
   */
  public void setBufferResetBeforeLoad(boolean reset)
  {
      memoryBuffers.get(currentBufferIdx).setResetBeforeLoad(reset);
      // Notifies through flip.getGui() directly, so flip and its GUI must be set. onBufferChange()
      // instead tolerates a null for either.
      flip.getGui().onBufferChange();
  }  
  
  /**
   * @return The current buffer reset before parsing file state to consider.
   */
  public boolean getBufferResetBeforeLoad()
  {
      return memoryBuffers.get(currentBufferIdx).getResetBeforeLoad();
  } 
  
  /**
   * @return The timeOut to consider for the current selected buffer.
   */
  public int getMemoryEraseTimeOut()
  {
      return memoryBuffers.get(currentBufferIdx).getTimeOut();     
  }

  /**
   * Set the erase time out for the current selected memory buffer.
   * @param tsec The time out to apply.
   */
  public void setMemoryEraseTimeOut(int tsec)
  {
      memoryBuffers.get(currentBufferIdx).setTimeOut(tsec);
  }
  
  /**
   * Set a memory buffer security state.
   * @param bufIdx The buffer index.
   * @param secured true of false according to the security state.
   */
  public void setMemorySecurity(int bufIdx, boolean secured)
  {
      memoryBuffers.get(bufIdx).setSecured(secured);
  }
  
  /**
   * @return true if the current buffer is secured, false otherwise.
   */
  public boolean isMemorySecured()
  {
      return memoryBuffers.get(currentBufferIdx).isSecured();
  }    
  
	 /**
	  * Reset the current buffer data. <br>
	  * Dispatches buffer change event.
	  */
	  public final void resetBuffer()
	  {
	      // Notifies the GUI after clearing, so open panels show the reset data.
	      memoryBuffers.get(currentBufferIdx).reset();
	      onBufferChange();
	  }  
		  
	  /**
	   * Set current buffer data to random data. <br>
	   * Dispatches buffer change event.
	   */
	   public final void randomizeBuffer()
	   {
	       memoryBuffers.get(currentBufferIdx).randomize();
	       onBufferChange();
	   }  
	   
     /**
      * Get parts list.
      */	   
      private void buildDevicesList() throws IspException
      {
          flip.getLogger().fine("buildDevicesList()");
          
          // Get the list of the xml files in the PartDescriptions folder
          File partFolderPath = null;
          // An empty working directory makes the folder relative to the process's current
          // directory.
          if (flip.getWorkingDir().equals(""))
              partFolderPath = new File("PartDescriptionFiles");
          else
              partFolderPath = new File(flip.getWorkingDir() + File.separatorChar + "PartDescriptionFiles");

          flip.getLogger().fine("Parts folder path = " + partFolderPath.getAbsolutePath());
              
          // A missing folder is reported through an error dialog.
          if (!partFolderPath.exists()) {
              String mssg = partFolderPath.getAbsolutePath() + " not found.";
              IspException ispException = new IspException(flip, "error", mssg, true);
              ispException.popupDialog();
          }
          
          Filter xmlF = new Filter(".xml");
          
          File[] xmlFilesList;
          xmlFilesList = partFolderPath.listFiles(xmlF);
                    
          // Sorting by path makes the device list alphabetical within the folder.
          Arrays.sort(xmlFilesList);
          
          for (int i = 0; i < xmlFilesList.length; i++) {
              // The device name is the file name without its extension, e.g.
              // ".../PartDescriptionFiles/abc.xml" gives "abc".
              int j = xmlFilesList[i].getPath().lastIndexOf(File.separator);
              int k = xmlFilesList[i].getPath().lastIndexOf('.');
              devices.add(xmlFilesList[i].getPath().substring(j + 1, k));
          }
      }	  	  
	   
      /**
       * Return the list of parts which have an xml file in the
       * "PartDescriptionFiles" folder
       */
      public List<String>getDevices()
      {
          return devices;
      }
      
	/**
	 * Set the current buffer User Defined minimum address.
	 * @param min The minimum address to consider.
	 */
      public void setUserDefAddrMin(int min) 
      {
          memoryBuffers.get(currentBufferIdx).setUserDefAddrMin(min);
          onBufferChange();
      }

  /**
   * Set the current buffer User Defined maximum address.
   * @param max The maximum address to consider.
   */  
	public void setUserDefAddrMax(int max) 
	{
	    memoryBuffers.get(currentBufferIdx).setUserDefAddrMax(max);
	    onBufferChange();
	}

	/**
	 * @return the name
	 */
	public String getName() 
	{		
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) 
	{
		this.name = name;
	}
	  
    /**
     * Parse current selected buffer according to an ELF file.
     * @param file The file to parse.
     */
    public void parseElfFile(File file)
    {
        String path = file.getAbsolutePath();
        // Clears the current buffer first only when its reset-before-load flag is set. Otherwise
        // the file's data is laid over existing contents.
        if (getBufferResetBeforeLoad())
            resetBuffer();    	    
        
        Java2c.parseElfFile(path);  
        onBufferChange();
    }  	  
	
	/**
	 * Parse current selected buffer according to an HEX file.
	 * @param file The file to parse.
	 */
	public void parseHexFile(File file)
	{
		String path = file.getAbsolutePath();
		if (getBufferResetBeforeLoad())
		    resetBuffer();    
		
		Java2c.parseHexFile(path);
		
		// The file, its modification time and its path (under preference key
		// "last_parsed_hex_file") are recorded after the native parse returns.
		File f = new File(path);
		flip.setLastLoadedHexFile(f);
		flip.setLastTimeModifiedHexFile(f.lastModified());
	    flip.getPreferences().put("last_parsed_hex_file", path);		
		
		onBufferChange();
		
		// Status is shown only for .HEX or .A90 extensions, in any case. Other extensions parse
		// without a status message.
		if (path.toUpperCase().endsWith(".HEX"))
		    ApplicationSupport.showStatus("HEX file parsed.");
		else if (path.toUpperCase().endsWith(".A90"))
            ApplicationSupport.showStatus("A90 file parsed.");	
		
		String size;
        flip.getGui().getBufferInfoPanel().setHexFilePath(file);
        // The size shown is the file's length on disk, not the number of data bytes loaded.
        size = Long.toString(file.length()) + " bytes";
        flip.getGui().getBufferInfoPanel().setHexFileSize(size);		
	}
	
  /**
   * @return The current buffer User Defined minimum address.
   */
  public int getBufferUserDefAddrMin() 
  {
      return memoryBuffers.get(currentBufferIdx).getUserDefAddrMin();
  }

  /**
   * @return The current buffer User Defined maximum address.
   */
  public int getBufferUserDefAddrMax() 
  {
      return memoryBuffers.get(currentBufferIdx).getUserDefAddrMax();
  }
  
  /**
   * Call everytime a buffer change in order to dispatch this change on concerned
   * panels.
   */
  private void onBufferChange()
  {
	  // Does nothing when flip or its GUI is null, so it is usable before the GUI exists.
	  Gui gui = null;
	  if(flip != null)  { 
		  gui = flip.getGui(); 
	  	if (gui != null)
	  		gui.onBufferChange();
	  }
  }
  
  /**
   * Set the erase selected state for a memory buffer.
   * @param b true for select or false for unselect.
   */
  public void setMemoryEraseSelected(int memoryIdx, boolean b)
  {
      memoryBuffers.get(memoryIdx).setMemoryEraseSelected(b);
  }
  
  /**
   * Set the blank check selected state for a memory buffer.
   * @param b true for select or false for unselect.
   */
  public void setMemoryBlankCheckSelected(int memoryIdx, boolean b)
  {
      memoryBuffers.get(memoryIdx).setMemoryBlankCheckSelected(b);
  }  
  
  /**
   * Set the program selected state for a memory buffer.
   * @param b true for select or false for unselect.
   */
  public void setMemoryProgramSelected(int memoryIdx, boolean b)    
  {
      memoryBuffers.get(memoryIdx).setMemoryProgramSelected(b);
  }
  
  /**
   * Set the verify selected state for a memory buffer.
   * @param b true for select or false for unselect.
   */
  public void setMemoryVerifySelected(int memoryIdx, boolean b)
  {
      memoryBuffers.get(memoryIdx).setMemoryVerifySelected(b);
  }
  
  /** 
   * @return memoryBuffers
   */
  public ArrayList<MemoryBuffer> getBuffers()
  {
      // Returns the live list, not a copy.
      return memoryBuffers;
  }
  
  public void setBufferVisible(int idx, boolean vis)
  {
      memoryBuffers.get(idx).setVisible(vis);
  }
  
  public boolean isBufferVisible(int idx)
  {
      return memoryBuffers.get(idx).isVisible();
  }
}
