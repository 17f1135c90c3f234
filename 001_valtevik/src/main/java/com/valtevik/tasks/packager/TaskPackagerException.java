package com.valtevik.tasks.packager;

/**
 * Exception thrown when an error occur during the task packaging process.
 */
public class TaskPackagerException extends Exception{

  /**
   * Constructor.
   * 
   * @param message Exception message.
   * @param cause   Cause.
   */
  public TaskPackagerException(String message, Throwable cause) {
    // The cause can be null, since callers pass another exception's cause.
    super(message, cause);
  }
}
