package com.valtevik.tasks.controller;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.features.FeatureKeys;
import com.valtevik.features.FeatureToggle;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.ReviewContributeTasksPlugin;
import com.valtevik.tasks.connection.ServerRequestsHandler;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.exception.ServerRequestException;
import com.valtevik.tasks.connection.operation.listener.ConnectionRequestListener;
import com.valtevik.tasks.connection.operation.listener.MergeTaskRequestListener;
import com.valtevik.tasks.connection.operation.listener.RetrieveTasksRequestListener;
import com.valtevik.tasks.connection.operation.listener.ServerRequestListener;
import com.valtevik.tasks.packager.TaskPackager;
import com.valtevik.tasks.ui.AWTUtil;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.UserInteractionHelper;
import com.valtevik.tasks.view.MergeOperationProgressDialog;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.TasksView;
import com.valtevik.tasks.view.dpi.ResultsViewDPI;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Coordinates the tasks view with the server. It keeps the remote task list current either by
 * polling with a timer or through notifications, and runs one merge at a time. It also drives the
 * local task's edit, upload and cancel steps.
 */
public class TasksPanelController implements TasksOperationsHandler {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(TasksPanelController.class.getName());
  
  /**
   * Notifications controller.
   */
  private final NotificationsController notificationsController;
  /**
   * Used to retrieve tasks and perform operations on tasks.
   */
  private final ServerRequestsHandler serverRequestsHandler;

  /**
   * The tasks view.
   */
  private final TasksView view;

  
  private TaskUploadProgressUpdater taskUploadProgressUpdater;

  /**
   * The comparator used to sort the tasks before they are displayed on the
   * screen.
   */
  private static final Comparator<Task> TASKS_COMPARATOR = new TasksComparator();

  /**
   * Flag telling if the plugin's application is active or not.
   */
  private AtomicBoolean applicationIsActive = new AtomicBoolean(false);

  /**
   * <code>true</code> if a merge operation is in progress.
   */
  private boolean mergeOperationInProgress = false;
  
  /**
   * The Ids of the tasks to be removed.
   * They are used to remove the tasks during the next refresh.
   */
  private final List<String> tasksToRemove = new ArrayList<>(1);
  /**
   * Data model for tasks.
   */
  private final TasksListModel model;

  /**
   * The timer that refreshes the list of remote tasks.
   */
  private final Timer refreshRemoteTasksTimer = createTimer();

private LocalTaskHandler localTaskHandler;
/**
 * <code>true</code> if we we have a successful connect.
 */
private AtomicReference<Boolean> connectedOnce = new AtomicReference<Boolean>(false);

  /**
   * Constructor.
   * 
   * @param viewAccess
   *          Provides access to the view.
   * @param serverRequestsHandler
   *          Object used to get tasks and to execute operations on tasks.
   */
  public TasksPanelController(TasksView viewAccess, ServerRequestsHandler serverRequestsHandler) {
    this.view = viewAccess;
    this.model = new TasksListModel(view);
    this.localTaskHandler = new LocalTaskHandler(view, model);
    this.serverRequestsHandler = serverRequestsHandler;
    // The timer field already exists at this point, but its start override reads
    // notificationsController, so nothing may start the timer before this assignment.
    this.notificationsController = createNotificationsController();
    // Keeps the timer firing every delay until it is stopped, rather than firing once.
    this.refreshRemoteTasksTimer.setRepeats(true);
  }

