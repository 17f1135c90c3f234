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
   * @param label The status label to be set. 
   * @param isTemporaryLabel <code>true</code> if the label is temporary.
   * @param IconURL New icon URL.
   * @param enableTestConnectionButton Flag passed along with the status update.
   */
  public void updateTestConnectionStatus(
      String label, boolean isTemporaryLabel, String IconURL, boolean enableTestConnectionButton);

  /**
   * Method called when the Test connection operation ends
   * for the API server.
   * 
   * @param testServerConnectionInfo Test connection info.
   */
  void endTestServerConnection(TestServerConnectionInfo testServerConnectionInfo);
}
