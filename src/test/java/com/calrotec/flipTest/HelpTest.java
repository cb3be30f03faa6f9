/*
 * Checks that Help menu items hand the right addresses to the browser, read back from the log the
 * recording browser writes. It also checks that About shows a version in three numeric parts.
 */
package com.calrotec.flipTest;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The Help menu. The browser is the recording stand-in of src/test/bin, which writes each
 * address it is handed to target/browser.log.
 */
public class HelpTest extends FlipTestSupport
{
   private static final File BROWSER_LOG = new File(System.getenv("BROWSER_LOG"));

   protected void setUp() throws Exception
   {
      if (flip == null) {
         startFlip(false);
      }
      // Deleting the log before each test means any address found in it was sent by this test.
      BROWSER_LOG.delete();
   }

   private static void waitForBrowser(String address)
   {
      waitFor("the browser to get " + address, () -> {
         // A log that is missing, or fails to read while it is being written, counts as not yet,
         // so waitFor polls again until its 20 s limit.
         try {
            return BROWSER_LOG.exists() && Files.readAllLines(BROWSER_LOG.toPath()).contains(address);
         } catch (Exception e) {
            return false;
         }
      });
   }

   public void testContentsOpensHelpPage() throws Exception
   {
      menuAndWait("Contents");
      File page = new File("../help/overview.htm").getCanonicalFile();
      assertTrue(page.exists());
      waitForBrowser(page.toURI().toString());
   }

   public void testThirdPartyLogoOpensVendorSite()
   {
      menuAndWait("Third Party Vendors...");
      Window vendors = window("Third Party Vendors");
      mouseClick(findType(vendors, JLabel.class));
      waitForBrowser("http://www.ixxat.com");
      edt(vendors::dispose);
   }

   public void testAboutShowsVersionFromManifest()
   {
      menu("About Flip...");
      Dialog about = dialog("About Flip");
      // The About message is an array of lines; its second entry is the version line.
      List<Object> lines = Arrays.asList((Object[]) ((JOptionPane) findType(about, JOptionPane.class)).getMessage());
      String version = (String) lines.get(1);
      assertTrue(version, version.matches("Version: \\d+\\.\\d+\\.\\d+"));
      assertTrue(lines.contains("www.vendor.example/products"));
      edt(about::dispose);
   }
}