  /**
   * The default period is 60000 ms (one refresh per minute) until the server supplies another
   * through setAutoRefreshTime. This is called from a field initializer, so it runs before the
   * constructor body; the anonymous timer must not use notificationsController until start or
   * restart is called.
   */
  protected Timer createTimer() {
    return new Timer(PluginConstants.REFRESH_TASKS_DELAY, e -> refreshRemoteTasks(null)) {
      private static final long serialVersionUID = 1L;

      @Override
      public void start() {
        // Start the timer is we are not using notification protocol
        boolean startTimer = !notificationsController.isConnected()
            && serverRequestsHandler.isConnected()
            && applicationIsActive.get();
        if (startTimer) {
          if (logger.isDebugEnabled()) {
            logger.debug("Start refresh remote tasks timer : " + startTimer);
          }
          super.start();
        }
      }

      @Override
      public void restart() {
        // Start the timer is we are not using notification protocol
        boolean startTimer = !notificationsController.isConnected()
            && serverRequestsHandler.isConnected()
            && applicationIsActive.get();
        if (startTimer) {
          if (logger.isDebugEnabled()) {
            logger.debug("Restart refresh remote tasks timer : " + startTimer);
          }
          super.restart();
        }
      }
    };
  }

  /**
   * @return A notification controller.
   */
  @VisibleForTesting
  protected NotificationsController createNotificationsController() {
    // Each notification triggers a full refresh (null single task) instead of patching the model
    // from the message arguments.
    return new NotificationsController() {
        @Override
        public void handleNotAllowedCallback(List<String> notAllowedTopicsIds) {
          // Tasks the user may no longer see are dropped from the model, and their notification
          // subscriptions are removed.
          removeTasks(notAllowedTopicsIds);
        }

        @Override
        public void handleConnected() {
          // Notifications replace polling, so the refresh timer is no longer needed.
          refreshRemoteTasksTimer.stop();
          
          // One immediate refresh picks up changes made while the list was not being refreshed.
          refreshRemoteTasks(null);
        }

        @Override
        public void handleMessageOnUserTasksTopic(Object ...args) {
          refreshRemoteTasks(null);
        }
        
        @Override
        public void handleMessageOnTaskTopic(String taskId, Object ...args) {
          refreshRemoteTasks(null);
        }

        @Override
        public void handleDisconnected() {
          // Fall back to polling.
          refreshRemoteTasksTimer.start();
          logger.debug("Handle disconnect from notifications server");
        }
      };
    }
    
  /**
   * Cancels connecting (if in such a state).
   */
  public void cancelConnect() {
    if (logger.isDebugEnabled()) {
      logger.debug("Cancel connecting to server.");
    }
    boolean canceled = serverRequestsHandler.cancelConnect();
    if (canceled) {
      relayoutConnectionPanel();
    }
  }
  
  /**
   * Disconnect from the server.
   * 
   * @param clearErrors if true, clear errors from the view.
   * @param reconfigureView if true, reconfigure the tasks view.
   */
  public void disconnect(boolean clearErrors, boolean reconfigureView) {
    // The timer is stopped first so that no poll fires against a handler that is being
    // disconnected.
    refreshRemoteTasksTimer.stop();
    serverRequestsHandler.disconnect();
    notificationsController.disconnect();
    if (clearErrors) {
      view.getErrorsHandler().clearErrors();
    }
    if (reconfigureView) {
      reconfigureTasksView(false);
    }
  }


  /**
   * Check the current connections status for Task view display.
   */
  public void reconfigureTasksView(boolean fromUserRequest) {
    boolean shouldInitialize = serverRequestsHandler.shouldInitializeConnection();
    if (shouldInitialize) {
      // Requested the first time, the plugin was not yet initialized. The connection properties are 
      // retrieved from the plugin preferences and the state is updated.
      if (logger.isDebugEnabled()) {
        logger.debug("Initialize");
      }
      connectToServer();
    } else {
      boolean connected = isConnected();
      view.updateView(connected);
      if (connected) {
        // No selection ID is passed, so the full refresh does not try to select a specific task.
        refreshRemoteTasks(null, fromUserRequest, false, null, false);
      } else {
        model.clear();
      }
    }
  }

