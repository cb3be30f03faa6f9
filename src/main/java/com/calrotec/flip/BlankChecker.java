/*
 * Runs a memory blank check on a thread of its own, so the caller is not blocked. In demo mode it
 * reports a pass without calling the native layer. Otherwise the outcome of the native check is
 * shown in the status bar, in blue for a pass or red for an error.
 */
package com.calrotec.flip;

import com.calrotec.util.ApplicationSupport;

import java.awt.Color;

public class BlankChecker extends Thread
{
    private Flip flip;
    private String msg = "Blank checking memory ";
    private boolean statusPass;
    
    /**
	  * Blank check current selected buffer.
	  */
	  public BlankChecker(Flip flip, int timeOut)
    {
        this.flip = flip;
        statusPass = true;
        ApplicationSupport.showStatus(msg);      
        // The thread starts as soon as the object is built, so callers must not call start()
        // again.
        start();
    }

	public void run()
	{		
	    if (flip.isDemo()) {
	        ApplicationSupport.showStatus("Blank check PASS", Color.BLUE);
	        return;
	    }
	    
	    try {
            Java2c.blankCheckMemory();
            ApplicationSupport.showStatus("Blank check PASS", Color.BLUE);
        } catch (UnsatisfiedLinkError ex) {
            // Only a native link failure clears the flag, so demo runs always read as passed.
            statusPass = false;
            ApplicationSupport.showStatus(ex.getMessage(), Color.RED);            
        }	    
	}	

	 public boolean isStatusPass()
	 {
	     return statusPass;
	 }
}
