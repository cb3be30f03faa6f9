package com.calrotec.flipGui;

import com.calrotec.flip.IspException;

/**
 * Task that shall fill the Buffer Edit Dialog with the specified Flip
 * data buffer.
 * @see BufEditDlg
 */

public class FillBufEditThread extends Thread {

  private BufEditDlg bufEditDlg;
  /**
   * Shared by all instances. A later thread polls every 50 ms until an earlier fill clears the
   * flag, so fills run one after another.
   */
  private static volatile boolean running = false;

  /**
   * Constructor for the FillBufEditThread class.
   *
   * @param bufEditDlg a reference to the BufEditDlg
   */

  public FillBufEditThread(BufEditDlg bufEditDlg) {
    this.bufEditDlg = bufEditDlg;
  }

  /**
   * Override of the run function in the Thread class.
   * used to launch the threaded task.
   */

  public void run() {
    // With no dialog the thread ends without touching the shared flag.
    if (bufEditDlg == null)
      return;
    runAlone(() -> running = true);
    try {
      bufEditDlg.fillTextArea();
    } finally {
      running = false;
    }
  }

  /**
   * Runs the task once no fill is running, before another fill can start. A change of the
   * current buffer goes through here, as a fill reads that buffer.
   */
  static synchronized void runAlone(Runnable task) {
    while (running) {
      try {
        Thread.sleep(50);
      }
      catch(InterruptedException e) {
        new IspException(null, "error", e.getMessage(), false).popupDialog();
      }
    }
    task.run();
  }
}
