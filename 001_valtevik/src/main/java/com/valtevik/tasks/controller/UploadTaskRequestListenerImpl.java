/*
 * Tracks one upload request for the model's local task and updates that task and the view as the
 * request proceeds. beforeRequestStarted clears any earlier error. On success, tasksUploaded
 * empties the local task and adds the returned remote task to the model. On failure, requestFailed
 * shows an error message on the item. requestEnded then either restores the item when canceled or
 * deletes the uploaded package. All callbacks act on the same local task, read from the model once
 * in the constructor.
 */
package com.valtevik.tasks.controller;

import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.exception.ServerRequestException;
import com.valtevik.tasks.connection.operation.listener.UploadTaskRequestListener;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.view.TasksView;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;

import java.io.File;
import java.net.HttpURLConnection;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.net.protocol.http.HttpExceptionWithDetails;

/**
 * As soon as the upload finishes, moves the newly added task on the server to 
 * the remote tasks list.
 *
 */
class UploadTaskRequestListenerImpl implements UploadTaskRequestListener {
  /**
   * The model.
   */
  private TasksListModel model;
  /**
   * The task list component.
   */
  private TasksView view;
  /**
   * The local task.
   */
  private LocalTask localTask;
  /**
   * Messages provider.
   */
  private MessagesProvider messagesProvider = MessagesProvider.getInstance();
  /**
   * The package we are uploading.
   */
  private File taskPackage;
  
  /**
   * Constructor.
   * 
   * @param model The tasks list model.
   * @param view The view.
   * @param taskPackage The package we are uploading.
   */
  public UploadTaskRequestListenerImpl(TasksListModel model, TasksView view, File taskPackage) {
    this.model = model;
    this.view = view;
    this.taskPackage = taskPackage;
    
    // Read once, so every later callback changes this same object, not whatever the model returns
    // later.
    localTask = model.getLocalTask();
  }
  
  @Override
  public void requestFailed(ServerRequestException ex) {
    String errorMessage = messagesProvider.getMessage("task_upload_error");
    Throwable cause = ex.getCause();
    if (cause instanceof HttpExceptionWithDetails) {
      HttpExceptionWithDetails exceptionWithDetails = (HttpExceptionWithDetails) cause;
      int statusCode = exceptionWithDetails.getReasonCode();
      // An HTTP 413 replaces the generic message entirely; any other code keeps it and appends ":
      // " plus the exception detail. A cause of another type leaves the generic message unchanged.
      switch (statusCode) {
        case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
          errorMessage = messagesProvider.getMessage("task_too_large_upload_error");
          break;

        default:
          errorMessage += ": " + exceptionWithDetails.getLocalizedMessage();
          break;
      }
    }
    
    localTask.setErrorMessage(errorMessage);
    // Eliminate the upload indications from the list item.
    refreshLocalTask();
    
    // The error is stored under LOCAL_TASK_ID, the same key beforeRequestStarted removes, so the
    // next attempt clears it.
    view.getErrorsHandler().handleServerRequestException(
        ex,
        LocalTask.LOCAL_TASK_ID,
        localTask.getTitle(),
        true);
  }

  /**
   * Eliminate the upload indications from the list item.
   */
  private void refreshLocalTask() {
    // The flag is reset before relayout so the redrawn item no longer shows upload progress.
    localTask.setUploading(false);
    
    view.relayoutLocalTask(localTask);
    view.scrollToLocalTaskVisible();
  }
  
  @Override
  public void requestEnded(boolean canceled, boolean exceptionThrown) {
    // On cancel the package file is kept and only the item is restored. Otherwise a non-null
    // package is deleted whether the upload succeeded or failed.
    if (canceled) {
      refreshLocalTask();
    } else if (taskPackage != null) {
      FileSystemUtil.deleteRecursivelly(taskPackage);
    }
  }

  @Override
  public void beforeRequestStarted() {
    view.getErrorsHandler().removeError(LocalTask.LOCAL_TASK_ID);
    localTask.setErrorMessage(null);
  }
  
  @Override
  public void tasksUploaded(RemoteTask task) {
    // A null task or one without an ID is ignored, and the local task keeps its content.
    if(task != null && task.getID() != null){
      localTask.setUploadStatus(messagesProvider.getMessage("refreshing_tasks"));
      view.relayoutLocalTask(localTask);
      view.getErrorsHandler().removeError(localTask.getID());
      // Relayout happens before and after clearing, so the status text is drawn first and the
      // emptied item second.
      localTask.clear();
      view.relayoutLocalTask(localTask);
      
      // The remote task is added only after the local item has been emptied.
      model.add(task);
    }
  }
  
  @Override
  public void presentWarning(ServerOperationException ex) {
    // Warnings use the same LOCAL_TASK_ID key and local title as errors, tagged as an upload
    // operation.
    view.getErrorsHandler().addWarning(
        ex.getExceptionDetails(), 
        OperationType.UPLOAD_TASK,
        ex,
        LocalTask.LOCAL_TASK_ID, 
        localTask.getTitle());
  }
}
