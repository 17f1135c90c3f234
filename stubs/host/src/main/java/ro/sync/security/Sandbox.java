/* Editor stand-in: the editor's sandbox for network access. */
package ro.sync.security;

import java.security.PrivilegedExceptionAction;

/**
 * Runs actions that connect to the network. The stand-in has no security manager to satisfy, so
 * the action simply runs.
 */
public class Sandbox {

  /**
   * Only static helpers.
   */
  private Sandbox() {
  }

  /**
   * Runs an action on the calling thread.
   *
   * @param <T> The result type.
   * @param action The action.
   *
   * @return The action's result.
   *
   * @throws Exception The action's own exception, not wrapped.
   */
  public static <T> T runInSafeConnectContext(PrivilegedExceptionAction<T> action) throws Exception {
    return action.run();
  }
}
