package com.valtevik.tasks.connectiontest;

import java.text.MessageFormat;

import ro.sync.net.protocol.https.HttpsException;

/**
 * Test connection info.
 */
public class TestServerConnectionInfo {

  /**
   * Server URL.
   */
  private String serverUrl;
  
  /**
   * The server version.
   */
  private String serverVersion;
  
  /**
   * <code>true</code> if an alternate server.
   */
  private boolean isAlternateServer = false;
    
  /**
   * Status code returned by server. 
   * 
   * If it's <code>-1</code> it means that the server was not reached.
   */
  private int statusCode;
  
  /**
   * <code>true</code> if the connection was performed without any problems.
   */
  private boolean isOk;

  /**
   * <code>HttpsException</code> exception or other exception.
   */
  private Exception exception = null;
  
  /**
   * Constructor.
   * 
   * @param serverUrl Server URL.
   * @param serverVersion Server version.
   * @param statusCode Status code.
   * @param isAlternate <code>true</code> if an alternate server.
   * @param isOk <code>true</code> if the connection was performed without any problems.
   */
  private TestServerConnectionInfo(String serverUrl, String serverVersion,
      int statusCode, boolean isAlternate, boolean isOk) {
    super();
    
    // Removes SNAPSHOT from version
    final String SNAPSHOT = "-SNAPSHOT";
    // serverVersion must not be null, because indexOf is called on it. The marker is only cut when
    // it appears after index 0, and everything from it onward is dropped. For example,
    // "2.1-SNAPSHOT" becomes "2.1", while "-SNAPSHOT" and "" stay as they are.
    int indexOfSnapshot = serverVersion.indexOf(SNAPSHOT);
    if (indexOfSnapshot > 0) {
      serverVersion = serverVersion.substring(0, indexOfSnapshot);
    }
    
    this.serverVersion = serverVersion;
    this.serverUrl = serverUrl;
    this.statusCode = statusCode;
    this.isAlternateServer = isAlternate;
    this.isOk = isOk;
  }
  
  /**
   * Create object for a successful check test connection.
   * 
   * @param serverUrl Server URL.
   * @param serverVersion Server version.
   * @param statusCode Status code.
   * @param isAlternate <code>true</code> if an alternate server.
   * @return The {@link TestServerConnectionInfo} object.
   */
  public static TestServerConnectionInfo createConnection(String serverUrl, String serverVersion,
      int statusCode, boolean isAlternate) {
    return new TestServerConnectionInfo(serverUrl, serverVersion, statusCode, isAlternate, true);
  }
  
  /**
   * Create object for an unsuccessful check test connection.
   * 
   * @param serverUrl Server URL that was not valid.
   * @return The {@link TestServerConnectionInfo} object.
   */
  public static TestServerConnectionInfo createInvalidConnection(String serverUrl) {
    // An unreached server is marked by an empty version, status -1, not alternate and not ok. The
    // empty version passes the snapshot check unchanged.
    return new TestServerConnectionInfo(serverUrl, "", -1, false, false);
  }
  
  /**
   * Creates a test connection server info with an exception that occured.
   * 
   * @param serverUrl Server URL.
   * @param exception The exception that happened at connect time.
   * @return The {@link TestServerConnectionInfo} object.
   */
  public static TestServerConnectionInfo createInvalidConnectionWithException(String serverUrl, HttpsException exception) {
    // The exception is attached after construction because the constructor takes none. The result
    // keeps isOk false and status -1.
    TestServerConnectionInfo testServerConnectionInfo = createInvalidConnection(serverUrl);
    testServerConnectionInfo.setException(exception);
    
    return testServerConnectionInfo;
  }
  
  /**
   * @return Server URL.
   */
  public String getServerUrl() {
    return serverUrl;
  }
  
  /**
   * @return Server version.
   */
  public String getServerVersion() {
    return serverVersion;
  }
  
  /**
   * @return Status code. If it's <code>-1</code> it means that the server was not reached.
   */
  public int getStatusCode() {
    return statusCode;
  }
  
  /**
   * @return <code>true</code> if an alternate server.
   */
  public boolean isAlternateServer() {
    return isAlternateServer;
  }

  /**
   * @return <code>true</code> if the connection was performed without any problems.
   */
  public boolean isOk() {
    return isOk;
  }
  
  /**
   * @return <code>HttpsException</code> exception or other exception.
   */
  public Exception getException() {
    return exception;
  }

  /**
   * Sets the exception that occured.
   * 
   * @param exception Exception found at connecting or <code>null</code>.
   */
  private void setException(Exception exception) {
    this.exception = exception;
  }
  
  @Override
  public String toString() {
    // isOk and the exception are not part of this text, so two results that differ only in those
    // print the same.
    return MessageFormat.format("[serverURLStr: {0}, serverVersion: {1}, isAlternateServer: {2}, statusCode: {3}]", 
        serverUrl, serverVersion, isAlternateServer, statusCode );
  }
}