  /**
   * Connects to the server if it is possible.
   */
  public void connectToServer() {
    view.getErrorsHandler().clearErrors();
    
    view.switchToWaitingForConnection();
    ConnectionRequestListener requestListener = new ConnectToServerConnectionRequestListener(
        view, refreshRemoteTasksTimer, this::relayoutConnectionPanel, this::connectedCallback);

    // Send the request.
    serverRequestsHandler.connect(requestListener);
  }
  
  /**
   * Records the first successful connection. The feature configuration and notifications setup run
   * on a separate thread so the caller is not blocked. If the feature configuration fails, the
   * error is logged and the notifications check still runs against whatever state FeatureToggle
   * has.
   */
  private void connectedCallback() {
    this.connectedOnce.set(true);
    new Thread(() -> {
      try {
        String featuresConfigURL = serverRequestsHandler.getFeaturesConfigFile();
        FeatureToggle.init(featuresConfigURL);
      } catch (Exception e) {
        logger.error("Cannot fetch features config file." + e, e);
      }

      if (FeatureToggle.isEnabled(FeatureKeys.REAL_TIME_NOTIFICATIONS)) {
        try {
          notificationsController.initNotifications(serverRequestsHandler);
        } catch (Exception e1) {
          logger.error(e1, e1);
        }
      } else {
        logger.debug("Notifications Feature is disable.");
      }
    }).start();

  }

  /**
   * Relayout the connection panel.
   */
  private void relayoutConnectionPanel() {
    view.refreshConnectionPanel();
    // Once the connection is up, the view is reconfigured so that the task list gets loaded.
    if (isConnected()) {
      reconfigureTasksView(false);
    }
  }


  /**
   * Delete a task.
   * 
   * @param taskToRemove
   *          The task to remove.
   */
  public void deleteTask(RemoteTask taskToRemove) {
    String deletedTaskID = taskToRemove.getID();
    // Filter it out of the next retrieved task list.
    tasksToRemove.add(deletedTaskID);
    model.remove(taskToRemove);
    
    //Remove notification for deleted tasks
    logger.debug("deleteTask. conntected to notif: " +  notificationsController.isConnected());
    // Stops notifications for the deleted task.
    notificationsController.remove(deletedTaskID);
    
    serverRequestsHandler.deleteTask(deletedTaskID, new ServerRequestListener() {
      @Override
      public void requestFailed(ServerRequestException ex) {
        logger.error("requestFailed " + ex, ex);
        // Reinsert it in the received list: the next retrieved list no longer filters it out.
        tasksToRemove.remove(deletedTaskID);
        refreshRemoteTasks(null, false, false, null, false);
        view.getErrorsHandler().handleServerRequestException(ex, deletedTaskID, 
            taskToRemove.getSummary(), true);
      }
      
      @Override
      public void requestEnded(boolean canceled, boolean exceptionThrown) {
        logger.debug("requestEnded. canceled: " + canceled + "; exceptionThrown: " + exceptionThrown);
      }
      
      @Override
      public void presentWarning(ServerOperationException ex) {
        logger.debug("presentWarning " + ex, ex);
      
        view.getErrorsHandler().addWarning(ex.getExceptionDetails(), OperationType.DELETE_TASK, ex, 
            deletedTaskID, taskToRemove.getSummary());
      }
      
      @Override
      public void beforeRequestStarted() {
        logger.debug("beforeRequestStarted");
        
        view.getErrorsHandler().removeError(taskToRemove.getID());
      }
    });
  }

  /**
   * Refresh task.
   */
  public void refreshRemoteTasks(String singleTask) {
    if (logger.isDebugEnabled()) {
      logger.debug("Refresh remote tasks. Single task \"" + singleTask +"\"");
    }
    // Keeps the currently selected task selected, or none if nothing is selected.
    refreshRemoteTasks(view.getSelectedTaskId().orElse(null), false, false, singleTask, false);
  }

