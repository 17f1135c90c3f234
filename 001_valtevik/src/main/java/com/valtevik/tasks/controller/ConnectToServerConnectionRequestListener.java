package com.valtevik.tasks.controller;

import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.exception.ServerRequestException;
import com.valtevik.tasks.connection.operation.listener.ConnectionRequestListener;
import com.valtevik.tasks.connectiontest.TestServerConnectionInfo;
import com.valtevik.tasks.view.TasksView;

import javax.swing.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Callback that handles connection and person info retrieval for the Tasks Plugin.
 * 
 */
class ConnectToServerConnectionRequestListener implements ConnectionRequestListener {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(ConnectToServerConnectionRequestListener.class
      .getName());
  /**
   * The view to be updated.
   */
  private final TasksView view;
  /**
   * Computes and sets the connection panel size.
   */
  private Runnable relayoutConnectionPanel;
  /**
   * Timer used for refreshing the remote tasks.
   */
  private Timer refreshRemoteTasksTimer;
  /**
   * Called when connected.
   */
  private Runnable connectedCallback;

  /**
   * Constructor.
   * 
   * @param view The view to be updated.
   * @param refreshRemoteTasksTimer Handles refreshing remote tasks.
   * @param relayoutConnectionPanel Called to compute the connection panel and views size.
   * @param connectedCallback Called when connected.
   */
  public ConnectToServerConnectionRequestListener(TasksView view, Timer refreshRemoteTasksTimer,
      Runnable relayoutConnectionPanel, Runnable connectedCallback) {
    this.view = view;
    this.relayoutConnectionPanel = relayoutConnectionPanel;
    this.refreshRemoteTasksTimer = refreshRemoteTasksTimer;
    this.connectedCallback = connectedCallback;
  }

  @Override
  public void beforeRequestStarted() {
    // Discard old error details.
    view.clearErrorMessageArea();
  }
  
  @Override
  public void requestFailed(ServerRequestException ex) {
    // The dialog is always shown, and no task ID or task summary is passed for connection
    // failures.
    view.getErrorsHandler().handleServerRequestException(ex, null, null, true);
  }
  
  @Override
  public void connected(String userName, String email) {
    if (logger.isDebugEnabled()) {
      logger.debug("connected to API server()");
    }
    view.displayUserInformationInPanel(userName, email);
    // Runs only after the user information is in the panel, so the callback sees the connected
    // state.
    connectedCallback.run();
  }

  @Override
  public void requestEnded(boolean canceled, boolean exceptionThrown) {
    // The short form counts as "no alternate server proposed", so it always starts the refresh
    // timer and relays out the panel.
    requestEnded(canceled, exceptionThrown, false);
  }

  @Override
  public void requestEnded(boolean canceled, boolean exceptionThrown, boolean alternateServerProposed) {
    // Unless an alternate server was proposed, start refreshing remote tasks and
    // relayout the connection panel.
    if (!alternateServerProposed) {
      refreshRemoteTasksTimer.start();
      relayoutConnectionPanel.run();
    }
  }
  
  @Override
  public void presentWarning(ServerOperationException ex) {
    // Connection warnings are filed under OperationType.CONNECT with no task ID or task summary.
    view.getErrorsHandler().addWarning(ex.getExceptionDetails(), OperationType.CONNECT, ex, null, null);
  }

  @Override
  public void authPageOpenedInBrowser() {
    view.switchToWaitingForAuthorization();
  }

  @Override
  public void startTestServerConnection() {
    view.switchToWaitingForTestServerConnection();
  }
  
  @Override
  public void updateTestConnectionStatus(String status, boolean temporaryStatus, String icon,
      boolean renderStatus) {
    // The last flag is forwarded to the view unchanged.
    view.updateTestConnectionStatus(status, temporaryStatus, icon, renderStatus);
  }

  @Override
  public void endTestServerConnection(TestServerConnectionInfo testResult) {
    // The view receives the same result object, so its exception and status code are available
    // there.
    view.updateForEndTestConnection(testResult);
  }
}
