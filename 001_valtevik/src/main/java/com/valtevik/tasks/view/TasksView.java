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
   * @param taskIDToSelect Selected task's Id.
   * @param recreateTasksPanels <code>true</code> if the tasks panels should be created again.
   * @param tasks The list of tasks.
   */
  void relayoutTasks(String taskIDToSelect, boolean recreateTasksPanels, List<Task> tasks);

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
   * @param localTask The local task.
   */
  void relayoutLocalTask(LocalTask localTask);
  
  /**
   * Bring the local task in focus.
   * 
   * @param reviewFilesToHighlight The URLs of the review files to focus
   */
  void focusLocalTask(List<URL> reviewFilesToHighlight);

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
   * @param connected <code>true</code> if connected <code>false</code> otherwise
   */
  void updateView(boolean connected);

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
   * @param userEmail The user email.
   */
  void displayUserInformationInPanel(String userName, String userEmail);
  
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
   * @param status The status label to be set.
   * @param temporaryStatus <code>true</code> if the label is temporary.
   * @param icon New icon URL.
   * @param renderStatus <code>true</code> if the status is to be rendered.
   */
  public void updateTestConnectionStatus(String status, boolean temporaryStatus, String icon, boolean renderStatus);

  /**
   * Update the view for end of test connection.
   * 
   * @param testInfo The test connection information.
   */
  public void updateForEndTestConnection(TestServerConnectionInfo testInfo);
}
