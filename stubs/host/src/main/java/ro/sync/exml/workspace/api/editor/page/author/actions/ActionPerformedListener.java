/* Editor stand-in: a listener run around an editor action. */
package ro.sync.exml.workspace.api.editor.page.author.actions;

/**
 * Notified before and after an action runs.
 */
public abstract class ActionPerformedListener {

  /**
   * Called before the action runs.
   *
   * @param actionEvent The event.
   * @return true to let the action run.
   */
  public boolean beforeActionPerformed(Object actionEvent) {
    return true;
  }

  /**
   * Called after the action ran.
   *
   * @param actionEvent The event.
   */
  public void afterActionPerformed(Object actionEvent) {
    // Nothing by default.
  }
}