  /**
   * Get the list of tasks from server.
   * 
   * @param taskIDToSelect              The ID of the task to select in the view list.
   * @param fromUserRequest             Whether the request to get tasks was initiated by the user (<code>false</code> if it was initiated
   *                                    "behind the scenes" by the plugin).
   * @param forceRefresh                <code>true</code> to refresh even if a merge operation is in progress.
   * @param idOfTaskToUpdate            The ID of the single task to update, or <code>null</code> to refresh all tasks.
   * @param clearLocalTask              <code>true</code> to clear the local task.
   * 
   * @return <code>true</code> if the refresh operation is started.
   */
  public boolean refreshRemoteTasks(
      String taskIDToSelect,
      boolean fromUserRequest, 
      boolean forceRefresh, 
      String idOfTaskToUpdate, 
      boolean clearLocalTask) {
    if (logger.isTraceEnabled()) {
      logger.debug(
          String.format("refreshRemoteTasks(taskIDToSelect:%s, singleTask:%s) ", taskIDToSelect, idOfTaskToUpdate),
          new Exception());
    }
    
    boolean refreshStarted = false;
    // While a merge is in progress, refreshes are skipped and false is returned, unless
    // forceRefresh is set.
    if (!mergeOperationInProgress || forceRefresh) {
      refreshStarted = true;
      view.setRefreshTasksInProgressIcon(true);
      serverRequestsHandler.getTasks(idOfTaskToUpdate, new RetrieveTasksRequestListener() {
        @Override
        public void requestFailed(ServerRequestException ex) {
          // Errors for the whole list are keyed under TasksPanel.ALL_TASKS_ID, and
          // beforeRequestStarted removes only that key.
          view.getErrorsHandler().handleServerRequestException(ex, TasksPanel.ALL_TASKS_ID, null, fromUserRequest);
        }
        
        @Override
        public void requestEnded(boolean canceled, boolean exceptionThrown) {
          // A successful retrieval clears the local task in tasksRetrieved. This branch covers
          // cancellation and failure, so the local task is cleared on every outcome when
          // clearLocalTask is set.
          if (clearLocalTask) {
            if (canceled || exceptionThrown) {
              // Clear the local task if there was an exception (as in the case when you cancel task upload).
              model.getLocalTask().clear();
              view.relayoutLocalTask(model.getLocalTask());
            }
          }
          
          view.setRefreshTasksInProgressIcon(false);
        }
        
        @Override
        public void beforeRequestStarted() {
          view.getErrorsHandler().removeError(TasksPanel.ALL_TASKS_ID);
        }
        
        @Override
        public void tasksRetrieved(List<RemoteTask> remoteTasks) {
          if (logger.isDebugEnabled()) {
            logger.debug("retrieved remoteTasks size : " + (remoteTasks != null ? remoteTasks.size() : 0));
          }
          
          if (clearLocalTask) {
            LocalTask localTask = model.getLocalTask();
            localTask.clear();
            view.relayoutLocalTask(localTask);
          }
          
          // A null list leaves the model and tasksToRemove untouched.
          if (remoteTasks != null) {
            // This removes items from the received list in place, so the listener must hand over a
            // mutable list.
            remoteTasks.removeIf(rt->tasksToRemove.contains(rt.getID()));
            tasksToRemove.clear();
            Collections.sort(remoteTasks, TASKS_COMPARATOR);
            if (idOfTaskToUpdate == null) {
              logger.debug("Clear all and add new remote ones ");
              model.setRemoteTasks(remoteTasks, taskIDToSelect);
            } else {
              logger.debug("Update a single task");
              // Expects the list to hold the requested task as its first element; a single-task
              // response must not be empty.
              model.updateTask(remoteTasks.get(0), taskIDToSelect);
            }
          }

          // Notification subscriptions are only reconciled against a full list, because a
          // single-task list does not represent every task.
          if (idOfTaskToUpdate == null && remoteTasks != null) {
            notificationsController.handleNotifications(remoteTasks);
          }
        }
        
        @Override
        public void presentWarning(ServerOperationException ex) {
          view.getErrorsHandler().addWarning(ex.getExceptionDetails(), OperationType.GET_TASKS, ex, TasksPanel.ALL_TASKS_ID, null);
        }

        @Override
        public void setRefreshTime(int refreshTime) {
          // Lets the server dictate the polling interval.
          setAutoRefreshTime(refreshTime);
        }
      });
    }
    
    return refreshStarted;
  }

