/* Editor stand-in: an error met while collecting references. */
package ro.sync.exml.workspace.api.references;

/**
 * An error met while collecting references.
 */
public class CollectingError {

  /**
   * The message.
   */
  private final String message;

  /**
   * Constructor.
   *
   * @param message The message.
   */
  public CollectingError(String message) {
    this.message = message;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return message;
  }
}
