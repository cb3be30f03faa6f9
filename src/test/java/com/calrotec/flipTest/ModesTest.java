/*
 * Toggles debug mode and demo mode from their Settings menu items and checks what each changes.
 * Debug mode brings up a window logging commands and replies. Demo mode turns the status bar
 * yellow and lets erase, program and verify pass without a target.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.Flip;
import com.calrotec.util.ApplicationSupport;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;

/**
 * Debug mode and demo mode, entered and left from the Settings menu.
 */
public class ModesTest extends FlipTestSupport
{
   protected void setUp() throws Exception
   {
      if (flip == null) {
         startFlip(false);
      }
      // A new selection also closes any open link.
      selectDevice("AT89C51RD2");
   }

   public void testDebugWindowListsCommandsAndReplies()
   {
      // The same item toggles; its text becomes Quit Debug Mode, yet it is still looked up by the
      // Enter Debug Mode label.
      menuAndWait("Enter Debug Mode");
      assertTrue(Flip.isDebug());
      connect("RS232");
      String log = debugLog();
      assertTrue(log, log.contains("> :05050000F6") && log.contains("< FF"));
      assertEquals("Quit Debug Mode", ApplicationSupport.getMenuItem("Enter Debug Mode").getText());
      menuAndWait("Enter Debug Mode");
      assertFalse(Flip.isDebug());
      for (Window w : Window.getWindows()) {
         assertFalse(w instanceof Dialog && w.isShowing() && "Flip Debug".equals(((Dialog) w).getTitle()));
      }
   }

   public void testDemoModeSimulatesOperationsWithoutTarget()
   {
      Color normal = ApplicationSupport.getStatusBackground();
      menuAndWait("Enter Demo Mode");
      assertEquals(Color.YELLOW, ApplicationSupport.getStatusBackground());
      connect("RS232");
      menu("Erase");
      waitStatus("Erasing done");
      menu("Program");
      waitStatus("Programming done");
      menu("Verify...");
      waitStatus("Verify PASS");
      // An empty task on the event thread lets the closing of the verify progress dialog run
      // before the windows are checked.
      edt(() -> { });
      for (Window w : Window.getWindows()) {
         assertFalse("progress dialog closed", w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().startsWith("Verifying"));
      }
      menuAndWait("Enter Demo Mode");
      assertFalse(flip.isDemo());
      assertEquals(normal, ApplicationSupport.getStatusBackground());
   }
}
