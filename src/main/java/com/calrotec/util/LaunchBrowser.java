package com.calrotec.util;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Hands an address to the desktop's browser: through java.awt.Desktop where it can browse, else
 * through xdg-open. A host name with no scheme gets "http://", and a relative "file:" address is
 * made absolute against the current directory.
 */
public class LaunchBrowser
{
  public void launch(String url)
  {
    try {
      URI uri;
      if (url.startsWith("file:")) {
        uri = new File(url.substring("file:".length())).getCanonicalFile().toURI();
      } else if (url.contains("://")) {
        uri = new URI(url);
      } else {
        uri = new URI("http://" + url);
      }
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(uri);
      } else {
        new ProcessBuilder("xdg-open", uri.toString()).start();
      }
    } catch (Exception e) {
      ApplicationSupport.showStatus("Cannot open " + url + ": " + e.getMessage(), Color.RED);
    }
  }
}
