package com.valtevik.tasks.view;

import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.AuthDataExpiredException;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.exception.ServerRequestException;
import com.valtevik.tasks.controller.ErrorHandler;
import com.valtevik.tasks.ui.AWTUtil;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.view.dpi.ErrorDPI;
import com.valtevik.tasks.view.dpi.ResultsViewDPI;
import com.valtevik.tasks.view.dpi.WarnDPI;
import com.valtevik.tasks.view.task.LocalTask;

import java.text.MessageFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.results.ResultsTabEvent;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Log Reports to Review and Contribute tab.
 */
public class ServerRequestsErrorsUtil implements ErrorHandler {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(TasksPanel.class.getName());

  /**
   * The parent task panel.
   */
  private TasksPanel tasksPanel;

  /**
   * Constructor.
   *
   * @param tasksPanel The parent task panel.
   */
  public ServerRequestsErrorsUtil(TasksPanel tasksPanel) {
    this.tasksPanel = tasksPanel;
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    if (pluginWorkspaceAccess != null) {
      ResultsManager resultsManager = pluginWorkspaceAccess.getResultsManager();
      // The handler only acts on the default action of the results tab. Any other event type is
      // ignored but still returns true.
      resultsManager.addEventHandler(PluginConstants.RESULTS_VIEW_TAB_NAME, evt -> {
        if (evt.getEventType() == ResultsTabEvent.ResultsTabEventType.DEFAULT_ACTION) {
          // handle the action
          DocumentPositionedInfo dpi = evt.getResultItem();
          if (dpi instanceof ResultsViewDPI) {
            // presented in tasks panel
            String taskID = ((ResultsViewDPI) dpi).getTaskID();
            // These two IDs do not name a real task in the list, so the selection is cleared
            // instead of pointing at a task.
            boolean unselectAll = TasksPanel.ALL_TASKS_ID.equals(taskID) || LocalTask.LOCAL_TASK_ID.equals(taskID);
            if (unselectAll) {
              tasksPanel.setSelectedTask(null);
            } else {
              tasksPanel.setSelectedTask(taskID);
            }
          }
        }
        return true;
      });
    }
  }

  @Override
  public void removeError(String taskID) {
    // Only errors for the whole task list are attached to the refresh button, so only that ID
    // resets it. Any other ID, or null, does nothing.
    if (taskID != null && taskID.equals(TasksPanel.ALL_TASKS_ID)) {
      tasksPanel.getRefreshTasksErrorsButton().reconfigure(null);
    }
  }

  /**
   * Handle the server request exception.
   * It generate a proper error message
   * It logs the error message
   * 
   * @param serverReqEx The server request exception.
   * @param taskID The task ID.
   * @param taskSummary The task summary.
   * @param operationRequestedByUser <code>true</code> if it is an 
   * operation requested directly by the user.
   */
  @Override
  public void handleServerRequestException(
      ServerRequestException serverReqEx,
      String taskID, String taskSummary,
      boolean operationRequestedByUser) {
    // An expired session disconnects the panel and shows a message. It is not added to the results
    // view.
    if (serverReqEx instanceof AuthDataExpiredException) {
      // The exception has happened because the user token pair has expired.
      if (logger.isDebugEnabled()) {
        logger.debug("Authentication data expired, so the user must re-login");
      }

      // Switch to not connected panel & show a message.
      String errorMessage = MessagesProvider.getInstance().getMessage(
          "session_expired");

      // Run later.
      setErrorMessageLater(errorMessage, null);

    } else if (serverReqEx instanceof ServerOperationException) {
      handleServerOperationException((ServerOperationException) serverReqEx, taskID, taskSummary,
          operationRequestedByUser);
    } else {
      // This is not expected to ever happen!
      logger.error(serverReqEx, serverReqEx);
    }

  }

  /**
   * Handles the ServerOperationException.
   * @param operationException ServerOperationException from the API.
   * @param taskID The task ID.
   * @param taskSummary The task summary.
   * @param operationRequestedByUser <code>true</code> if it is an 
   * operation requested directly by the user.
   */
  private void handleServerOperationException(ServerOperationException operationException, String taskID,
      String taskSummary, boolean operationRequestedByUser) {
    // An exception has occurred.
    OperationType operationType = operationException.getOperationType();

    // A failed connect also disconnects and shows the message area. It then still falls through
    // and gets its results entry below.
    if (OperationType.CONNECT == operationType) {
      String description = MessageFormat
          .format(MessagesProvider.getInstance().getMessage(
              "server_connection_cannot_be_established"), ReviewContributeTasksPluginExtension.getCurrentServerURL())
          + ".";
      String details = "";
      // Details join the original exception's message with the exception details. For example,
      // "Connection refused" and "timeout" give "Connection refused (timeout).", and details alone
      // give "timeout.". When both are missing, details stay empty and get no period.
      if (operationException.getOriginalException() != null
          && operationException.getOriginalException().getLocalizedMessage() != null) {
        Exception originalException = operationException.getOriginalException();
        details += originalException.getLocalizedMessage();
      }
      String exceptionDetails = operationException.getExceptionDetails();
      if (exceptionDetails != null && !exceptionDetails.isEmpty()) {
        if (details.isEmpty()) {
          details += exceptionDetails;
        } else {
          details += " (" + exceptionDetails + ")";
        }
      }
      if (!details.isEmpty()) {
        details += ".";
      }

      // Run later.
      setErrorMessageLater(description, details);
    }

    // The entry is built and shown on the AWT thread. Operations the user asked for are selected,
    // and the others are marked as automatic.
    AWTUtil.invokeLater(() -> {
      ResultsViewDPI errorDPI = new ErrorDPI(taskID, taskSummary, operationException, !operationRequestedByUser);
      if (TasksPanel.ALL_TASKS_ID.equals(taskID)) {
        tasksPanel.getRefreshTasksErrorsButton().reconfigure(errorDPI);
      }
      presentDPIInResultsView(errorDPI, operationRequestedByUser, !operationRequestedByUser);
    });
  }