  /**
   * Used to signal the controller that the application became active.
   * 
   * @param forceReconfigureTasks <code>true</code> to revalidate the connection and reconfigure the view.
   */
  public void windowActivated(boolean forceReconfigureTasks) {
    applicationIsActive.set(true);

    // The connection status may have changed while the application was
    // inactive.
    if (isConnected() || forceReconfigureTasks) {
      reconfigureTasksView(false);
    }
    
    // Starting the timer is still subject to its checks; it does nothing when notifications are
    // connected.
    if (isConnected()) {
      // Starts the timer and/or get tasks from server
      refreshRemoteTasksTimer.start();
      notificationsController.activeStateChanged(true);
    }
  }

  /**
   * Used to signal to the controller that the application was deactivated.
   */
  public void windowDeactivated() {
    applicationIsActive.set(false);
    
    if (serverRequestsHandler.isConnected()) {
      // Inform the server that we are inactive
      notificationsController.activeStateChanged(false);
    }
  }

  /**
   * @return <code>true</code> if we are currently connected to the server.
   */
  public boolean isConnected() {
    return serverRequestsHandler.isConnected();
  }

  /**
   * Set the auto refresh time
   * 
   * @param refreshTime The auto refresh time in milliseconds.
   */
  public void setAutoRefreshTime(int refreshTime) {
    // Zero, negative and unchanged values are ignored. Otherwise each poll response would restart
    // the countdown and the timer might never fire. For example, a value of 30000 polls every 30
    // s, with the first poll 30 s after the change.
    if (refreshTime > 0 && refreshRemoteTasksTimer.getDelay() != refreshTime) {
      refreshRemoteTasksTimer.setDelay(refreshTime);
      refreshRemoteTasksTimer.setInitialDelay(refreshTime);
      refreshRemoteTasksTimer.restart();
    }
  }

  /**
   * Set if a merge operation is in progress or not.
   * 
   * @param status <code>true</code> if a merge operation is in progress.
   */
  public void setMergeOperationInProgress(boolean status) {
    this.mergeOperationInProgress = status;
  }
  
  /**
   * @return the user name used for the remote server login,
   *         or <code>null</code> if it is not available.
   */
  public String getUserName() {
    return serverRequestsHandler.getUserName();
  }

  /**
   * @return the email address of the currently logged-in user, or <code>null</code> if it called when no user is logged in.
   */
  public String getUserEmail() {
    return serverRequestsHandler.getEmail();
  }
  
  /**
   * @return the URL of the user profile. 
   * @throws ServerOperationException If the URL cannot be obtained.
   */
  public String getUserProfileURL() throws ServerOperationException {
    return serverRequestsHandler.getUserProfileURL();
  }

  /**
   * @return the connectionHandler
   */
  public ServerRequestsHandler getConnectionHandler() {
    return serverRequestsHandler;
  }

