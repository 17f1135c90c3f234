package com.valtevik.tasks.controller;

import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.exception.ServerRequestException;
import com.valtevik.tasks.view.dpi.ResultsViewDPI;

/**
 * Handles errors in the Tasks Plugin workspace, such as server errors.
 */
public interface ErrorHandler {
  /**
   * Removes the items from the errors section.
   * 
   * @param taskID The ID of the task whose items are to be removed.
   */
  void removeError(String taskID);

  /**
   * Handle exceptions related to server operations.
   * 
   * @param ex The exception catched at server operation.
   * @param taskID The ID of the task the error belongs to.
   * @param taskSummary The summary of the task.
   * @param showDialog <code>true</code> to show the dialog for errors or
   * just add the error.
   */
  void handleServerRequestException(ServerRequestException ex, String taskID, String taskSummary, boolean showDialog);
  
  /**
   * Select the displayed result view.
   * 
   * @param detailsView The result view.
   */
  void selectError(ResultsViewDPI detailsView);

  /**
   * Clear all errors.
   */
  void clearErrors();

  /**
   * Adds a warning.
   * 
   * @param details         The message from the server of the warning.
   * @param operationType   The operation that generated the error.
   * @param operationError  The feedback from the server related to the error.
   * @param taskID          The ID of the task this warning is related to.
   * @param taskSummary     The summary of the task.
   */
  void addWarning(
      String details,
      OperationType operationType,
      ServerOperationException operationError,
      String taskID,
      String taskSummary);
}
