/* Editor stand-in: an option change. */
package ro.sync.exml.workspace.api.options;

/**
 * An option value change.
 */
public class WSOptionChangedEvent {

  /**
   * The option key.
   */
  private final String key;
  /**
   * The new value.
   */
  private final String newValue;

  /**
   * Constructor.
   *
   * @param key The option key.
   * @param newValue The new value.
   */
  public WSOptionChangedEvent(String key, String newValue) {
    this.key = key;
    this.newValue = newValue;
  }

  /**
   * @return The option key.
   */
  public String getOptionKey() {
    return key;
  }

  /**
   * @return The new value.
   */
  public String getNewValue() {
    return newValue;
  }
}
