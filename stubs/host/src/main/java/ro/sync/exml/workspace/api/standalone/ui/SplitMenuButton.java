/* Editor stand-in: the editor's drop-down button. */
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A button that shows a drop-down menu when pressed.
 */
public class SplitMenuButton extends JButton {

  /** Serial version. */
  private static final long serialVersionUID = 1L;

  /**
   * The drop-down menu.
   */
  private final JPopupMenu menu = new JPopupMenu();

  /**
   * Constructor. The four flags set the look of the editor's button; the stand-in draws a plain
   * button.
   *
   * @param text The text.
   * @param icon The icon.
   * @param flag1 Look flag, not used by the stand-in.
   * @param flag2 Look flag, not used by the stand-in.
   * @param flag3 Look flag, not used by the stand-in.
   * @param flag4 Look flag, not used by the stand-in.
   */
  public SplitMenuButton(String text, Icon icon, boolean flag1, boolean flag2, boolean flag3,
      boolean flag4) {
    super(text, icon);
    addActionListener(e -> menu.show(this, 0, getHeight()));
  }

  /**
   * @param action The action of a new menu item.
   * @return The item added to the drop-down menu.
   */
  public JMenuItem add(Action action) {
    JMenuItem item = menu.add(action);
    menuChanged();
    return item;
  }

  /**
   * Adds a separator to the drop-down menu.
   */
  public void addSeparator() {
    menu.addSeparator();
    menuChanged();
  }

  /**
   * Removes all items of the drop-down menu.
   */
  @Override
  public void removeAll() {
    if (menu != null) {
      menu.removeAll();
      menuChanged();
    }
  }

  /**
   * Lays the drop-down menu out again when it changes while showing.
   */
  private void menuChanged() {
    if (menu.isVisible()) {
      menu.pack();
    }
  }
}
