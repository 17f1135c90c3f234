/* Editor stand-in: a plug-in's page in the Preferences dialog. */
package ro.sync.exml.plugin.option;

import javax.swing.JComponent;

import ro.sync.exml.workspace.api.PluginWorkspace;

/**
 * A plug-in extension that adds a page to the Preferences dialog.
 */
public abstract class OptionPagePluginExtension {

  /**
   * Called when OK or Apply is pressed.
   *
   * @param pluginWorkspace The workspace.
   */
  public abstract void apply(PluginWorkspace pluginWorkspace);

  /**
   * Called when "Restore defaults" is pressed.
   */
  public abstract void restoreDefaults();

  /**
   * @return The page title.
   */
  public abstract String getTitle();

  /**
   * Called each time the page is shown.
   *
   * @param pluginWorkspace The workspace.
   * @return The page component.
   */
  public abstract JComponent init(PluginWorkspace pluginWorkspace);
}
