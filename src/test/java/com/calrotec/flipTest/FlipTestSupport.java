package com.calrotec.flipTest;

import com.calrotec.flip.Flip;
import com.calrotec.flip.IspException;
import com.calrotec.util.ApplicationSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import junit.framework.TestCase;

/**
 * Drives the program as a user does: a Flip with its GUI, started from bin/ with the stand-in
 * target, its menu items, dialogs and buttons. Each test class runs in a JVM of its own.
 */
public abstract class FlipTestSupport extends TestCase
{
   protected static Flip flip;

   /**
    * Starts Flip (popups silenced), with no saved settings, and waits for its main window.
    */
   protected static Flip startFlip(boolean demo) throws Exception
   {
      Preferences.userNodeForPackage(Flip.class).clear();
      IspException.enableTest();
      flip = new Flip(demo, true);
      waitFor("main window", () -> flip.getGui() != null && flip.isShowing());
      edt(() -> { });
      return flip;
   }

   /**
    * Selects a part as Device > Select... does once the user has chosen it.
    */
   protected static void selectDevice(String name)
   {
      edt(() -> {
         flip.getDevice().setName(name);
         flip.getDevice().reset();
         try {
            flip.getGui().update("SelectDevice");
         } catch (IspException e) {
            throw new RuntimeException(e);
         }
      });
   }

   /** Selects a part through Device > Select..., as a user does. */
   protected static void selectDeviceFromMenu(String name)
   {
      menu("Select...");
      Dialog d = dialog("Device Selection");
      JComboBox<?> parts = (JComboBox<?>) findType(d, JComboBox.class);
      edt(() -> parts.setSelectedItem(name));
      clickAndWait(d, "OK");
      waitFor("selection", () -> name.equals(flip.getPreferences().get("SelectedDevice", "")));
      edt(() -> { });
   }

   /** Selects the part unless it is the current one. */
   protected static void use(String part)
   {
      if (!part.equals(flip.getDevice().getName())) {
         selectDevice(part);
      }
   }

   /** Opens a link through the dialog of the medium's menu item: "RS232", "USB" or "IXXAT". */
   protected static void connect(String medium)
   {
      if (flip.isConnected()) {
         return;
      }
      menu(medium);
      if (medium.equals("RS232")) {
         clickAndWait(dialog("RS232 Setup"), "Connect");
      } else if (medium.equals("USB")) {
         clickAndWait(dialog("USB Port Connection"), "Open");
      } else {
         Dialog d = dialog("CAN Node Setup");
         clickAndWait(d, "Init");
         clickAndWait(d, "Connect");
      }
      waitFor("connection", () -> flip.isConnected());
   }

   /** A widget of the device panel. */
   protected static Component widget(String name)
   {
      return find(flip.getGui().getDevicePanel(), name);
   }

   protected static String text(String name)
   {
      return ((JTextComponent) widget(name)).getText();
   }

   /**
    * Types text into a device-panel field and presses Enter. As with the key, a formatted field's
    * listeners hear of it only when its formatter takes the text.
    */
   protected static void enter(String name, String text)
   {
      JTextField field = (JTextField) widget(name);
      edt(() -> {
         field.setText(text);
         try {
            if (field instanceof JFormattedTextField) {
               ((JFormattedTextField) field).commitEdit();
            }
            field.postActionEvent();
         } catch (ParseException e) {
            // Refused: the field keeps its text and nothing is sent.
         }
      });
   }

   /** The lines of the debug window. */
   protected static String debugLog()
   {
      edt(() -> { });
      JTextArea log = (JTextArea) findType(dialog("Flip Debug"), JTextArea.class);
      return log.getText();
   }

   /** Runs r on the event dispatch thread and waits for it; a frozen event thread fails the test. */
   protected static void edt(Runnable r)
   {
      FutureTask<Void> task = new FutureTask<>(r, null);
      later(task);
      try {
         task.get(60, TimeUnit.SECONDS);
      } catch (TimeoutException e) {
         fail("the event thread did not answer in 60 s");
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Queues r on the event dispatch thread: for actions that open a modal dialog. */
   protected static void later(Runnable r)
   {
      SwingUtilities.invokeLater(r);
   }

   protected static void waitFor(String what, BooleanSupplier condition)
   {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what + "; status \"" + ApplicationSupport.getStatusMessage()
                 + "\", info \"" + ApplicationSupport.getInfo() + "\"");
         }
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
   }

