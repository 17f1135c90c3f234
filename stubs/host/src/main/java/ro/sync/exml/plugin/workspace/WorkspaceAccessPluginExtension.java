/* Editor stand-in: a plug-in extension that gets the workspace at start. */
package ro.sync.exml.plugin.workspace;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * A plug-in extension that gets access to the workspace.
 */
public interface WorkspaceAccessPluginExtension {

  /**
   * Called once the application started.
   *
   * @param pluginWorkspaceAccess The workspace.
   */
  void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess);

  /**
   * Called before the application closes.
   *
   * @return false to keep the application open.
   */
  boolean applicationClosing();
}
