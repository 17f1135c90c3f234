/* Editor stand-in: fills a view. */
package ro.sync.exml.workspace.api.standalone;

/**
 * Called for each view before it is shown.
 */
public interface ViewComponentCustomizer {

  /**
   * @param viewInfo The view.
   */
  void customizeView(ViewInfo viewInfo);
}
