package com.valtevik.tasks.connection;

import java.awt.Desktop;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.util.PlatformDetector;

/**
 * Opens web pages in the system browser.
 */
public class BrowserOpener {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(BrowserOpener.class.getName());

  /**
   * Private constructor.
   */
  private BrowserOpener() {
  }

  /**
   * Open the page in the system browser. A failure is logged.
   * 
   * @param url The page address.
   */
  public static void openWebpage(String url) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(url));
      } else {
        String opener;
        if (PlatformDetector.isMacOS()) {
          opener = "open";
        } else if (PlatformDetector.isLinux()) {
          opener = "xdg-open";
        } else {
          opener = "explorer";
        }
        new ProcessBuilder(opener, url).start();
      }
    } catch (Exception e) {
      logger.error("Cannot open " + url + ": " + e, e);
    }
  }
}
