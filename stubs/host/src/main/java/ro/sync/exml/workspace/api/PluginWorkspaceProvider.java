/* Editor stand-in: static access to the workspace. */
package ro.sync.exml.workspace.api;

/**
 * Gives the workspace to code that has no reference to it.
 */
public class PluginWorkspaceProvider {

  /**
   * The workspace.
   */
  private static PluginWorkspace pluginWorkspace;

  /**
   * Private constructor.
   */
  private PluginWorkspaceProvider() {
  }

  /**
   * @return The workspace given to the plug-ins.
   */
  public static PluginWorkspace getPluginWorkspace() {
    return pluginWorkspace;
  }

  /**
   * Set by the editor at start.
   *
   * @param workspace The workspace.
   */
  public static void setPluginWorkspace(PluginWorkspace workspace) {
    pluginWorkspace = workspace;
  }
}
