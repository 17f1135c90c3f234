package com.valtevik.tasks.controller;

import com.valtevik.tasks.connection.ServerRequestsHandler;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.packager.PackagerProgressUpdater;
import com.valtevik.tasks.packager.TaskPackagerException;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.view.TasksView;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.renderer.local.TaskUploadDitamapMismatchDialog;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.URLUtil;

/**
 * Reflects packaging progress in the local task's upload status and then uploads the finished
 * package. Cancellation also stops the server-side upload.
 */
class TaskUploadProgressUpdater extends PackagerProgressUpdater { 
  
  /**
   * LOGGER.
   */
  private static final Logger logger = LogManager.getLogger(TaskUploadProgressUpdater.class.getName());
  
  /**
   * Operation to call when the task upload is canceled.
   */
  private Runnable cancelTaskUpload;
  
  /**
   * The local task.
   */
  private LocalTask localTask;
  /**
   * The task list model.
   */
  private TasksListModel model;
  /**
   * The task list view.
   */
  private TasksView view;
  /**
   * Upload package to server 
   */
  private ServerRequestsHandler serverRequestsHandler;

  /**
   * Constructor.
   * 
   * @param serverRequestsHandler - The object that sends the request to the server.
   * @param model - The model of the task list.
   * @param view - The view of the task list.
   * @param cancelTaskUpload Operation to call when the task upload is canceled.
   */
  public TaskUploadProgressUpdater(ServerRequestsHandler serverRequestsHandler, TasksListModel model, TasksView view, Runnable cancelTaskUpload) {
    super();
    this.serverRequestsHandler = serverRequestsHandler;
    this.model = model;
    this.view = view;
    this.cancelTaskUpload = cancelTaskUpload;
    // The local task is taken from the model once, so every later update goes to this same task
    // instance.
    this.localTask = model.getLocalTask();
  }
  
  /**
   * Update the upload status according to the received one.
   * 
   * @param status - The upload status.
   */
  @Override
  public void updateProgressStatus(String status) {
    localTask.setUploadStatus(status);
    // Relayout after each status change so the view shows the new text.
    view.relayoutLocalTask(localTask);
  }
  
  /**
   * Add upload start status.
   * 
   * @param taskTitle The task title.
   */
  @Override
  public void packagingStarted(String taskTitle) {
    super.packagingStarted(taskTitle);
    // Add start status.
    localTask.setUploadStatus(MessagesProvider.getInstance().getMessage("archiving_files"));
    view.relayoutLocalTask(localTask);
  }
  
  @Override
  public void handleNoReviewFileIsReferencedInContextMap(URL ditaMapURL) {
    // The mismatch status is shown before the dialog and replaced only if the user chooses to
    // upload anyway.
    updateProgressStatus(MessagesProvider.getInstance().getMessage("context_dita_map_mismatch"));
    
    TaskUploadDitamapMismatchDialog.Result dialogResult = new TaskUploadDitamapMismatchDialog(ditaMapURL).showDialog();
    // Any result other than UPLOAD_ANYWAY cancels the upload, including closing the dialog. It is
    // not reported as an error.
    if (dialogResult == TaskUploadDitamapMismatchDialog.Result.UPLOAD_ANYWAY) {
      // Continue.
      updateProgressStatus(MessagesProvider.getInstance().getMessage("preparing_files"));
    } else {
      // Not an error
      cancelTaskUpload.run();
    }
  }
  
  @Override
  public void packagingDone(File taskPackage) {
    logger.debug("----- Packaging done -------");
    // Without a package there is nothing to upload or delete.
    if (taskPackage == null) {
      return;
    }
    // Cancel upload.
    if (isCanceled()) {
      // Removing the exported archive if upload was canceled after this stage.
      FileSystemUtil.deleteRecursivelly(taskPackage);
      return;
    }
    
    // Remove packaging error message if any.
    view.getErrorsHandler().removeError(localTask.getID());
    
    // Update progress.
    // Status is set to uploading before the request starts, so it is visible while the upload
    // runs.
    localTask.setUploadStatus(MessagesProvider.getInstance().getMessage("uploading_task"));
    view.relayoutLocalTask(localTask);

    if (logger.isDebugEnabled()) {
      logger.debug("Exported archive: " + taskPackage.getAbsolutePath());
    }
    
    // The package file goes to the upload listener, which handles the request outcome.
    serverRequestsHandler.uploadTask(taskPackage, uploadData, new UploadTaskRequestListenerImpl(model, view, taskPackage));
  }
  
  @Override
  public void cancel() {
    // Guard so that only the first cancel reaches the server.
    if (isCanceled()) {
      // Already canceled.
      return;
    }
    
    super.cancel();
    
    // Cancel server-side communication if any.
    serverRequestsHandler.cancelUploadTask();
  }
  
  @Override
  public void cannotPackageFileWarn(URL reviewFileURL) {
    // The warning is attached to the local task entry under its title and does not stop the
    // upload.
    view.getErrorsHandler().addWarning(
        MessageFormat.format(
            MessagesProvider.getInstance().getMessage("cannot_package_file"), 
            URLUtil.getDescription(reviewFileURL)),
        OperationType.UPLOAD_TASK,
        null,
        LocalTask.LOCAL_TASK_ID,
        model.getLocalTask().getTitle());
  }
  
  /**
   * The upload is stopped first. The failure is then shown as an upload-task error that wraps the
   * packager exception.
   */
  @Override
  public void packageFailed(TaskPackagerException ex) {
    // Stop upload.
    cancelTaskUpload.run();
    
    // Show error 
    view.getErrorsHandler().handleServerRequestException(
        // Memorize error as packaging error.
        new ServerOperationException(
            OperationType.UPLOAD_TASK,
            ex.getMessage(),
            ex,
            -1),
        LocalTask.LOCAL_TASK_ID,
        model.getLocalTask().getTitle(),
        true);
  }
}
