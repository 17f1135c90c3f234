/*
 * Builds the text shown for warning and error entries in the Results view. Each description starts
 * with an optional bracketed timestamp and a bracketed, localized operation label, then the
 * message. getErrorDescription can emit either plain text or HTML split into div blocks. Message
 * keys are resolved through MessagesProvider, and the helpers for the operation label, HTTP status
 * phrase and timestamp are shared with ErrorDPI.getReport.
 */
package com.valtevik.tasks.view.dpi;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.ui.MessagesProvider;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ResultsViewDPIUtil {

  /**
   * Wraps each logical line only when HTML output is requested.
   */
  private static final String DIV = "<div>";
  private static final String END_DIV = "</div>";
  
  /**
   * Date format used in exception messages.
   */
  public static final String DATE_FORMAT = "MMM dd h:mm:ss aa yyyy";

  /**
   * Only static helpers live here; the private constructor blocks instantiation.
   */
  private ResultsViewDPIUtil() {
  }
  
  /**
   * Stamps the warning with the time of this call rather than a stored creation time, and never
   * uses the automatic-refresh label. A non-null warnMessage wins; otherwise the original
   * exception's message is used, and if neither exists only the prefixes remain, for example
   * "[time] [label] ".
   */
  public static String getWarnDescription(ServerOperationException ex, OperationType operationType, String warnMessage) {
    String operationTag = getOperationTag(operationType, false);
    StringBuilder description = new StringBuilder();
    String timeString = createExceptionTimeString(Calendar.getInstance().getTimeInMillis());
    if(timeString != null && !timeString.isEmpty()) {
      description.append("[").append(timeString).append("] ");
    }
    if(operationTag != null) {
      description.append("[");
      description.append(MessagesProvider.getInstance().getMessage(operationTag));
      description.append("] ");
    }
    if (warnMessage != null) {
      description.append(warnMessage);
    } else {
      if(ex != null && ex.getOriginalException() != null){
        String message = ex.getOriginalException().getMessage();
        if(message != null) {
          description.append(message);
        }
      }
    }
    return description.toString();
  }

  /**
   * Maps an operation type to a MessagesProvider key; GET_TASKS is the only type whose key depends
   * on automaticOperation. Any unlisted type yields an empty string, never null, and a null
   * operationType throws NullPointerException from the switch.
   */
  static String getOperationTag(OperationType operationType, boolean automaticOperation) {
    String operationTag = "";
    switch (operationType) {
      case CONNECT:
        operationTag = "connect_button_text";
        break;
      case DELETE_TASK:
        operationTag = "delete_task";
        break;
      case GET_CHANGES:
        operationTag = "get_changes";
        break;
      case GET_TASKS:
        if(automaticOperation) {
          operationTag = "automatic_refresh";
        } else {
          operationTag = "refresh_tasks";
        }
        break;
      case UPLOAD_TASK:
        operationTag = "upload";
        break;
      default:
        break;
    }
    return operationTag;
  }
  
    /**
     * Needs a non-null exception, whose operation type picks both the label and the localized
     * sentence. The sentence for delete, get changes and upload receives the task summary, bolded
     * in HTML mode; connect receives the current server URL, and get tasks takes no argument. The
     * server address block and the raw server response appear only in HTML mode, while the
     * response code part is added in both modes.
     */
    public static String getErrorDescription(ServerOperationException ex, String taskSummary, boolean html, boolean automaticOperation, long creationTime) {
    String exDescription = "";
    OperationType operationType = ex.getOperationType();
    String operationTag = getOperationTag(operationType, automaticOperation);
    if(html) {
      // Bolding happens before formatting, so the tags end up inside the localized sentence.
      taskSummary = "<b>" + taskSummary + "</b>";
    }
    switch (operationType) {
      case CONNECT:
        exDescription = MessageFormat.format(
            MessagesProvider.getInstance().getMessage("server_connection_cannot_be_established"),
            ReviewContributeTasksPluginExtension.getCurrentServerURL());
        break;
      case DELETE_TASK:
        exDescription = MessageFormat.format(
            MessagesProvider.getInstance().getMessage("exception_delete_operation_failed"),
            taskSummary);
          break;
      case GET_CHANGES:
        exDescription = MessageFormat.format(
            MessagesProvider.getInstance().getMessage("exception_get_changes_operation_failed"),
            taskSummary);
          break;
      case GET_TASKS:
        exDescription = MessagesProvider.getInstance().getMessage("exception_get_tasks_operation_failed");
          break;
      case UPLOAD_TASK:
        operationTag = "upload";
        exDescription = MessageFormat.format(
            MessagesProvider.getInstance().getMessage("exception_upload_operation_failed"),
            taskSummary);
          break;
      default:
        break;
    }
    StringBuilder description = new StringBuilder();
    if(html) description.append(DIV);
    
    String timeString = createExceptionTimeString(creationTime);
    if(timeString != null && !timeString.isEmpty()) {
      description.append("[").append(timeString).append("] ");
    }
    if(operationTag != null) {
      description.append("[");
      description.append(MessagesProvider.getInstance().getMessage(operationTag));
      description.append("] ");
    }
    
    // Extra details go in parentheses after the sentence: an automatic GET_TASKS failure with
    // details "timeout" gives "[time] [automatic refresh label] get tasks sentence (timeout)".
    description.append(exDescription);
    String exceptionDetails = ex.getExceptionDetails();
    if(exceptionDetails != null && !exceptionDetails.isEmpty()) {
      description.append(" (").append(exceptionDetails);
      description.append(")");
    }
    // The HTML form closes the first block here so that the server address starts its own div.
    if(html) description.append(END_DIV);
    
    if(html) {
      description.append(DIV);
      description.append(MessagesProvider.getInstance().getMessage("server_address"));
      description.append(": ").append(ReviewContributeTasksPluginExtension.getCurrentServerURL());
      description.append(END_DIV);
    }
    
    // Only positive codes are shown; in plain text the leading space separates this part from the
    // previous sentence, so code 503 adds " <label>: 503 (Service Unavailable). ".
    if(ex.getHttpResponseCode() > 0) {
      if(html) description.append(DIV);
      description.append(" ").append(MessagesProvider.getInstance().getMessage("server_response_code"));
      description.append(": ");
      description.append(getHttpResponseCodeDescription(ex.getHttpResponseCode()));
      description.append(". ");
      if(html) description.append(END_DIV);
    }
    
    if (html && ex.getHttpResponseFromServer() != null && !ex.getHttpResponseFromServer().isEmpty()) {
      description.append(DIV);
      description.append(MessagesProvider.getInstance().getMessage("server_response"));
      description.append(": ").append(ex.getHttpResponseFromServer());
      description.append(".").append(END_DIV);
    }
    return description.toString();
  }

  /**
   * Appends the standard reason phrase in parentheses for the listed codes only: 404 becomes "404
   * (Not Found)", while an unlisted code such as 418 stays "418".
   */
  public static String getHttpResponseCodeDescription(int httpStatusCode) {
    String description = String.valueOf(httpStatusCode);

    switch (httpStatusCode) {
      case 100:
        description += " (Continue)";
        break;
      case 101:
        description += " (Switching Protocols)";
        break;
      case 102:
        description += " (Processing)";
        break;
      case 200:
        description += " (OK)";
        break;
      case 201:
        description += " (Created)";
        break;
      case 202:
        description += " (Accepted)";
        break;
      case 203:
        description += " (Non Authoritative Information)";
        break;
      case 204:
        description += " (No Content)";
        break;
      case 205:
        description += " (Reset Content)";
        break;
      case 206:
        description += " (Partial Content)";
        break;
      case 300:
        description += " (Mutliple Choices)";
        break;
      case 301:
        description += " (Moved Permanently)";
        break;
      case 302:
        description += " (Moved Temporarily)";
        break;
      case 304:
        description += " (Not Modified)";
        break;
      case 305:
        description += " (Use Proxy)";
        break;
      case 307:
        description += " (Temporary Redirect)";
        break;
      case 400:
        description += " (Bad Request)";
        break;
      case 401:
        description += " (Unauthorized)";
        break;
      case 402:
        description += " (Payment Required)";
        break;
      case 403:
        description += " (Forbidden)";
        break;
      case 404:
        description += " (Not Found)";
        break;
      case 405:
        description += " (Method Not Allowed)";
        break;
      case 406:
        description += " (Not Acceptable)";
        break;
      case 407:
        description += " (Proxy Authentication Required)";
        break;
      case 408:
        description += " (Request Timeout)";
        break;
      case 409:
        description += " (Conflict)";
        break;
      case 410:
        description += " (Gone)";
        break;
      case 411:
        description += " (Length Required)";
        break;
      case 412:
        description += " (Precondition Failed)";
        break;
      case 413:
        description += " (Request Entity Too Large)";
        break;
      case 414:
        description += " (Request-URI Too Long)";
        break;
      case 415:
        description += " (Unsupported Media Type)";
        break;
      case 416:
        description += " (Requested Range Not Satisfiable)";
        break;
      case 417:
        description += " (Expectation Failed)";
        break;
      case 422:
        description += " (Unprocessable Entity)";
        break;
      case 423:
        description += " (Locked)";
        break;
      case 424:
        description += " (Failed Dependency)";
        break;
      case 500:
        description += " (Server Error)";
        break;
      case 501:
        description += " (Not Implemented)";
        break;
      case 502:
        description += " (Bad Gateway)";
        break;
      case 503:
        description += " (Service Unavailable)";
        break;
      case 504:
        description += " (Gateway Timeout)";
        break;
      case 505:
        description += " (HTTP Version Not Supported)";
        break;
      case 507:
        description += " (Insufficient Storage)";
        break;
      default:
        break;
    }

    return description;
  }

  
  /**
   * Creates a new SimpleDateFormat on each call, so no formatter instance is shared across
   * threads; month names and the AM/PM marker follow the default locale. An
   * IllegalArgumentException gives an empty string, which callers test for so that no empty
   * brackets are written.
   */
  public static String createExceptionTimeString(long time) {
    try {
      return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
    } catch (IllegalArgumentException e) {
      return "";
    }
  }


}
