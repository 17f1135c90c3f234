package com.valtevik.tasks.connectiontest;

/**
 * Listener notified about the test server connection operation.
 */
public interface TestServerConnectionStatusListener {
  
  /**
   * Method called when the Test connection operation starts
   * for the API server.
   */
  void startTestServerConnection();

  /**
   * Update the test server connection status at a given time.
   * 
   * @param status The status label to be set. 
   * @param temporaryStatus <code>true</code> if the label is temporary.
   * @param icon New icon URL.
   * @param renderStatus <code>true</code> if the status is to be rendered.
   */
  public void updateTestConnectionStatus(
      String status, boolean temporaryStatus, String icon, boolean renderStatus);

  /**
   * Method called when the Test connection operation ends
   * for the API server.
   * 
   * @param testServerConnectionInfo Test connection info.
   */
  void endTestServerConnection(TestServerConnectionInfo testServerConnectionInfo);
}
