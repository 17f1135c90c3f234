package com.valtevik.tasks.view;

import com.valtevik.tasks.connectiontest.TestServerConnectionInfo;
import com.valtevik.tasks.controller.ErrorHandler;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;

import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.List;
import java.util.Optional;

/**
 *TasksView interface.
 */
public interface TasksView {

  /**
   * @return the ID of the selected task.
   */
  Optional<String> getSelectedTaskId();

  /**
   * Relayout the tasks.
   *
   * @param selectedTask Selected task's Id.
   * @param keepOldSelection <code>true</code> if the old selection should be kept.
   * @param tasks The list of tasks.
   */
  void relayoutTasks(String selectedTask, boolean keepOldSelection, List<Task> tasks);

  /**
   * Set the refresh in progress icon.
   * @param inProgress <code>true</code> if it is in progress.
   */
  void setRefreshTasksInProgressIcon(boolean inProgress);

  /**
   * @return the ErrorsHandler.
   */
  ErrorHandler getErrorsHandler();

  /**
   * Scroll to the local selection.
   */
  void scrollToLocalTaskVisible();

  /**
   * Relayout the local task.
   * 
   * @param tab The local task.
   */
  void relayoutLocalTask(LocalTask tab);
  
  /**
   * Bring the local task in focus.
   * 
   * @param uri The URIs to focus
   */
  void focusLocalTask(List<URL> uri);

  /**
   * Ask the editors for save.
   */
  void askEditorsForSave();
  
  /**
   * Clear the user information.
   */
  void clearUserInformation();
  
  /**
   * Update the view.
   * 
   * @param layoutAttachedTasks <code>true</code> to do a layout of the tasks list. 
   * NOTE: For better performance use only when it is needed.
   */
  void updateView(boolean layoutAttachedTasks);

  /**
   * Switch to waiting for authorization.
   */
  void switchToWaitingForAuthorization();

  /**
   * Switch to waiting for connection.
   */
  void switchToWaitingForConnection();

  /**
   * Clear the error message area.
   */
  void clearErrorMessageArea();

  /**
   * Display the user information in the connection panel
   * @param userName The user name
   * @param serverConnectedTo The server to connected to.
   */
  void displayUserInformationInPanel(String userName, String serverConnectedTo);
  
  /**
   * Refresh the connection panel.
   */
  void refreshConnectionPanel();
  
  /**
   * Delegate the event to the tasks list. 
   * @param mouseEvent The mouse event.
   */
  void delegateMouseEventToTasksList(MouseEvent mouseEvent);

  /**
   * Open the location in an editor from a warning icon.
   */
  void openInEditor(URL url);

  /**
   * Switch to test connection status
   */
  void switchToWaitingForTestServerConnection();
  
  /**
   * Update the test connection status.
   * 
   * @param log The log.
   * @param showWarnIcon <code>true</code> if the icon for the warning should be displayed.
   * @param url The url of the warning.
   * @param isError <code>true</code> if the status is about an error.
   */
  public void updateTestConnectionStatus(String log, boolean showWarnIcon, String url, boolean isError);

  /**
   * Update the view for end of test connection.
   * 
   * @param testInfo The test connection information.
   */
  public void updateForEndTestConnection(TestServerConnectionInfo testInfo);
}
