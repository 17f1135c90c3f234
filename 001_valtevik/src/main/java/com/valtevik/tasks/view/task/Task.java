package com.valtevik.tasks.view.task;

/**
 * Task interface. 
 * Implemented by local task and the remote tasks.
 */
public interface Task {
  
  /**
   * @return The task identifier.
   */
  String getID();
}
