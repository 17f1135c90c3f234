package com.valtevik.tasks.view.task.renderer;

import com.valtevik.tasks.view.task.Task;

import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;

/**
 * Base panel of the entries in the tasks list: renders one task and keeps its selected state.
 */
public abstract class TaskRendererPanel extends JPanel {

  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * <code>true</code> while this entry is selected in the tasks list.
   */
  private boolean selected;

  /**
   * Shows the given task in this panel.
   * 
   * @param task The task to show.
   */
  public abstract void update(Task task);

  /**
   * Shows the actions offered for the task, such as the hover links.
   * 
   * @param actions The actions to show.
   */
  public abstract void setActions(List<Action> actions);

  /**
   * Hides the actions shown by {@link #setActions(List)}.
   */
  public abstract void removeActions();

  /**
   * Selects or deselects this entry, and repaints it.
   * 
   * @param selected <code>true</code> to select the entry.
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
    repaint();
  }

  /**
   * @return <code>true</code> if this entry is selected.
   */
  public boolean isSelected() {
    return selected;
  }
}