  /**
   * The disconnect runs at once on the calling thread. Only the message area update is deferred to
   * the AWT thread.
   */
  private void setErrorMessageLater(String errorMessage, String details) {
    tasksPanel.disconnect(true, false);

    AWTUtil.invokeLater(() -> {
      tasksPanel.getErrorMessageArea().setText(errorMessage, details);
      tasksPanel.getErrorMessageArea().setForeground(Colors.ERROR_COLOR);

      tasksPanel.getErrorMessageArea().setVisible(true);
    });
  }

  @Override
  public void selectError(ResultsViewDPI errorDPI) {
    // Unlike the other methods here, this one expects the plugin workspace to be available.
    ResultsManager resultsManager = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getResultsManager();
    boolean addDPI = true;
    List<DocumentPositionedInfo> allResults = resultsManager.getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME);
    // A null results list counts as empty, so the entry is added.
    if (allResults != null) {
      addDPI = !allResults.contains(errorDPI);
    }
    // The entry can be gone from the results tab while the refresh button still holds it. In that
    // case it is added again and selected rather than just selected.
    if (addDPI) {
      // The DPI was deleted in Oxygen still shown in the button
      resultsManager.addResult(PluginConstants.RESULTS_VIEW_TAB_NAME, errorDPI,
          ResultsManager.ResultType.PROBLEM, true, true);
    } else {
      resultsManager.selectResult(PluginConstants.RESULTS_VIEW_TAB_NAME, errorDPI);
    }
  }

  @Override
  public void clearErrors() {
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    if (pluginWorkspaceAccess != null) {
      ResultsManager resultsManager = pluginWorkspaceAccess.getResultsManager();
      // Passing null replaces all entries of the tab with nothing.
      resultsManager.setResults(PluginConstants.RESULTS_VIEW_TAB_NAME, null, ResultsManager.ResultType.PROBLEM);
    }
  }

  @Override
  public void addWarning(
      String warningMessage, OperationType operationType,
      ServerOperationException ex, String taskID, String taskSummary) {
    ResultsViewDPI warnDPI = new WarnDPI(taskID, taskSummary, ex, warningMessage, operationType);
    // Warnings are always selected and never handled as automatic operations.
    AWTUtil.invokeLater(()-> presentDPIInResultsView(warnDPI, true, false));
  }

  private void presentDPIInResultsView(
      ResultsViewDPI dpi, boolean select,
      boolean fromAutomaticOperation) {
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    if (pluginWorkspaceAccess == null) {
      return;
    }
    ResultsManager resultsManager = pluginWorkspaceAccess.getResultsManager();
    List<DocumentPositionedInfo> allResults = resultsManager.getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME);
    // An automatic operation does not add anything to an empty tab. Its report only appears when
    // the tab already has entries.
    if (!fromAutomaticOperation || !allResults.isEmpty()) {
      // This leaves room for the new entry within the maximum. With 50 entries, 1 is removed. With
      // 55, the 6 oldest go, and the tab ends at 50 after the add.
      int toRemoveCount = allResults.size() + 1 - PluginConstants.MAXIMUM_ERRORS_COUNT;
      if (toRemoveCount > 0) {
        List<DocumentPositionedInfo> toRemove = allResults.subList(0, toRemoveCount);
        // Remove the oldest entries so that at most 50 are kept
        for (DocumentPositionedInfo dpiToRemove : toRemove) {
          resultsManager.removeResult(PluginConstants.RESULTS_VIEW_TAB_NAME, dpiToRemove);
        }
      }
      // The list is fetched again so the last entry below reflects the removals.
      allResults = resultsManager.getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME);
      int allResultsSize = allResults.size();
      // Only automatic "Get tasks" reports replace a similar last entry. Repeated background
      // refresh failures therefore show as a single, newest entry.
      if (allResultsSize > 0 && dpi.isAutomaticOperation()) {
        if (dpi.getOperationType() == OperationType.GET_TASKS) {
          DocumentPositionedInfo lastDPI = allResults.get(allResultsSize - 1);
          if (lastDPI instanceof ResultsViewDPI) {
            ResultsViewDPI lastResultsViewDPI = (ResultsViewDPI) lastDPI;
            if (lastResultsViewDPI.isSimilarWith(dpi)) {
              // A report similar to the current one was logged by the automatic "Get tasks" operation.
              // Remove it! We don't need entries like that clogging the Results view.
              resultsManager.removeResult(PluginConstants.RESULTS_VIEW_TAB_NAME, lastResultsViewDPI);
            }
          }
        }
      }
      resultsManager.addResult(PluginConstants.RESULTS_VIEW_TAB_NAME, dpi, ResultsManager.ResultType.PROBLEM,
          select, select);
    }
  }

}
