package com.calrotec.flipTest;

import com.calrotec.flip.Flip;
import com.calrotec.flip.IspException;
import com.calrotec.util.ApplicationSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/**
 * Provides various reusable test methods
 * 
 * <p><strong>NOTE:</strong> This test is not working with headless 
 * systems, because AWT components cannot instantiated or
 * retrieved in such environments.</p>
 */
public class TestUtils {
   /**
    * Every helper sends real OS-level input, so the input goes to whichever window has focus. The
    * tests must run with no one else using the keyboard or mouse.
    */
   private Robot robot;
   private Flip flip;
   
   /**
    * @param robot the robot simulating keyboard and mouse input
    * @param flip the application under test
    */
   public TestUtils(Robot robot, Flip flip) {
      this.robot = robot;
      this.flip = flip;
   }
   
   /**
    * simulate keyboard input
    * ALT-'altKey'-CTRL-'ctrlKey'
    * @param altKey the key pressed together with ALT
    * @param ctrlKey the key pressed together with CTRL
    */
   public void altCtrlSequence(int altKey, int ctrlKey)
   {
    // This sends two separate chords, ALT+altKey and then CTRL+ctrlKey; ALT and CTRL are never
    // held at the same time despite the method name. Each chord is followed by a 500 ms pause, so
    // one call takes at least 1 s.
    altSequence(altKey);
    ctrlSequence(ctrlKey);
   }
   
   /**
    * simulate keyboard input
    * ALT-'altKey'
    * @param altKey the key pressed together with ALT
    */
   public void altSequence(int altKey)
   {
    // The modifier is pressed first and released last so the key arrives with ALT held. The
    // trailing pause lets the GUI react before the next input.
    robot.keyPress(KeyEvent.VK_ALT);
    robot.keyPress(altKey);
    robot.keyRelease(altKey);
    robot.keyRelease(KeyEvent.VK_ALT);
    robot.delay(500);
   }

   /**
    * simulate ALT-CTRL-D-K keys pressed
    * used for blank check
    */
   public void blankCheckKeyboardAction()
   {
    altCtrlSequence(KeyEvent.VK_D,KeyEvent.VK_K);
   }

   /**
    * click the "Run" button
    */
   public void clickRun()
   {
      JButton brun = flip.getGui().getExecPanel().getRunButton();
      mouseMoveAndClick(brun.getLocationOnScreen());
   }
   /**
    * Connects the target over the given medium
    * @param medium a String representing the connection medium
    * @return 1 if connected, 0 otherwise
    */
   public int connectTarget(String medium)
   {
      // Comparisons ignore case, and a null medium throws NullPointerException here. RS232 and USB
      // return 1 once the keys are sent, without checking the link; an unknown medium returns 0.
      if (medium.equalsIgnoreCase("RS232"))
      {
         altCtrlSequence(KeyEvent.VK_S,KeyEvent.VK_R);
         keyAction(KeyEvent.VK_ENTER);
         return 1;
      }
      else if (medium.equalsIgnoreCase("USB"))
      {
         altCtrlSequence(KeyEvent.VK_S,KeyEvent.VK_U);
         keyAction(KeyEvent.VK_ENTER);
         return 1;
      }
      else if (medium.equalsIgnoreCase("CAN"))
      {
         // Special CAN case
         /* open the CAN interface */
         ctrlSequence(KeyEvent.VK_I);
         keyAction(KeyEvent.VK_TAB);
         keyAction(KeyEvent.VK_TAB);
         keyAction(KeyEvent.VK_TAB);
         keyAction(KeyEvent.VK_ENTER);
         // Fixed 10 s wait before the info status is read.
         robot.delay(10000);
         /* check the CAN interface by reading the info status panel */
         if (!ApplicationSupport.getInfo().trim().equalsIgnoreCase("CAN Interface ON"))
         {
            JOptionPane.showMessageDialog(null, "CAN interface Error", "AT90CAN128 / CAN test", JOptionPane.ERROR_MESSAGE);
            return 0;
         }
         /* select the 1st channel */
         keyAction(KeyEvent.VK_TAB);
         keyAction(KeyEvent.VK_ENTER);
         robot.delay(1000);
         // If the info mentions OFF, Enter is pressed once more. Only an info text that then ends
         // in OFF gives 0.
         if (ApplicationSupport.getInfo().indexOf("OFF") != -1)
         {
            keyAction(KeyEvent.VK_ENTER);
            robot.delay(1000);
            if (ApplicationSupport.getInfo().endsWith("OFF"))
            {
               return 0;
            }
            else
            {
               return 1;
            }
         }
         else
         {
            return 1;
         }
      }
      else
      {
         return 0;
      }
   }
   

