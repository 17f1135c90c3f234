/* Editor stand-in: the editor's global options. */
package ro.sync.exml.workspace.api.options;

/**
 * Read access to the editor's own global options.
 */
public interface GlobalOptionsStorage {

  /**
   * @param key The option key.
   * @return The value, null for an unknown key.
   */
  Object getGlobalObjectProperty(String key);
}
