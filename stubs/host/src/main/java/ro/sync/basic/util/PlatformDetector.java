/* Editor stand-in: the editor's operating system detection. */
package ro.sync.basic.util;

import java.util.Locale;

/**
 * Tells the operating system from the "os.name" system property.
 */
public class PlatformDetector {

  /**
   * Only static helpers.
   */
  private PlatformDetector() {
  }

  /**
   * @return The lower-case operating system name.
   */
  private static String osName() {
    return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
  }

  /**
   * @return <code>true</code> on macOS.
   */
  public static boolean isMacOS() {
    return osName().startsWith("mac");
  }

  /**
   * @return <code>true</code> on Linux.
   */
  public static boolean isLinux() {
    return osName().contains("linux");
  }
}
