/* Editor stand-in: an option change. */
package ro.sync.exml.workspace.api.options;

/**
 * An option value change.
 */
public class WSOptionChangedEvent {

  /**
   * The new value.
   */
  private final String newValue;

  /**
   * Constructor.
   *
   * @param newValue The new value.
   */
  public WSOptionChangedEvent(String newValue) {
    this.newValue = newValue;
  }

  /**
   * @return The new value.
   */
  public String getNewValue() {
    return newValue;
  }
}
