/* Editor stand-in: the editor's popup menu. */
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.JPopupMenu;

/**
 * A popup menu.
 */
public class PopupMenu extends JPopupMenu {

  /** Serial version. */
  private static final long serialVersionUID = 1L;

  /**
   * @return The number of menu components.
   */
  public int getMenuComponentCount() {
    return getComponentCount();
  }
}
