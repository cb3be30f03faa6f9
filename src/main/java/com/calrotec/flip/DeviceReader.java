package com.calrotec.flip;

import com.calrotec.flipGui.BufEditDlg;
import com.calrotec.flipGui.FillBufEditThread;
import com.calrotec.flipGui.ProgressDlg;
import com.calrotec.util.ApplicationSupport;

import java.awt.Color;
import java.text.DecimalFormat;

/**
 * Manage the device reading process according to a given memory buffer.
 */
public class DeviceReader extends Thread implements FlipConst
{
  private ProgressDlg progressDlg;
  private int addrMin;
  private int addrMax;
  private int operationType;
  private boolean statusPass;
  private Flip flip;
  
  /**
   * Class constructor. <br>
   * @param operationType Type of operation (READ_ONLY for read, otherwise verify).
   */
   public DeviceReader(Flip flip, int operationType)
   {
	   // The current buffer's bounds are captured now, so later range changes do not affect this
	   // run.
	   this.flip = flip;
	   this.operationType = operationType;
	   addrMin = flip.getDevice().getBufferAddrMin();
	   addrMax = flip.getDevice().getBufferAddrMax();
	   
     statusPass = true;
     
     // READ_ONLY selects a read. Any other value performs a verify. The title uses the buffer name
     // current at construction.
     if (operationType == READ_ONLY)
       progressDlg = new ProgressDlg(flip, "Reading " + flip.getDevice().getBufferName(), 
                                     true, ApplicationSupport.getDlgCenter());		    
     else
       progressDlg = new ProgressDlg(flip, "Verifying " + flip.getDevice().getBufferName(),		    
                                     true, ApplicationSupport.getDlgCenter());
     
     progressDlg.setBoundaries(addrMin, addrMax);        
     progressDlg.start();

     // The progress dialog is created and started before the thread, so run() can always use it.
     start();
   }

  /**
   * Class constructor with explicit address boundaries. <br>
   * @param operationType Type of operation (READ_ONLY for read, otherwise verify).
   */
   public DeviceReader(Flip flip, int operationType, int min, int max)
   {
     this.flip = flip;
     this.operationType = operationType;
     addrMin = min;
     addrMax = max;
     
     statusPass = true;
     
     if (operationType == READ_ONLY)
       progressDlg = new ProgressDlg(flip, "Reading " + flip.getDevice().getBufferName(), 
                                     true, ApplicationSupport.getDlgCenter());		    
     else
       progressDlg = new ProgressDlg(flip, "Verifying " + flip.getDevice().getBufferName(),		    
                                     true, ApplicationSupport.getDlgCenter());
     
     progressDlg.setBoundaries(addrMin, addrMax);        
     progressDlg.start();

     start();
   }
  
	/**
	 * The thread's run method.
	 */   
  public void run()
  {     
      // Demo mode reports success without native calls. Only this path refreshes the device panel.
      if (flip.isDemo()) {
          progressDlg.stop();
          progressDlg = null;
          if (operationType == READ_ONLY)
              ApplicationSupport.showStatus("Reading done");
          else
              ApplicationSupport.showStatus("Verify PASS");
       
          flip.updateDevicePanel();
          return;
      }

      try {
          long t0 = System.currentTimeMillis();
          if (operationType == READ_ONLY) {    
              Java2c.readDevice(addrMin, addrMax);		       
          } else
              Java2c.verifyDevice(addrMin, addrMax);

          long t1 = System.currentTimeMillis();
          // Cancellation is checked only after the native call returns. A cancelled run leaves
          // statusPass true.
          if (progressDlg.isUserCancelled()) {	
              ApplicationSupport.showStatus("Operation cancelled");
          } else if (operationType == READ_ONLY) {				
              // The buffer editor is refreshed on its own thread, and only when it is open.
              BufEditDlg dlg = flip.getGui().getBufEditDlg();
              if (dlg != null)
                  new FillBufEditThread(dlg).start();

              // The elapsed time keeps its fraction of a second, e.g. 2999 ms shows "2.999".
              ApplicationSupport.showStatus("Reading done in " + 
                      DecimalFormat.getInstance().format((t1 - t0) / 1000.0) + " seconds");
          } else {
              ApplicationSupport.showStatus("Verify PASS");
          }

          progressDlg.stop();
      } catch (UnsatisfiedLinkError ex) {
          // The only path that marks the run as failed.
          statusPass = false;
          progressDlg.stop();
          ApplicationSupport.showStatus(ex.getMessage(), Color.RED);
      }	    	
  }
  
  /**
   * @return true if everything went ok, false otherwise.
   */
   public boolean isStatusPass()
   {
    return statusPass;
   }  
}
