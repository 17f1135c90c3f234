/* Editor stand-in: the options storage given to plug-ins. */
package ro.sync.exml.workspace.api.options;

/**
 * Stores plug-in options across restarts.
 */
public interface WSOptionsStorage {

  /**
   * @param prefix The prefix of all later keys.
   */
  void setOptionsDoctypePrefix(String prefix);

  /**
   * @param key The key.
   * @param defaultValue The value when none is stored.
   * @return The stored value or the default.
   */
  String getOption(String key, String defaultValue);

  /**
   * Stores a value and notifies the listeners of the key when it changes.
   *
   * @param key The key.
   * @param value The value, null to unset.
   */
  void setOption(String key, String value);

  /**
   * @param listener The listener to add.
   */
  void addOptionListener(WSOptionListener listener);
}
