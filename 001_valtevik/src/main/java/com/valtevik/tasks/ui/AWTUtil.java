package com.valtevik.tasks.ui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs code on the AWT event dispatch thread.
 */
public class AWTUtil {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(AWTUtil.class.getName());

  /**
   * Private constructor.
   */
  private AWTUtil() {
  }

  /**
   * Run later on the event dispatch thread.
   * 
   * @param runnable The code to run.
   */
  public static void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  /**
   * Run on the event dispatch thread and wait for it to end: at once when already on it.
   * 
   * @param runnable The code to run.
   */
  public static void invokeSynchronously(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(runnable);
      } catch (InvocationTargetException e) {
        logger.error(e.getTargetException(), e.getTargetException());
      } catch (InterruptedException e) {
        // The calling operation was cancelled: the code is not run.
        logger.debug(e, e);
        Thread.currentThread().interrupt();
      }
    }
  }
}