   /** Clicks a menu item, known by its label, without waiting for what it opens. */
   protected static void menu(String label)
   {
      later(() -> ApplicationSupport.getMenuItem(label).doClick());
   }

   /** Clicks a menu item and waits until it has done its work on the event thread. */
   protected static void menuAndWait(String label)
   {
      edt(() -> ApplicationSupport.getMenuItem(label).doClick());
   }

   /** The showing dialog with this title, once it is there. */
   protected static Dialog dialog(String title)
   {
      return (Dialog) window(title);
   }

   /** The showing dialog or frame with this title, once it is there. */
   protected static Window window(String title)
   {
      waitFor("window " + title, () -> showing(title) != null);
      return showing(title);
   }

   /** The showing dialog or frame with this title, or null. */
   protected static Window showing(String title)
   {
      for (Window w : Window.getWindows()) {
         String t = (w instanceof Dialog) ? ((Dialog) w).getTitle() : (w instanceof Frame) ? ((Frame) w).getTitle() : null;
         if (w.isShowing() && title.equals(t)) {
            return w;
         }
      }
      return null;
   }

   /** Waits until the events queued so far have run, also when one of them opened a modal dialog. */
   protected static void queuedEventsRun()
   {
      boolean[] done = { false };
      later(() -> done[0] = true);
      waitFor("the queued events", () -> done[0]);
   }

   protected static Component find(Container c, String name)
   {
      Component comp = TestUtils.getComponentByName(c, name);
      assertNotNull(name, comp);
      return comp;
   }

   /** The button with this text. */
   protected static AbstractButton button(Container c, String text)
   {
      for (Component comp : c.getComponents()) {
         if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText())) {
            return (AbstractButton) comp;
         }
         if (comp instanceof Container) {
            AbstractButton inner = button((Container) comp, text);
            if (inner != null) {
               return inner;
            }
         }
      }
      return null;
   }

   /** Clicks the button with this text; queued, as it may open a modal dialog. */
   protected static void click(Container c, String text)
   {
      AbstractButton b = button(c, text);
      assertNotNull(text, b);
      later(b::doClick);
   }

   protected static void clickAndWait(Container c, String text)
   {
      AbstractButton b = button(c, text);
      assertNotNull(text, b);
      edt(b::doClick);
   }

   /** A click of the left mouse button on the component, for its mouse listeners. */
   protected static void mouseClick(Component c)
   {
      edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1,
                                               false, MouseEvent.BUTTON1)));
   }

   protected static String status()
   {
      return ApplicationSupport.getStatusMessage().trim();
   }

   protected static void waitStatus(String prefix)
   {
      waitFor("status " + prefix, () -> status().startsWith(prefix));
   }

   /**
    * Loads a file through File > Load HEX File... and its file chooser. The status line is cleared
    * first, so that a following waitStatus sees this load's message.
    */
   protected static File loadHex(File f)
   {
      edt(() -> ApplicationSupport.showStatus(" "));
      menu("Load HEX File...");
      chooseFile("Load HEX/A90 File", f);
      return f;
   }

   /** Lowers the security level with the Level 0 radio, confirms the erase and waits for level 0. */
   protected static void lowerSecurityByErase()
   {
      click(flip.getGui().getDevicePanel(), "Level 0");
      clickAndWait(dialog("Security Level Change"), "Yes");
      queuedEventsRun();
      assertNull("asked again", showing("Security Level Change"));
      waitStatus("Erasing done");
      waitFor("level 0", () -> "FF".equals(text("ssb")) && ((JRadioButton) widget("lev0")).isSelected());
   }

   /** Approves the file in the file chooser of the dialog with this title. */
   protected static void chooseFile(String title, File file)
   {
      Dialog d = dialog(title);
      JFileChooser fc = (JFileChooser) findType(d, JFileChooser.class);
      edt(() -> {
         fc.setSelectedFile(file);
         fc.approveSelection();
      });
   }

   protected static Component findType(Container c, Class<?> type)
   {
      for (Component comp : c.getComponents()) {
         if (type.isInstance(comp)) {
            return comp;
         }
         if (comp instanceof Container) {
            Component inner = findType((Container) comp, type);
            if (inner != null) {
               return inner;
            }
         }
      }
      return null;
   }

   /** Writes a text file under target/ and returns it. */
   protected static File writeFile(String name, String text) throws IOException
   {
      File f = new File("../target/test-files", name).getCanonicalFile();
      f.getParentFile().mkdirs();
      try (FileWriter w = new FileWriter(f)) {
         w.write(text);
      }
      return f;
   }
}
