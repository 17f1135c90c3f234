/* Editor stand-in: customizes the main menu. */
package ro.sync.exml.workspace.api.standalone;

import javax.swing.JMenuBar;

/**
 * Called with the main menu once it is built.
 */
public interface MenuBarCustomizer {

  /**
   * @param mainMenu The main menu bar.
   */
  void customizeMainMenu(JMenuBar mainMenu);
}
