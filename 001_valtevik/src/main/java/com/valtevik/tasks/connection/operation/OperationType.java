package com.valtevik.tasks.connection.operation;

/**
 * Names the server operation that failed. ServerOperationException carries it.
 */
public enum OperationType {
  
  /**
   * Connect operation.
   */
  CONNECT,
  /** 
   * Get tasks operation.
   */
  GET_TASKS,
  /**
   * Get changes operation.
   */
  GET_CHANGES,
  /**
   * Delete task operation.
   */
  DELETE_TASK, 
  /**
   * Disconnect operation.
   */
  DISCONNECT, 
  /**
   * Upload task operation.
   */
  UPLOAD_TASK;
  
}
