package com.valtevik.tasks.view.task.renderer;

import com.valtevik.tasks.controller.TasksOperationsHandler;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskRenderer;

/**
 * Creates the panel that shows a task in the tasks list.
 */
public class TaskComponentCreator {

  /**
   * Private constructor.
   */
  private TaskComponentCreator() {
    // Nothing.
  }

  /**
   * Creates the panel for a task, already showing it: a local task renderer for the local task, a
   * remote task renderer for a task from the server.
   * 
   * @param task    The task.
   * @param handler The handler of the operations started from the panel.
   * 
   * @return The panel showing the task.
   */
  public static TaskRendererPanel createTaskRendererComponent(Task task, TasksOperationsHandler handler) {
    TaskRendererPanel panel;
    if (task instanceof LocalTask) {
      panel = new LocalTaskRenderer(handler);
    } else {
      panel = new RemoteTaskRenderer(handler);
    }
    panel.update(task);
    return panel;
  }
}
