package com.calrotec.flipGui;

import com.calrotec.util.LaunchBrowser;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
  * Makes a logo component launch its web page when clicked on.
  * Change mouse cursor accordingly and update tooltip.
  */
class CompanyLogoWebLauncher extends MouseAdapter {
  /**
   * The constructor does not register this listener. The caller must add it to the component as a
   * mouse listener.
   */
  private JComponent listenee;
  private String url;

  /** Creates the listener that will be associated with a given logo.
    * @param listenee is the component (an image, for instance) that once
    * created will react to mouse actions.
    * @param url is the web address to be launched from the default web browser
    * when mouse is clicked over the corresponding listenee component.
    */
  public CompanyLogoWebLauncher(JComponent listenee, String url) {
    this.listenee = listenee;
    this.url = url;
    listenee.setToolTipText(url);
  }
  /**
   * The hand cursor while the pointer is over the logo shows it is clickable. mouseExited restores
   * the default.
   */
  public void mouseEntered(MouseEvent me) {
    // Set the hand cursor.
    Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
    listenee.setCursor(handCursor);
  }
  public void mouseExited(MouseEvent me) {
    // Set the back to usual mouse cursor.
    Cursor normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    listenee.setCursor(normalCursor);
  }
  public void mouseClicked(MouseEvent me) {
    // Every click opens the URL again. There is no guard against repeated launches.
    new LaunchBrowser().launch(url);
  }
}
