/* Editor stand-in: receives reference collecting errors. */
package ro.sync.exml.workspace.api.references;

/**
 * Receives the errors met while collecting references.
 */
@FunctionalInterface
public interface ErrorHandler {

  /**
   * @param error The error.
   */
  void handleError(CollectingError error);
}
