package com.valtevik.tasks.controller;

import com.valtevik.tasks.view.TasksView;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Model of the tasks list.
 */
public class TasksListModel {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(TasksListModel.class.getName());
  
  /**
   * The view.
   */
  private TasksView view;
  
  /**
   * The list of tasks.
   */
  private final ArrayList<Task> tasks;
  
  /**
   * Constructor.
   * 
   * @param view The view.
   */
  public TasksListModel(TasksView view) {
    // The local task always starts at index 0, which the other methods rely on.
    this.view = view;
    this.tasks = new ArrayList<>();
    this.tasks.add(new LocalTask());
  }
  
  /**
   * Clears the tasks.
   */
  public void clear() {
    clear(false, true);
  }
  
  /**
   * @param preserveLocalTask <code>true</code> to preserve the local task.
   * @param updateView        <code>true</code> to update the view.
   */
  private void clear(boolean preserveLocalTask, boolean updateView) {
    synchronized (tasks) {
      if (logger.isDebugEnabled()) {
        logger.debug("clear " + tasks.size());
      }
      
      if (preserveLocalTask) {
        LocalTask localTask = getLocalTask();
        this.tasks.clear();
        this.tasks.add(localTask);
      } else {
        // This starts a new local task instead of keeping the old one.
        this.tasks.clear();
        this.tasks.add(new LocalTask());
      }
      
      if (updateView) {
        updateView(view.getSelectedTaskId().orElse(null), true);
      }
    }
  }
  
  /**
   * Update the remote tasks.
   * 
   * @param updatedTasks            The new remote tasks.
   * @param taskIDToSelectAfterMove The ID of the task to select
   */
  public void setRemoteTasks(List<RemoteTask> updatedTasks, String taskIDToSelectAfterMove) {
    synchronized (tasks) {
      if (logger.isDebugEnabled()) {
        logger.debug("set remote tasks size: " + (updatedTasks != null ? updatedTasks.size() : 0) + ". were " + tasks.size());
      }
      
      // The old local task is kept, and the view is not updated here. The single relayout happens
      // after the new tasks are added.
      clear(true, false);
      
      if (updatedTasks != null) {
        tasks.addAll(updatedTasks);
      }
      
      updateView(taskIDToSelectAfterMove, false);
    }
  }
  
  /**
   * Update one task.
   * 
   * @param updatedTask             The new remote task.
   * @param taskIDToSelectAfterMove The ID of the task to select.
   */
  public void updateTask(RemoteTask updatedTask, String taskIDToSelectAfterMove) {
    synchronized (tasks) {
      if (logger.isDebugEnabled()) {
        logger.debug("update task " + updatedTask.getID() + " " + tasks.size());
      }
      
      // Only the first task with a matching ID is replaced. If none matches, the list is unchanged
      // but the view is still refreshed.
      for (int i = 0, count = tasks.size(); i < count; i++) {
        if (tasks.get(i).getID().equals(updatedTask.getID())) {
          tasks.set(i, updatedTask);
          break;
        }
      }
  
      updateView(taskIDToSelectAfterMove, false);
    }
  }

  /**
   * Remove more tasks.
   * 
   * @param taskIds The IDs of the task to remove.
   */
  public void removeTasks(List<String> taskIds) {
    synchronized (tasks) {
      if (logger.isDebugEnabled()) {
        logger.debug("remove task : " + taskIds);
      }
      
      // The set drops duplicate IDs. It also lets the loop stop once every ID has been removed.
      // For example, IDs [a, a, b] become {a, b}, and the loop stops after the second match.
      Set<String> tasksSet = new HashSet<>(taskIds);
      // The selection is read before anything is removed, so the view can keep it if that task
      // survives.
      String taskIDToSelectAfterMove = view.getSelectedTaskId().orElse(null);

      for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext();) {
        Task t = iterator.next();
        String taskId = t.getID();
        if (tasksSet.contains(taskId)) {
          iterator.remove();
          tasksSet.remove(taskId);
          if (tasksSet.isEmpty()) {
            break;
          }
        }
      }
      
      updateView(taskIDToSelectAfterMove, false);
    }
  }
  
  /**
   * Remove one task.
   * 
   * @param remoteTask The remote task to remove.
   */
  public void remove(RemoteTask remoteTask) {
    synchronized (tasks) {
      if (logger.isDebugEnabled()) {
        logger.debug("remove " + tasks.size());
      }
      // The task is matched with equals, and no task stays selected afterwards.
      tasks.remove(remoteTask);
      updateView(null, false);
    }
  }
  
  /**
   * Adds a remote task just below the local task.
   * 
   * @param task The remote task to add.
   */
  public void add(RemoteTask task) {
    synchronized (tasks) {
      if (logger.isDebugEnabled()) {
        logger.debug("add " + task.getID());
      }
      // Index 1 keeps the local task at index 0. The constructor and clear always leave the local
      // task in the list, so index 1 is always a valid insert position.
      tasks.add(1, task);
      
      updateView(task.getID(), true);
    }
  }
  
  /**
   * @return The local task.
   */
  LocalTask getLocalTask() {
    synchronized (tasks) {
      if (logger.isTraceEnabled()) {
        logger.trace("getLocalTask " + tasks.size());
      }
      
      LocalTask localTask = null;
      // There is a class invariant which claims that the first task is the local task.
      if (!tasks.isEmpty()) {
        Task firstTask = tasks.get(0);
        if (firstTask instanceof LocalTask) {
          localTask = (LocalTask) firstTask; 
        }
      }
      
      // When the first task is not a local task, a new one is put at index 0 to restore the rule,
      // and returned.
      if (localTask == null) {
        logger.warn("Class invariant was violated! "
            + (tasks.isEmpty() ? "Empty tasks list." : ("First task class: " + tasks.get(0).getClass())));
        localTask = new LocalTask();
        if (tasks.isEmpty()) {
          tasks.add(localTask);
        } else {
          tasks.add(0, localTask);
        }
      }
      
      return localTask;
    }
  }
  
  /**
   * @return All tasks, the local task being the first one.
   */
  /*<I> package </>*/ List<Task> getTasks() { 
    if (logger.isTraceEnabled()) {
      logger.trace("getTasks " + tasks.size());
    }
    // This returns the internal list itself, the same object the other methods lock on.
    return tasks; 
  }
  
  /**
   * Updates the view.
   */
  /*<I> package </>*/ void updateView() {
    updateView(view.getSelectedTaskId().orElse(null), true);
  }
  
  /**
   * Updates the view.
   * 
   * @param taskIDToSelectAfterMove  The task ID to select.
   * @param recreateTasksPanels      <code>true</code> to recreate the panels.
   */
  /*<I> package </>*/ void updateView(String taskIDToSelectAfterMove, boolean recreateTasksPanels) {
    synchronized (tasks) {
      if (logger.isDebugEnabled()) {
        logger.debug("update view with " + tasks.size());
      }
      // Pass a copy of the list to the view.
      view.relayoutTasks(taskIDToSelectAfterMove, recreateTasksPanels, new ArrayList<Task>(tasks));
    }
  }
}
