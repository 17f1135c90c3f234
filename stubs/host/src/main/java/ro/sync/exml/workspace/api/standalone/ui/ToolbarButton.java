/* Editor stand-in: the editor's flat toolbar button. */
package ro.sync.exml.workspace.api.standalone.ui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A toolbar button for an action.
 */
public class ToolbarButton extends JButton {

  /** Serial version. */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param action The action.
   * @param showText true to show the action's text beside its icon.
   */
  public ToolbarButton(Action action, boolean showText) {
    super(action);
    setHideActionText(!showText);
  }
}
