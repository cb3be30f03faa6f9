/*
 * Shows a modal progress dialog for a device operation and feeds it from the native layer. The
 * constructor picks one of two builders: with a cancel option it builds a bounded bar plus a Stop
 * button, and without it an indeterminate bar. start() queues that builder on the event dispatch
 * thread, where it creates the bar and shows the dialog. A timer created in the constructor polls
 * the current high address once a second and moves the bar, and stop() cancels the timer and
 * disposes the dialog. setBoundaries must be called before start(), because the bounded bar reads
 * addrMin and addrMax when it is built.
 */
package com.calrotec.flipGui;

import com.calrotec.flip.Flip;
import com.calrotec.flip.FlipConst;
import com.calrotec.flip.IspException;
import com.calrotec.flip.Java2c;
import com.calrotec.util.DialogSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public final class ProgressDlg extends DialogSupport 
                               implements ActionListener, FlipConst
{
    private JProgressBar progressBar;
    private int addrMin;
    private int addrMax;
    /**
     * Set only by the Stop button; callers read it through isUserCancelled().
     */
    private boolean userCancel;
    /**
     * Never started as a thread: it is handed to invokeLater as a Runnable, so its run() executes
     * on the event dispatch thread.
     */
    private Thread thread;
    
    private Flip flip;
    
    private ProgBarTimer progBarTimer = null;

    public ProgressDlg(Flip flip, String title, boolean withCancel, Point parentCenter)
    {
        super(flip, title, /*setModal*/true, parentCenter, 340, 80);
        this.flip = flip;
        thread = null;
        userCancel = false;
        addrMin = 0;
        addrMax = 0;
        if (withCancel)
            thread = new RegularProgressBarThread(); 
        else
            thread = new IndeterminateProgressBarThread();
        // Polling begins here at construction rather than in start(); ticks that come before the
        // bar is built move nothing.
        progBarTimer = new ProgBarTimer();     
    }
    
    public boolean isUserCancelled()
    {
        return userCancel;
    }
    
    /**
     * Both values are stored even when min exceeds max; the error popup reports the problem but
     * does not reject them.
     */
    public void setBoundaries(int min, int max)
    {
        addrMin = min;
        addrMax = max;
        
        if (addrMin > addrMax)
        {
            String msg = "Invalid Progress Bar Boundaries.";
            IspException ispException = new IspException(flip, "error", msg, false);
            ispException.popupDialog();
        }
    }

    public void start()
    {
        SwingUtilities.invokeLater(thread);
    }
    
    public void stop()
    {
        // Cancelling the task first stops further polling before the dialog is disposed.
        progBarTimer.cancel();        
        dispose();
    }
        
    class RegularProgressBarThread extends Thread
    {
        public void run()
        {
            // The bar's range is the address window; for example, bounds 0 and 0x7FFF make a tick
            // that reads 0x3FFF show about half.
            progressBar = new JProgressBar(addrMin, addrMax);
            progressBar.setValue(addrMin);
            progressBar.setStringPainted(true);
            progressBar.setForeground(Color.BLUE);
            
            JPanel panel = new JPanel();
            panel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
            
            progressBar.setIndeterminate(false);
            progressBar.setPreferredSize(new Dimension(230,20));
            panel.add(progressBar);
            
            JButton stop = new JButton("Stop");
            stop.setToolTipText("Stop the current operation");
            stop.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Asks the native layer to stop, then cancels the timer so later ticks do not
                    // move the bar again. It resets the bar to its start value and disables the
                    // button so the stop request is sent only once.
                    Java2c.stopCurrentOperation();
                    progBarTimer.cancel();
                    progressBar.setValue(addrMin);
                    userCancel = true;
                    progressBar.setString("Please wait");
                    stop.setEnabled(false);
                }
            });
            
            panel.add(stop);
            m_Pane.add(panel);            
    
            setVisible(true);
        } 
    }

    class IndeterminateProgressBarThread extends Thread
    {
        public void run()
        {
            // Indeterminate bar with an empty string and no Stop button; here the boundaries only
            // decide when the timer stops polling.
            progressBar = new JProgressBar();
            progressBar.setStringPainted(true);
            progressBar.setString("");
            progressBar.setForeground(Color.BLUE);
    
            JPanel panel = new JPanel();
            panel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
            
            progressBar.setIndeterminate(true);
            progressBar.setPreferredSize(new Dimension(310,20));
            panel.add(progressBar);
            m_Pane.add(panel);            
    
            setVisible(true);
        } 
    }
    
    class ProgBarTimer extends TimerTask
    {
        private int addr = 0;
    
        public ProgBarTimer()
        {
            // A daemon timer, so its thread does not keep the JVM alive; the first run comes after
            // 500 ms, then every 1000 ms.
            Timer timer = new Timer(true);
            timer.schedule(this, 500, 1000);
        }
        
        /**
         * Runs on the timer's daemon thread, not the event dispatch thread. If no boundaries were
         * set, addrMax is 0, so any non-negative address ends polling on the first tick.
         */
        public void run()
        {
            addr = Java2c.getCurrHiAddr();
            // Polling ends by itself once the address reaches addrMax. The bar stays null until
            // run() has built the UI; it is moved on the event dispatch thread.
            if (addr >= addrMax)
                cancel();
            else if (progressBar != null)
                SwingUtilities.invokeLater(() -> progressBar.setValue(addr));
        }
    }
}
