/*
 * Turns a failed server operation into an entry for the plugin's Results view tab. The constructor
 * stamps the entry with the current time and derives a plain-text and an HTML description from the
 * exception through ResultsViewDPIUtil. getReport rebuilds a longer multi-line text that includes
 * the stack trace, and isSimilarWith lets ServerRequestsErrorsUtil drop a repeated automatic
 * get-tasks error before adding the new one.
 */
package com.valtevik.tasks.view.dpi;

import com.valtevik.tasks.ReviewContributeTasksPlugin;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.ui.MessagesProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import ro.sync.exml.plugin.PluginDescriptor;

public class ErrorDPI extends ResultsViewDPI {

  /**
   * Both descriptions reuse the creationTime inherited from ResultsViewDPI, so the plain and HTML
   * texts show the same timestamp; ex must not be null, because getErrorDescription reads its
   * operation type.
   */
  public ErrorDPI(String taskID, String taskSummary, ServerOperationException ex, boolean automaticOperation) {
    super(taskID,taskSummary, ex, automaticOperation,Calendar.getInstance().getTimeInMillis(), 2);
    setMessage(ResultsViewDPIUtil.getErrorDescription(ex, taskSummary, false, automaticOperation, creationTime));
    setHtmlMessageFragment(ResultsViewDPIUtil.getErrorDescription(ex, taskSummary, true, automaticOperation, creationTime));
  }
  
  /**
   * Builds a header of version, time, operation label and server address, then adds one line each
   * for non-empty exception details, a positive HTTP code and a non-empty server response; an
   * original exception's full stack trace follows after a blank line.
   */
  public String getReport() {
    StringBuilder report = new StringBuilder();
    PluginDescriptor descriptor = ReviewContributeTasksPlugin.getInstance().getDescriptor();
    report.append("ERROR ").append("[").append(descriptor.getVersion()).append("]");
    String timeString = ResultsViewDPIUtil.createExceptionTimeString(creationTime);
    if(timeString != null && !timeString.isEmpty()) {
      report.append("[").append(timeString).append("] ");
    }
    String operationTag = ResultsViewDPIUtil.getOperationTag(getOperationType(), automaticOperation);
    if(operationTag != null) {
      report.append("[");
      report.append(MessagesProvider.getInstance().getMessage(operationTag));
      report.append("] ");
    }
    report.append(MessagesProvider.getInstance().getMessage("server_address"));
    report.append(": ");
    report.append(ReviewContributeTasksPluginExtension.getCurrentServerURL());
    report.append("\n");
    // A null exception leaves the report at the header line alone.
    if(ex != null) {
      String exceptionDetails = ex.getExceptionDetails();
      if(exceptionDetails != null && !exceptionDetails.isEmpty()) {
        report.append(exceptionDetails).append("\n");
      }
      if(ex.getHttpResponseCode() > 0) {
        report.append(MessagesProvider.getInstance().getMessage("server_response_code"));
        report.append(": ");
        report.append(ResultsViewDPIUtil.getHttpResponseCodeDescription(ex.getHttpResponseCode()));
        report.append("\n");
      }
      if (ex.getHttpResponseFromServer() != null && !ex.getHttpResponseFromServer().isEmpty()) {
        report.append(MessagesProvider.getInstance().getMessage("server_response"));
        report.append(": ");
        report.append(ex.getHttpResponseFromServer());
        report.append("\n");
      }
      if (ex.getOriginalException() != null) {
        StringWriter stacktrace = new StringWriter();
        ex.getOriginalException().printStackTrace(new PrintWriter(stacktrace));
        report.append("\n").append(stacktrace.toString());
      }
    }
    return report.toString();
  }
  
  /**
   * Only another error can match, so a warning never replaces an error even when the inherited
   * comparison would accept it.
   */
  @Override
  public boolean isSimilarWith(ResultsViewDPI dpi) {
    return dpi instanceof ErrorDPI && super.isSimilarWith(dpi);
  }

}
