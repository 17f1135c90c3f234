/* Editor stand-in: the workspace the editor hands to plug-ins. */
package ro.sync.exml.workspace.api;

import ro.sync.exml.workspace.api.options.GlobalOptionsStorage;

/**
 * The editor's workspace.
 */
public interface PluginWorkspace extends GlobalOptionsStorage {

  /**
   * The main editing area.
   */
  int MAIN_EDITING_AREA = 0;
  /**
   * The DITA maps editing area.
   */
  int DITA_MAPS_EDITING_AREA = 1;

  /**
   * Shows the Preferences dialog with the given pages.
   *
   * @param pageKeys The keys of the pages to show.
   * @param pageKeyToSelect The key of the page to select.
   * @param showChildren true to also show child pages.
   */
  void showPreferencesPages(String[] pageKeys, String pageKeyToSelect, boolean showChildren);
}
