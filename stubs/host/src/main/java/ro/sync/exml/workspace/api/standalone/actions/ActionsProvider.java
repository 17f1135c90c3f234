/* Editor stand-in: the editor's actions by ID. */
package ro.sync.exml.workspace.api.standalone.actions;

import javax.swing.Action;

import ro.sync.exml.workspace.api.editor.page.author.actions.ActionPerformedListener;

/**
 * Gives the IDs of the editor's actions and runs listeners around them.
 */
public interface ActionsProvider {

  /**
   * @param action An action.
   * @return Its ID, "Menu/Action", null for an unknown action.
   */
  String getActionID(Action action);

  /**
   * @param action The action.
   * @param listener Notified before and after the action runs.
   */
  void addActionPerformedListener(Action action, ActionPerformedListener listener);
}
