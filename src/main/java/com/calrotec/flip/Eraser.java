/*
 * Erases the current device memory on its own thread while a progress dialog runs. The constructor
 * starts the thread, and run either simulates the erase in demo mode or hands the native commands
 * to a low-priority worker thread. If the protocol has a global "erase" command, the worker first
 * selects the current buffer's memory and then sends that command; otherwise it sends the
 * buffer-specific "erase_<buffer>" command. The outer thread joins the worker, then reports
 * success, resets the recorded security level and refreshes the device panel. isStatusPass exposes
 * the outcome.
 */
package com.calrotec.flip;

import com.calrotec.flipGui.ProgressDlg;
import com.calrotec.util.ApplicationSupport;

import java.awt.EventQueue;

public class Eraser
    extends Thread
    implements FlipConst
{
    /**
     * Used as the reply timeout for every native command the worker sends, including the memory
     * select.
     */
    private int timeOut;
    /**
     * Starts true and is set from bEraseError only after the worker is joined, so the demo path
     * and an interrupted join leave it true.
     */
    private boolean statusPass;
    /**
     * Written by the worker thread when a native call fails and read here after join, which makes
     * that write visible to this thread.
     */
    private boolean bEraseError;
    private Flip flip;

    public Eraser(Flip flip, int timeOut)
    {
        this.flip = flip;
        this.timeOut = timeOut;
        statusPass = true;
        bEraseError = false;
        // Every field is assigned before start, so run sees them; constructing an Eraser is enough
        // to begin erasing.
        start();
    }//end constructor

    public void run()
    {
        final ProgressDlg progressDlg = new ProgressDlg(flip,
            "Erasing " + flip.getDevice().getBufferName(), false, ApplicationSupport.getDlgCenter());
        progressDlg.start();

        // only simulate the erase in demo mode
        if (flip.isDemo())
        {
            try
            {
                // No command is sent in demo mode; the two-second pause keeps the progress dialog
                // visible before the same success steps run.
                Thread.sleep(2000L);
            }
            catch (InterruptedException ex)
            {
                IspException xx = new IspException(flip, "error", ex.getMessage(),
                    false);
                xx.popupDialog();
            }
            progressDlg.stop();
            ApplicationSupport.showStatus("Erasing done");
            flip.updateDevicePanel();
            return;
        }//end demo mode

        try
        {
            //Try to get global command first
            String eraseCmd = "erase";
            // A non-null result picks the global path; with a buffer named "EEPROM" that path
            // sends "select_memory_eeprom" and then "erase", while the other path sends
            // "erase_eeprom".
            String sCmd = flip.getProtocol().getCommand(eraseCmd);
            Thread thr;
            if (sCmd != null)
            {
                //Load the correct memory area before sending the erase command
                String currentMemory = flip.getDevice().getBufferName()
                    .toLowerCase();
                final String selectMemCmd = flip.getProtocol().getCommand("select_memory_"+currentMemory);
                thr = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            // The memory select comes first so that the global erase acts on the
                            // buffer the user has open; both calls pass 0 as the expected
                            // character count.
                            Java2c.execCmd(selectMemCmd, 0, timeOut, NO_STORE_REPLY, CHECK_ACK);
                            Java2c.execCmd(sCmd, 0, timeOut, NO_STORE_REPLY, CHECK_ACK);
                        }
                        catch (UnsatisfiedLinkError ex)
                        {
                            progressDlg.stop();
                            progressDlg.dispose();
                            IspException xx = new IspException(flip, "error",
                                ex.getMessage(), false);
                            xx.popupDialog();
                            bEraseError = true;
                        }
                        //stop the progressDlg in the event thread
                        Runnable stopProgress = new Runnable()
                        {
                            public void run()
                            {
                                progressDlg.stop();
                            }
                        };
                        // Queued on the Swing event thread after either success or a native
                        // failure.
                        EventQueue.invokeLater(stopProgress);
                    }//end run
                }; //new Thread
            } //sCmd != null
            else
            {
                //No global erase command: use the memory specific one
                String currentMemory = flip.getDevice().getBufferName().toLowerCase();
                eraseCmd = "erase_" + currentMemory;
                String sCmd2 = flip.getProtocol().getCommand(eraseCmd);
                thr = new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            Java2c.execCmd(sCmd2, 0, timeOut, NO_STORE_REPLY, CHECK_ACK);
                        }
                        catch (UnsatisfiedLinkError ex)
                        {
                            progressDlg.stop();
                            progressDlg.dispose();
                            IspException xx = new IspException(flip, "error",
                                ex.getMessage(), false);
                            xx.popupDialog();
                            bEraseError = true;
                        }
                        //stop the progressDlg in the event thread
                        Runnable stopProgress = new Runnable()
                        {
                            public void run()
                            {
                                progressDlg.stop();
                            }
                        };
                        EventQueue.invokeLater(stopProgress);
                    }//end run
                }; //new Thread
            } //sCmd == null 
            
            // start thread                
            thr.setPriority(Thread.MIN_PRIORITY);
            thr.start();

            // Blocks this thread, not the event thread, until the worker ends, so bEraseError is
            // settled before it is read.
            thr.join(); // wait for erase thread to be finished
            statusPass = !bEraseError;
            if (!bEraseError)
            {
                ApplicationSupport.showStatus("Erasing done");
                // Runs only when no native call failed, so the panel refresh after it shows level
                // 0.
                flip.getDevice().setCurrentSecurityLevel(0);
                flip.updateDevicePanel();
            }
        } //end try
        catch (InterruptedException ex)
        {
            IspException xx = new IspException(flip, "error", ex.getMessage(),
                false);
            xx.popupDialog();
        }//end catch block
    }//end run

    /**
     * Returns true until a failed erase has finished; call it after this thread ends to get the
     * real result.
     */
    public boolean isStatusPass()
    {
        return this.statusPass;
    }
}