  /**
   * Get the changes from the server.
   * 
   * @param remoteTask The remote task.
   */
  public void getChanges(RemoteTask remoteTask) {
    // The flag is set synchronously before the request, so a second call is ignored. It is cleared
    // on failure, when the request ends, or when the dialog is cancelled. Refreshes are also
    // suppressed while it is set.
    if (!mergeOperationInProgress) {
      // A merge operation can not be started in the same time with
      // another one.
      mergeOperationInProgress = true;
      String taskID = remoteTask.getID();
      MergeOperationProgressDialog mergeProgress = createMergeProgressDialog();
      serverRequestsHandler.getChanges(taskID, new MergeTaskRequestListener() {
        @Override
        public void requestFailed(ServerRequestException ex) {
          view.getErrorsHandler().handleServerRequestException(ex, remoteTask.getID(),
              remoteTask.getSummary(), true);
          mergeOperationInProgress = false;
          if (mergeProgress != null) {
            AWTUtil.invokeLater(() -> mergeProgress.setVisible(false));
          }
        }
        
        @Override
        public void requestEnded(boolean canceled, boolean exceptionThrown) {
          mergeOperationInProgress = false;
          if (mergeProgress != null) {
            AWTUtil.invokeLater(() -> mergeProgress.setVisible(false));
          }
        }
        
        @Override
        public void beforeRequestStarted() {
          // Request cancelation for "refresh tasks" operation if any.
          serverRequestsHandler.cancelGetTasks();
          
          view.getErrorsHandler().removeError(remoteTask.getID());
          if (mergeProgress != null) {
            AWTUtil.invokeLater(() -> mergeProgress.setVisible(true));
          }
        }
  
        @Override
        public void updateProgressStatus(String status) {
          if (mergeProgress != null) {
            AWTUtil.invokeLater(() -> mergeProgress.setStatus(status));
          }
        }
        
        @Override
        public void mergeOperationWillStart() {
          if (mergeProgress != null) {
            AWTUtil.invokeLater(() -> {
              mergeProgress.setStatus(MessagesProvider.getInstance().getMessage("apply_merge_changes"));
              mergeProgress.setVisible(true);
            });
          }
        }
  
        @Override
        public void mergeOperationEnded() {
          if (mergeProgress != null) {
            AWTUtil.invokeLater(() -> {
              mergeProgress.setVisible(false);
              // Refresh the tasks and select this one
              refreshRemoteTasks(taskID, false, true, null, false);
            });
          }
        }
  
        @Override
        public void closeProgress() {
          AWTUtil.invokeLater(() -> mergeProgress.setVisible(false));
        }
        
        @Override
        public void mergeApplicationWillStart() {
          if (mergeProgress != null) {
            AWTUtil.invokeLater(() -> mergeProgress.setVisible(false));
          }
        }
        
        @Override
        public void presentWarning(ServerOperationException ex) {
          view.getErrorsHandler().addWarning(ex.getExceptionDetails(), OperationType.GET_CHANGES, ex, 
              remoteTask.getID(), remoteTask.getSummary());
        }
      });
    }
  }
  
  /**
   * Create a progress dialog to show the progress of the merge.
   * 
   * @return The progress dialog.
   */
  protected MergeOperationProgressDialog createMergeProgressDialog() {
    return new MergeOperationProgressDialog() {
      private static final long serialVersionUID = 1L;

      @Override
      public void doCancel() {
        // Cancel the merge operation.
        serverRequestsHandler.cancelMergeChanges();
        // The flag is cleared immediately on cancel rather than waiting for requestEnded.
        mergeOperationInProgress = false;
        setVisible(false);
      }
    };
  }
  
  
  /**
   * @return <code>true</code> if a notifications client is connected.
   */
  public boolean isConnectedToNotifServer() {
    return notificationsController.isConnected();
  }

  private void removeTasks(List<String> taskIds) {
    model.removeTasks(taskIds);
    for (String id : taskIds) {
      notificationsController.remove(id);
    }
  }

  /**
   * When connected, files are added only if a local task exists. When not connected, the remote
   * list is cleared and the files go straight into the local task without topic references.
   */
  public void addToTask(List<URL> reviewFiles, List<TopicReferenceInfo> referencesList) {
    if (isConnected()) {
      if (model.getLocalTask() != null) {
        view.scrollToLocalTaskVisible();
        localTaskHandler.addReviewFiles(reviewFiles, referencesList, false);
      }
    } else {
      model.clear();
      model.getLocalTask().addReviewFiles(reviewFiles, null);
      model.updateView();
    }
  }
  
