/*
 * Exercises program start-up, both in this JVM through Flip.main and in a child JVM. The demo and
 * debug launch is found among the open frames, checked for its menus, panels and status, then
 * driven through a verify. The reset run must exit with status 0 and leave no stored device in the
 * preferences file. The tests share the inherited flip field, which each start assigns.
 */
package com.calrotec.flipTest;

import com.calrotec.flip.Flip;
import com.calrotec.util.ApplicationSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.swing.JButton;

/**
 * The program starts from its main method, with its arguments.
 */
public class StartTest extends FlipTestSupport
{
   public void testDemoDebugStartShowsMainWindowAndSimulates() throws Exception
   {
      Flip.main(new String[] { "-demo", "-debug" });
      // main can return before the window exists, so the test polls the frames until a showing
      // Flip has built its GUI, and keeps that frame in flip.
      waitFor("main window", () -> {
         for (Frame f : Frame.getFrames()) {
            if (f instanceof Flip && f.isShowing()) {
               flip = (Flip) f;
               return flip.getGui() != null;
            }
         }
         return false;
      });
      // Running an empty task through edt lets events already queued on the event thread finish
      // before the panels are checked.
      edt(() -> { });
      assertTrue(flip.isDemo());
      assertTrue(Flip.isDebug());
      for (String menu : new String[] { "File", "Buffer", "Device", "Settings", "Help" }) {
         assertNotNull(menu, ApplicationSupport.getMenu(menu));
      }
      assertTrue(flip.getGui().getExecPanel().isShowing());
      assertTrue(flip.getGui().getBufferInfoPanel().isShowing());
      assertTrue(flip.getGui().getDevicePanel().isShowing());
      assertEquals("Communication OFF", ApplicationSupport.getInfo());
      // No link reaches the stand-in target: the verify is simulated.
      selectDevice("AT89C51RD2");
      connect("RS232");
      menu("Verify...");
      waitStatus("Verify PASS");
   }

   public void testResetClearsSettingsAndExits() throws Exception
   {
      Preferences prefs = Preferences.userNodeForPackage(Flip.class);
      prefs.put("SelectedDevice", "AT89C51RD2");
      prefs.flush();
      // The child JVM gets this run's preferences root, native library path and class path, so it
      // clears the same settings this test just wrote.
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                     "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                                     "-Djava.library.path=" + System.getProperty("java.library.path"),
                                     "-cp", System.getProperty("java.class.path"), Flip.class.getName(), "-reset")
         .inheritIO().start();
      assertEquals(0, p.waitFor());
      // This JVM keeps its cached copy; the settings file on disk tells.
      File saved = new File(System.getProperty("java.util.prefs.userRoot"), ".java/.userPrefs/com/calrotec/flip/prefs.xml");
      assertFalse(new String(Files.readAllBytes(saved.toPath())).contains("SelectedDevice"));
   }

   public void testDisabledCommunicationButtonOpensNoMenuBeforeDeviceSelection() throws Exception
   {
      // Any window left by an earlier test is hidden, so the lookups below reach the new instance.
      if (flip != null) {
         edt(() -> flip.setVisible(false));
      }
      startFlip(false);
      JButton comm = toolbarButton(flip.getContentPane(), "Communication");
      assertFalse(comm.isEnabled());
      // A button-1 press at (2,2) is sent straight to the disabled button, because a real click
      // would never reach it.
      edt(() -> comm.dispatchEvent(new MouseEvent(comm, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 2, 2, 1,
                                                  false, MouseEvent.BUTTON1)));
      assertFalse("menu shown", ApplicationSupport.getMenuItem("RS232 ").isShowing());
      edt(() -> flip.setVisible(false));
   }

   /**
    * Searches nested containers depth-first for the first JButton whose action command matches,
    * and returns null if there is none.
    */
   private static JButton toolbarButton(Container c, String command)
   {
      for (Component comp : c.getComponents()) {
         JButton b = (comp instanceof JButton && command.equals(((JButton) comp).getActionCommand())) ? (JButton) comp
            : (comp instanceof Container) ? toolbarButton((Container) comp, command) : null;
         if (b != null) {
            return b;
         }
      }
      return null;
   }
}
