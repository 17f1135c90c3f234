/* Editor stand-in: the editor's null-safe equality helper. */
package ro.sync.basic.util;

/**
 * Null-safe equality.
 */
public class Equaler {

  /**
   * Only static helpers.
   */
  private Equaler() {
  }

  /**
   * @param a An object, may be <code>null</code>.
   * @param b Another object, may be <code>null</code>.
   *
   * @return <code>true</code> when both are <code>null</code> or they are equal.
   */
  public static boolean verifyEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