  /**
   * Open a file
   * @param toOpen the file URL.
   */
  @Override
  public void openInEditor(URL toOpen) {
    view.openInEditor(toOpen);
  }
  
  /**
   * Cancel the local task.
   */
  @Override
  public void cancelLocalTask() {
    // The local task is discarded only after the user confirms.
    boolean cancelTask = UserInteractionHelper.showConfirmDialog(
        MessagesProvider.getInstance().getMessage("can_cancel_local_task_question"), 
        MessagesProvider.getInstance().getMessage("cancel_task"));
    if (cancelTask) {
      LocalTask localTask = model.getLocalTask();
      view.getErrorsHandler().removeError(localTask.getID());
      localTask.clear(); 
      view.relayoutLocalTask(model.getLocalTask());
    }
  }

  /**
   * Upload the local task.
   * 
   * @param referenceFilesProvider Provides the mapping between the local references and the URLs used by the server.
   */
  @Override
  public void uploadLocalTask(ReferenceFilesProvider referenceFilesProvider) {
    // Editors are asked to save before the files are packaged.
    view.askEditorsForSave();

    LocalTask localTask = model.getLocalTask();
    // Clears the previous upload error, both in the errors view and on the task, before a new
    // attempt.
    view.getErrorsHandler().removeError(LocalTask.LOCAL_TASK_ID);
    localTask.setErrorMessage(null);
    localTask.setUploading(true);
    view.relayoutLocalTask(localTask);
    // A new updater is created for each upload and kept so that cancelTaskUpload can reach the
    // current one.
    this.taskUploadProgressUpdater = new TaskUploadProgressUpdater(
        serverRequestsHandler, model, this.view, this::cancelTaskUpload);
    TaskPackager.packageTask(localTask.getTitle(), localTask.getRootMap(),
        localTask.getDitaval(), localTask.getReviewFiles(), referenceFilesProvider,
        taskUploadProgressUpdater, true, OperationType.UPLOAD_TASK);
  }

  /**
   * "Preview references" for a local task.
   */
  @Override
  public void previewLocalTaskReferences() {
    view.askEditorsForSave();

    LocalTask localTask = model.getLocalTask();
    view.getErrorsHandler().removeError(LocalTask.LOCAL_TASK_ID);
    localTask.setInProgress(false);
    view.relayoutLocalTask(localTask);
  }

  /**
   * Edit a local task.
   */
  @Override
  public void editLocalTask() {
    LocalTask localTask = model.getLocalTask();
    localTask.setInProgress(true);
    view.relayoutLocalTask(localTask);
  }

  /**
   * Cancel the upload of a task.
   */
  @Override
  public void cancelTaskUpload() {
    // The updater is null when no upload has been started yet.
    if (this.taskUploadProgressUpdater != null) {
      this.taskUploadProgressUpdater.cancel();
    }
    LocalTask localTask = model.getLocalTask();
    localTask.setUploading(false);
    view.relayoutLocalTask(localTask);
  }

  /**
   * Open a task in the browser.
   * 
   * @param remoteTask The remote task.
   */
  @Override
  public void openInBrowser(RemoteTask remoteTask) {
    try {
      serverRequestsHandler.openInBrowser(remoteTask.getID());
    } catch (ServerOperationException ex) {
      view.getErrorsHandler().handleServerRequestException(ex, null, null, true);
    } 
  }
  