   /**
    * simulate keyboard input
    * CTRL-'ctrlKey'
    * @param ctrlKey the key pressed together with CTRL
    */
   public void ctrlSequence(int ctrlKey)
   {
    robot.keyPress(KeyEvent.VK_CONTROL);
    robot.keyPress(ctrlKey);
    robot.keyRelease(ctrlKey);
    robot.keyRelease(KeyEvent.VK_CONTROL);
    robot.delay(500);
   }
   

   /**
    * retrieves a component by it's name inside a container
    * @param comp The container
    * @param name the name of the component
    * @return The Component
    */
   public static Component getComponentByName (Component comp, String name)
   {
       // The search is depth-first, parent before children. The first match in child order is
       // returned, and null when nothing matches or comp is null.
       if(comp == null)
       {
           return null;
       }
       
       // The name match ignores case. Unnamed components are skipped, but their children are still
       // searched.
       if(comp.getName() != null && comp.getName().equalsIgnoreCase(name))
       {
           return comp;
       }
       
       if(comp instanceof Container)
       {
           Container container = (Container)comp;
           int nmembers = container.getComponentCount();
           Component m;
           for (int i = 0; i < nmembers ; i++)
           {
               m = container.getComponent(i);
               m = getComponentByName(m, name);
               if(m != null)
               {
                 return m;
               }
           }
       }
         
       return null;
   }
   

   /**
    * retrieves a component by it's current text inside a container
    * @param comp The container
    * @param text the text of the component
    * @return The Component
    */
   public static Component getComponentByText(Component comp, String text)
   {
       if(comp == null)
       {
           return null;
       }
       
       // Only buttons, labels and text components are matched, on their whole text and ignoring
       // case; other types are only searched through.
       if((comp instanceof AbstractButton) 
          && ((AbstractButton)comp).getText().equalsIgnoreCase(text))
       {
           return comp;
       }
       if(comp instanceof JLabel
          && ((JLabel)comp).getText().equalsIgnoreCase(text))
       {
           return comp;
       }
       if((comp instanceof JTextComponent) 
          && ((JTextComponent)comp).getText().equalsIgnoreCase(text))
       {
           return comp;
       }

       if(comp instanceof Container)
       {
           Container container = (Container)comp;
           int nmembers = container.getComponentCount();
           Component m;
           for (int i = 0; i < nmembers ; i++)
           {
               m = container.getComponent(i);
               m = getComponentByText(m, text);
               if(m != null)
               {
                 return m;
               }
           }
       }
         
       return null;
   }
      

   /**
    * simulate keyboard press/release action
    * @param ke The extended integer code of the key
    */
   public void keyAction(int ke)
   {
    // Press and release come with no delay between them; callers add robot.delay where the GUI
    // needs time.
    robot.keyPress(ke);
    robot.keyRelease(ke);
   }
   

   /**
    * simulate keyboard press/release action
    * @param c The char to simulate a key press
    */
   public void keyAction(char c)
   {
    // The char code is used as the key code. This works for digits and uppercase letters because
    // VK_0..VK_9 and VK_A..VK_Z equal their ASCII codes; lowercase 'f' (102) would be VK_NUMPAD6.
    keyAction((int)c);
   }
   

   /**
    * simulate keyboard press/release action with SHIFT held down
    * @param c The char to simulate a key press
    */
   public void keyAlphaNumAction(char c)
   {
    // SHIFT is held around the key so that letters, e.g. hex digits A-F, arrive uppercase.
    robot.keyPress(KeyEvent.VK_SHIFT);
    keyAction((int)c);
    robot.keyRelease(KeyEvent.VK_SHIFT);
   }
   

   /**
    * simulate mouse move and single click action
    * @param xLoc: X screen location of the mouse cursor
    * @param yLoc: Y screen location of the mouse cursor
    */
   public void mouseMoveAndClick(int xLoc, int yLoc)
   {
    robot.mouseMove(xLoc,yLoc);
    // BUTTON1_MASK is inherited from InputEvent and selects the left button.
    robot.mousePress(KeyEvent.BUTTON1_MASK);
    robot.mouseRelease(KeyEvent.BUTTON1_MASK);
    robot.delay(500);
   }
   

