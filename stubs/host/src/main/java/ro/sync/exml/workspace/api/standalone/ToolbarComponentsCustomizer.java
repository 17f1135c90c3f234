/* Editor stand-in: fills a plug-in toolbar. */
package ro.sync.exml.workspace.api.standalone;

/**
 * Called for each toolbar before it is shown.
 */
public interface ToolbarComponentsCustomizer {

  /**
   * @param toolbarInfo The toolbar.
   */
  void customizeToolbar(ToolbarInfo toolbarInfo);
}
