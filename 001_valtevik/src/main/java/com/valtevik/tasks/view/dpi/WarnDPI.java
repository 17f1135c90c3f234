package com.valtevik.tasks.view.dpi;

import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;

import java.util.Calendar;

/**
 * A warning of a task operation, shown in the results view.
 */
public class WarnDPI extends ResultsViewDPI {
  /**
   * The operation that gave the warning.
   */
  private final OperationType operationType;

  /**
   * Constructor.
   * 
   * @param taskID The ID of the task the warning is about.
   * @param taskSummary The task summary.
   * @param ex The exception, may be <code>null</code>.
   * @param warningMessage The warning, or <code>null</code> to use the exception message.
   * @param operationType The operation that gave the warning.
   */
  public WarnDPI(String taskID, String taskSummary, ServerOperationException ex, String warningMessage,
      OperationType operationType) {
    super(taskID, taskSummary, ex, false, Calendar.getInstance().getTimeInMillis(), SEVERITY_WARN);
    this.operationType = operationType;
    setMessage(ResultsViewDPIUtil.getWarnDescription(ex, operationType, warningMessage));
  }

  /**
   * @return The operation that gave the warning.
   */
  @Override
  public OperationType getOperationType() {
    return operationType;
  }
}