   /**
    * simulate mouse move and single click action
    * @param p the screen location of the mouse cursor
    */
   public void mouseMoveAndClick(Point p)
   {
      mouseMoveAndClick(p.x, p.y);
   }
   

   /**
    * simulate ALT-CTRL-D-P keys pressed
    * used for programming the chip
    */
   public void programKeyboardAction()
   {
    altCtrlSequence(KeyEvent.VK_D,KeyEvent.VK_P);
   }

   /**
    * simulate ALT-CTRL-D-D keys pressed
    * used for reading the chip
    */
   public void readKeyboardAction()
   {
    altCtrlSequence(KeyEvent.VK_D,KeyEvent.VK_D);
   }
   
   /**
    * selects a device by name and updates the GUI accordingly
    * @param name the device to select
    */
   public void selectDevice(String name)
   {
      try
      {
         // The name is set before the GUI update so that the update sees the new device. Errors
         // are shown in a popup and not rethrown.
         flip.getDevice().setName(name);
         flip.getGui().update("SelectDevice");
      }
      catch(IspException ex)
      {
         new IspException(flip, "error", ex.getMessage(), false).popupDialog();
      }
   }
   

   /**
    * selects the first FLASH memory on the selected device
    */
   public void selectFlash()
   {
      JButton b = flip.getGui().getBufferInfoPanel().getSelectMemoryButton();
      String flash = "FLASH Buffer Information";
      // Clicks the select button until the title matches, ignoring case. There is no attempt
      // limit.
      while(!flip.getGui().getBufferInfoPanel().getTitle().equalsIgnoreCase(flash))
      {
         mouseMoveAndClick(b.getLocationOnScreen());
      }
   }
  

   /**
    * simulate ALT-CTRL-D-E keys pressed
    * erase the chip and wait for the status message to indicate
    * the end of the erase cycle
    */
   public void eraseKeyboardActionAndWait()
   {
    altCtrlSequence(KeyEvent.VK_D,KeyEvent.VK_E);
    // Polls every 100 ms with no timeout; the first check comes only after one delay.
    do
    {
        // block here (and wait for the end of the erase
       robot.delay(100);
    }while(!ApplicationSupport.getStatusMessage().trim().startsWith("Erasing done"));
   }


   /**
    * simulate ALT-CTRL-D-V keys pressed
    * verify this chip
    */
   public void verifyKeyboardAction()
   {
    altCtrlSequence(KeyEvent.VK_D,KeyEvent.VK_V);
   }

   /**
    * wait for blank check to complete
    */
   public void waitForBlankCheck()
   {
      // Any message starting with "Blank check " (trailing space included) ends the wait. Like the
      // other waits, it polls every 500 ms with no upper bound.
      do
      {
          // block here (and wait for the end of the blank check
          robot.delay(500);
      }while(!ApplicationSupport.getStatusMessage().trim().startsWith("Blank check "));   
   }

   /**
    * wait for verify completion by scanning the status messages
    */
   public void waitForVerifyPass()
   {
      // Needs an exact match after trim, unlike the prefix checks of the other waits.
      do
      {
          // block here (and wait for the end of the verify
          robot.delay(500);
      }while(!ApplicationSupport.getStatusMessage().trim().equals("Verify PASS"));   
   }

   /**
    * wait for verify completion failure by scanning the status messages
    */
   public void waitForVerifyFail()
   {
      do
      {
          // block here (and wait for the end of the verify
          robot.delay(500);
      }while(!ApplicationSupport.getStatusMessage().trim().startsWith("Verify device fail"));   
   }
   

   /**
    * wait for 'Programming done' completion by scanning the status messages
    */
   public void waitForProgrammingDone()
   {
      do
      {
          // block here (and wait for the end of the programming
          robot.delay(500);
      }while(!ApplicationSupport.getStatusMessage().trim().startsWith("Programming done"));   
   }
   

   /**
    * wait for reading done by scanning the status messages
    */
   public void waitForReadingDone()
   {
      do
      {
          // block here (and wait for the end of the reading
          robot.delay(500);
      }while(!ApplicationSupport.getStatusMessage().trim().startsWith("Reading done"));   
   }
   

   /**
    * wait for a timeout error by scanning the status messages
    */
   public void waitForTimeout()
   {
      do
      {
          // block here (and wait for the timeout error
          robot.delay(500);
      }while(!ApplicationSupport.getStatusMessage().trim().startsWith("Timeout error."));   
   }
}
