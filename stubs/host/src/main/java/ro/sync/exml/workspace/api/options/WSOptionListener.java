/* Editor stand-in: listener of one option. */
package ro.sync.exml.workspace.api.options;

/**
 * Notified when the option with its key changes.
 */
public abstract class WSOptionListener {

  /**
   * The option key.
   */
  private final String key;

  /**
   * Constructor.
   *
   * @param key The option key.
   */
  public WSOptionListener(String key) {
    this.key = key;
  }

  /**
   * @return The option key.
   */
  public String getKey() {
    return key;
  }

  /**
   * @param event The change.
   */
  public abstract void optionValueChanged(WSOptionChangedEvent event);
}
