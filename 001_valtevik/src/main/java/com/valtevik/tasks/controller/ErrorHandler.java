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
   * @param localProjectURLString The identification for the item to
   * be removed.
   */
  void removeError(String localProjectURLString);

  /**
   * Handle exceptions related to server operations.
   * 
   * @param ex The exception catched at server operation.
   * @param serverUrlStr The server URL.
   * @param projectKey Used for logging purposes. 
   * @param showDialog <code>true</code> to show the dialog for errors or
   * just add the error.
   */
  void handleServerRequestException(ServerRequestException ex, String serverUrlStr, String projectKey, boolean showDialog);
  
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
   * @param serverUrlString The Tasks Plugin url this warning is related to.
   * @param secureId Secure ID of the item.
   */
  void addWarning(
      String details,
      OperationType operationType,
      ServerOperationException operationError,
      String serverUrlString,
      String secureId);
}
