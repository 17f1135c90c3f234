package com.valtevik.tasks.connection;

import com.valtevik.tasks.connection.datamapping.TaskDetails;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.listener.ConnectionRequestListener;
import com.valtevik.tasks.connection.operation.listener.MergeTaskRequestListener;
import com.valtevik.tasks.connection.operation.listener.RetrieveTasksRequestListener;
import com.valtevik.tasks.connection.operation.listener.ServerRequestListener;
import com.valtevik.tasks.connection.operation.listener.UploadTaskRequestListener;

import java.io.File;

/**
 * Handles the requests made to the server.
 */
public interface ServerRequestsHandler extends NotificationsServerRequestsHandler {
  
  /**
   * Initialize a connection with the server.
   * 
   * @param listener
   */
  void connect(
      ConnectionRequestListener listener);
  
  /**
   * Cancel a connect operation.
   * 
   * @return <code>true</code> if the cancel was succesful, <code>false</code> otherwise.
   */
  boolean cancelConnect();

  /**
   * Check if the connection procedure should be started.
   * 
   * @return <true> if the connection should be made and <false> otherwise. 
   */
  boolean shouldInitializeConnection();

  /**
   * @return <code>true</code> if the user is connected when the request was made, <code>false</code> otherwise.
   */
  boolean isConnected();

  /**
   * Disconnect from the server.
   */
  void disconnect();
  
  /**
   * @return The user name.
   */
  String getUserName();

  /**
   * @return The user e-mail address.
   */
  String getEmail();
  
  /**
   * @return Retrieves the user id.
   */
  @Override
  String getUserId();

  /**
   * Open the page of the given task in the default Browser instance.
   * 
   * @param taskID The ID of the task.
   */
  void openInBrowser(String taskID) throws ServerOperationException;

  /**
   * Retrieves user's profile URL.
   * 
   * @return user's profile URL if found, otherwise null.
   */
  String getUserProfileURL() throws ServerOperationException;

  /**
   * Retrieve the task with the given ID, or all the tasks of the user.
   * 
   * @param taskId         The ID of the retrieved task, or <code>null</code> for all the tasks.
   * @param listener       Listener to inform about the status of the fetch operation.
   */
  void getTasks(
      String taskId,
      RetrieveTasksRequestListener listener);
  
  /**
   * Cancel a get tasks operation in progress.
   */
  void cancelGetTasks();

  /**
   * Delete the task with the given ID from the server.
   * 
   * @param taskID The ID of the task.
   * @param listener The listener waiting for server's response.
   */
  void deleteTask(String taskID, ServerRequestListener listener);

  /**
   * Upload a task to the server.
   * 
   * @param packageZipFile The archive containing the task.
   * @param taskDetails    The details of the task.
   * @param listener       For listening how the operation was resolved.
   */
  void uploadTask(
      File packageZipFile, 
      TaskDetails taskDetails, 
      UploadTaskRequestListener listener);
  
  /**
   * Cancel the upload of a task.
   */
  void cancelUploadTask();
  
  /**
   * Get the updated files for a specified task, located in the Oxygen temporary folder.
   * 
   * @param taskID   The ID of the task for which we are doing the merge.
   * @param listener For listening how the operation was resolved.
   */
  void getChanges(
      String taskID, 
      MergeTaskRequestListener listener);

  /**
   * Cancel the merge operation.
   */
  void cancelMergeChanges();
  
  /**
   * Returns the feature configuration used on the authorization server.
   * 
   * @return the feature configuration used on the authorization server.
   * @throws Exception If it was not possible to retrieve the feature configuration.
   */
  String getFeaturesConfigFile() throws Exception;
  
  /**
   * Returns the response received from the URL : "&lt;auth server&gt;/&lt;context&gt;/api/me".
   * 
   * @return the response received from the URL : "&lt;auth server&gt;/&lt;context&gt;/api/me".
   * @throws Exception If it was not possible to retrieve the response.
   */
  String getMe() throws Exception;
  
  
  /**
   * @param taskID task id
   * @return link for navigating to the task in a web browser.
   * @throws Exception if there is any problem computing the link.
   */
  String getTaskLink(String taskID) throws Exception;
  
}
