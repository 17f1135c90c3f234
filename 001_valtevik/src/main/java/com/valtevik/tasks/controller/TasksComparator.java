package com.valtevik.tasks.controller;

import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;

import java.util.Comparator;

/**
 * Orders tasks for the list: newest creation time first, a task not yet on the server before all.
 */
public class TasksComparator implements Comparator<Task> {

  /**
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  @Override
  public int compare(Task t1, Task t2) {
    return Long.compare(getCreationTime(t2), getCreationTime(t1));
  }

  /**
   * @param task The task.
   * 
   * @return The creation time of a remote task, the largest value for any other task.
   */
  private static long getCreationTime(Task task) {
    return task instanceof RemoteTask ? ((RemoteTask) task).getTimestamp() : Long.MAX_VALUE;
  }
}
