/*
 * Listener base with empty action and document callbacks, so each subclass overrides only the
 * events it needs; appliRef holds the application object that subclasses cast when they use it.
 */
package com.calrotec.flip;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class HandlerAdapter implements ActionListener, DocumentListener {

  protected Object appliRef = null;

  public HandlerAdapter(Object appliRef) {
    this.appliRef = appliRef;
  } // constructor

  /**
   * Lets an existing handler be pointed at another application object.
   */
  public void setAppliRef(Object appliRef) {
    this.appliRef = appliRef;
  } // setAppliRef

  @Override
  public void insertUpdate(DocumentEvent event) {
  }

  @Override
  public void removeUpdate(DocumentEvent event) {
  }

  @Override
  public void changedUpdate(DocumentEvent event) {
  }

  @Override
  public void actionPerformed(ActionEvent event) {
  }

} // class HandlerAdapter
