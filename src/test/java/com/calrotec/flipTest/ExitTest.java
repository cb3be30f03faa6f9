package com.calrotec.flipTest;

import java.awt.event.WindowEvent;
import java.security.Permission;

/**
 * File > Exit and closing the main window end the program. A security manager stops the
 * exit and records its status, so that this JVM goes on.
 */
public class ExitTest extends FlipTestSupport
{
   private static volatile Integer exitStatus;

   protected void setUp() throws Exception
   {
      if (flip == null) {
         startFlip(false);
      }
      exitStatus = null;
      System.setSecurityManager(new SecurityManager() {
         public void checkPermission(Permission perm)
         {
         }

         public void checkExit(int status)
         {
            exitStatus = status;
            throw new SecurityException("exit " + status);
         }
      });
   }

   protected void tearDown() throws Exception
   {
      System.setSecurityManager(null);
   }

   public void testFileExitEndsProgram()
   {
      menu("Exit");
      waitFor("exit", () -> Integer.valueOf(0).equals(exitStatus));
   }

   public void testClosingWindowEndsProgram()
   {
      edt(() -> flip.dispatchEvent(new WindowEvent(flip, WindowEvent.WINDOW_CLOSING)));
      waitFor("exit", () -> Integer.valueOf(0).equals(exitStatus));
   }
}
