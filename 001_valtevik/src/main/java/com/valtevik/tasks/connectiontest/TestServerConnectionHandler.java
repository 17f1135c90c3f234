package com.valtevik.tasks.connectiontest;

import com.valtevik.tasks.util.SimpleCallback;

/**
 * Contract of a handler that checks the connection status with a 
 * provided server.
 */
public interface TestServerConnectionHandler {

  /**
   * Tests the connection to a server and returns its response code.
   * 
   * @param serverURLStr Server URL.
   * @param callback Callback give to notify caller about operations in progress.
   * @return Response code.
   */
  int getTestConnectionResponseCode(String serverURLStr, SimpleCallback callback);
}
