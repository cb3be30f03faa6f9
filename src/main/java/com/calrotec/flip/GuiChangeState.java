/*
 * Thread that, when run, enables or disables a component and, recursively, everything inside it,
 * using the flag given to the constructor.
 */
package com.calrotec.flip;

import java.awt.Component;
import java.awt.Container;

class GuiChangeState extends Thread {

  private Object root;
  private boolean state;

  public GuiChangeState(Object root, boolean state) {
    this.root = root;
    this.state = state;
  }

  @Override
  public void run() {
    setGuiHierarchyEnabled(root, state);
  }

  private void setGuiHierarchyEnabled(Object root, boolean ena) {
    ((Component) root).setEnabled(ena);
    // Every node, leaves included, must be a Container or the cast throws.
    Component[] children = ((Container) root).getComponents();
    for (int i = 0; i < children.length; i++) {
      setGuiHierarchyEnabled(children[i], state);
    }
  } //setGuiHierarchyEnabled

} // end - GuiChangeState