  /**
   * Copy the link for the given task.
   * 
   * @param rTask Remote task.
   */
  @Override
  public void copyTaskLink(RemoteTask rTask) {
    try {
      String taskLink = serverRequestsHandler.getTaskLink(rTask.getID());
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
          new StringSelection(taskLink), null);
    } catch (ServerOperationException ex) {
      view.getErrorsHandler().handleServerRequestException(ex, null, null, true);
    } catch (Exception e) {
      logger.warn(e, e);
      UserInteractionHelper.showErrorDialog(e.getLocalizedMessage(), MessagesProvider.getInstance().getMessage("copy_task_link"));
    } 
  }
  
  
  /**
   * Show an error.
   * 
   * @param errorDPI Display info.
   */
  @Override
  public void showError(ResultsViewDPI errorDPI) {
    view.getErrorsHandler().selectError(errorDPI);
  }
  
  /**
   * Forward mouse events to tasks list
   * 
   * @param e The mouse event
   */
  @Override
  public void delegateMouseEventToTasksList(MouseEvent e) {
    view.delegateMouseEventToTasksList(e);
  }
  
  
  /**
   * Test if a task is in progress or not. A in progress task is the local task that is not empty.
   * 
   * @return <code>true</code> if there is a task than is in progress.
   * 
   */
  public boolean isTaskInProgress() {
    LocalTask localTask = model.getLocalTask();
    // A missing or empty local task is not in progress.
    return localTask != null && !localTask.isEmpty();
  }
  
  @VisibleForTesting
  public List<Task> getTasksForTesting() {
    return model.getTasks();
  }
  
  /**
   * Get task information.
   * 
   * @param index The index of the task in the list.
   * 
   * @return The task.
   */
  public Task getTaskInformation(int index) {
    Task task = null;
    List<Task> tasks = model.getTasks();
    // Returns null when the index is out of the list. The size is checked and the element read
    // while holding the list's monitor.
    synchronized (tasks) {
      if (index >= 0 && index < tasks.size()) {
        task = tasks.get(index);
      }
    }
    
    return task;
  }

  /**
   * View was resized.
   */
  public void viewResized() {
    model.updateView();
  }

  /**
   * @return Server connection status
   */
  public String getConnectionStatusHttpServer() {
    String serverUrl = serverRequestsHandler.getConnectionServerUrl();
    String connectionStatusMessage;
    if (serverUrl != null) {
      connectionStatusMessage = MessagesProvider.getInstance().getMessage("server_address") + ": " 
          + serverUrl + "\n"
          + MessageFormat.format(
          MessagesProvider.getInstance().getMessage("plugin_version"),
          ReviewContributeTasksPlugin.getInstance().getDescriptor().getVersion()) + "\n\n";
      try {
        // Make sure we have a valid connection
        serverRequestsHandler.getMe();

        String pollingStatus = MessagesProvider.getInstance()
            .getMessage(
                refreshRemoteTasksTimer.isRunning() ? "running" : "stopped");
        
        connectionStatusMessage += MessageFormat.format(MessagesProvider.getInstance().getMessage(
            "server_connection_status"),
            "HTTP(S)", MessagesProvider.getInstance().getMessage("Ok").toUpperCase()) 
            + "\n" + MessagesProvider.getInstance().getMessage("additional_information") + "\n       "
            + MessageFormat.format(
                MessagesProvider.getInstance().getMessage("polling"),
                pollingStatus);

      } catch (Exception e) {
        logger.error(e, e);
        connectionStatusMessage += 
            MessageFormat.format(
                MessagesProvider.getInstance().getMessage(
                    "server_connection_status"), 
                    "HTTP(S)",                    
                    MessagesProvider.getInstance().getMessage(
                        "not_connected"));
      }
    } else {
      connectionStatusMessage = MessageFormat.format(MessagesProvider.getInstance().getMessage(
          "please_connect_message"), PluginConstants.SERVER_NAME);
    }

    return connectionStatusMessage;
  }
  
  /**
   * @return Notifications server connection status
   */
  public String getConnectionStatusWsServer() {
    return notificationsController.getStatus();
  }
  
  @Override
  public LocalTaskHandler getLocalTaskHandler() {
    return localTaskHandler;
  }

  /**
   * @return true if in this session the controller was connected 
   *         to the server once.
   */
  public boolean hasConnectedOnce() {
    return connectedOnce.get();
  }
}
