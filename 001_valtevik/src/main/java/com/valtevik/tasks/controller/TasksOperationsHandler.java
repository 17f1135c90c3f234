package com.valtevik.tasks.controller;

import com.valtevik.tasks.view.dpi.ResultsViewDPI;
import com.valtevik.tasks.view.task.RemoteTask;

import java.awt.event.MouseEvent;
import java.net.URL;

/**
 * Interface having all the methods containing the logic for the menu operations and for operations on the buttons 
 * in the task's panel.
 * */
public interface TasksOperationsHandler {
  /**
   * Upload a local task.
   * @param referenceFilesProvider A provider for reference files of the task.
   */
  void uploadLocalTask(ReferenceFilesProvider referenceFilesProvider);

  /**
   * Preview local task references.
   */
  void previewLocalTaskReferences();

  /**
   * Cancel the local task.
   */
  void cancelLocalTask();

  /**
   * Cancel the task upload.
   */
  void cancelTaskUpload();

  /**
   * Open the URL in the editor
   * @param url the URL of the resource to be opened.
   */
  void openInEditor(URL url);

  /**
   * Open the task in the browser.
   * @param task The task.
   */
  void openInBrowser(RemoteTask task);

  /**
   * Copy the task link.
   * @param task A task.
   */
  void copyTaskLink(RemoteTask task);

  /**
   * Delegates a mouse event to the tasks list.
   * @param e The mouse event.
   */
  void delegateMouseEventToTasksList(MouseEvent e);

  /**
   * Shows information about the error. 
   * @param errorDPI      The results view of the error.
   */
  void showError(ResultsViewDPI errorDPI);

  /**
   * @return The local task handler.
   */
  LocalTaskHandler getLocalTaskHandler();

  /**
   * Edit the local task.
   */
  void editLocalTask();

}
