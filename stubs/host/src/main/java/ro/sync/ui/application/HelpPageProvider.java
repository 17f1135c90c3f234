/* Editor stand-in: a component with its own help page. */
package ro.sync.ui.application;

/**
 * Gives the help page of a component.
 */
public interface HelpPageProvider {

  /**
   * @return The help page ID or URL.
   */
  String getHelpPageID();
}
