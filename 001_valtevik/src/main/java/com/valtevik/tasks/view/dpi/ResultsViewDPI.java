package com.valtevik.tasks.view.dpi;

import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;

import java.util.Objects;

import ro.sync.document.DocumentPositionedInfo;

/**
 * A problem of a task operation, shown in the results view.
 */
public class ResultsViewDPI extends DocumentPositionedInfo {
  /**
   * The ID of the task the problem is about.
   */
  private final String taskID;
  /**
   * The exception, may be <code>null</code>.
   */
  protected final ServerOperationException ex;
  /**
   * <code>true</code> if the operation was not requested by the user.
   */
  protected final boolean automaticOperation;
  /**
   * When the problem was recorded, in milliseconds.
   */
  protected final long creationTime;

  /**
   * Constructor.
   * 
   * @param taskID The ID of the task the problem is about.
   * @param taskSummary The task summary, the first message.
   * @param ex The exception, may be <code>null</code>.
   * @param automaticOperation <code>true</code> if the operation was not requested by the user.
   * @param creationTime When the problem was recorded, in milliseconds.
   * @param severity The severity.
   */
  public ResultsViewDPI(String taskID, String taskSummary, ServerOperationException ex,
      boolean automaticOperation, long creationTime, int severity) {
    super(severity, taskSummary);
    this.taskID = taskID;
    this.ex = ex;
    this.automaticOperation = automaticOperation;
    this.creationTime = creationTime;
  }

  /**
   * @return The ID of the task the problem is about.
   */
  public String getTaskID() {
    return taskID;
  }

  /**
   * @return <code>true</code> if the operation was not requested by the user.
   */
  public boolean isAutomaticOperation() {
    return automaticOperation;
  }

  /**
   * @return The operation that failed, <code>null</code> when unknown.
   */
  public OperationType getOperationType() {
    return ex == null ? null : ex.getOperationType();
  }

  /**
   * @param dpi Another problem.
   * 
   * @return <code>true</code> if it is the same problem of the same task and operation, recorded
   *         at another time.
   */
  public boolean isSimilarWith(ResultsViewDPI dpi) {
    return dpi != null
        && Objects.equals(taskID, dpi.taskID)
        && getOperationType() == dpi.getOperationType()
        && automaticOperation == dpi.automaticOperation
        && (ex == null ? dpi.ex == null : dpi.ex != null
            && ex.getHttpResponseCode() == dpi.ex.getHttpResponseCode()
            && Objects.equals(ex.getExceptionDetails(), dpi.ex.getExceptionDetails()));
  }
}
