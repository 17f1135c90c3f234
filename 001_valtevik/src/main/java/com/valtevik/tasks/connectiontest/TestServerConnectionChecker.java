package com.valtevik.tasks.connectiontest;

import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.ServerRequestHandlerUtil;
import com.valtevik.tasks.connection.ServerRequestsURLConstants;
import com.valtevik.tasks.ui.MessagesProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import ro.sync.net.protocol.http.HttpExceptionWithDetails;
import ro.sync.net.protocol.https.HttpsException;

/**
 * Checks the status for different server addresses.
 */
public final class TestServerConnectionChecker {
  /**
   * Test connection timeout value, in milliseconds.
   */
  private static final int TEST_CONN_TIMEOUT_MILLISEC = 5000;
  /**
   * Prefix of the config.js content served by a beta server.
   */
  public static final String WINDOW_W_R_C = "window.__w_r_c__";
  /**
   * New line.
   */
  public static final String NEW_LINE = "\n";
  /**
   * Logger.
   */
  private static final Logger logger = LogManager.getLogger(TestServerConnectionDialog.class.getName());
  /**
   * https prefix.
   */
  public static final String HTTPS_PROTOCOL_PREFIX = "https://";
  /**
   * http prefix.
   */
  public static final String HTTP_PROTOCOL_PREFIX = "http://";
  
  /**
   * The version used for identifying Content Fusion betas.
   */
  private static final String BETA_SERVER_VERSION = "BETA";
  /**
   * The executor used to test the Content Fusion server connection.
   */
  private static final ExecutorService serverTestExecutor = Executors.newCachedThreadPool();
  /**
   * Listener notified about the connection status.
   */
  private TestServerConnectionStatusListener statusListener; 
  
  /**
   * Hook used to replace the real request.
   */
  private Optional<RequestHook> requestHook = Optional.empty();

  /**
   * Used by the static entry point, so real requests always go through the timed executor.
   */
  private TestServerConnectionChecker(TestServerConnectionStatusListener statusListener) {
    this.statusListener = statusListener;
  }

  /**
   * Constructor.
   * 
   * @param statusListener Listener for status.
   * @param requestHook Hook to replace the real request.
   */
  TestServerConnectionChecker(TestServerConnectionStatusListener statusListener, RequestHook requestHook) {
    // A null hook leaves requestHook empty, so real requests are made.
    this(statusListener);
    this.requestHook = Optional.ofNullable(requestHook);
  }
  
  /**
   * Check Content Fusion connection.
   * 
   * @param serverURLStr CF Server URL.
   * @param statusListener  Status listener.
   * @return The connection info.
   */
  public static TestServerConnectionInfo checkConnectionToCFServer(
      String serverURLStr, TestServerConnectionStatusListener statusListener) {
    return new TestServerConnectionChecker(statusListener).checkConnectionToCFServer(serverURLStr);
  }
  
  /**
   * Check Content Fusion server status.
   * 
   * @param serverUrl
   *          Server address.
   * @return test connection result.
   */
  public TestServerConnectionInfo checkConnectionToCFServer(String serverUrl) {
    // Stays null for a null or empty URL; endTestServerConnection is still called with null.
    TestServerConnectionInfo connectionInfo = null;
    statusListener.startTestServerConnection();
    logger.debug("Checking connection to serverUrl: " + serverUrl);
    if (serverUrl != null && !serverUrl.isEmpty()) {
      // If the url doesn't provide a protocol use http by default.
      serverUrl = addProtocolToURLString(serverUrl);

      TestServerConnectionInfo connInfo = checkConnection(serverUrl, false);
      if (!connInfo.isOk()) {
        // If connection failed, try to find another url that would work.
        logger.debug("Connection is not ok: " + serverUrl);
        updateStatusFail(serverUrl);
        
        // Alternatives are proposed only when no server URL is imposed. Otherwise the failed info
        // for the given URL is returned.
        final boolean canProposeAlternateServer = 
            ReviewContributeTasksPluginExtension.getImposedServerURL() == null;
        if (canProposeAlternateServer) {
          // No imposed server URL.
          connInfo = proposeAlternateUrl(serverUrl);
        } else {
          logger.debug("Can't propose other url because an imposedUrl is set");
        }
      } else {
        logger.debug("Connection is ok: " + serverUrl);
        updateStatusSuccess(connInfo.getServerUrl(), connInfo.getServerVersion());
      }

      connectionInfo = connInfo;
      // Statuses before this were queued without rendering. This empty updatable update renders
      // them all and removes the spinner line.
      statusListener.updateTestConnectionStatus("", false, null, true);
    }
    statusListener.endTestServerConnection(connectionInfo);
    return connectionInfo;
  }
  
  // =========================================
  // From here on we consider that there is no imposed url
  
  /**
   * A list of functions that receive an url and propose another similar url.
   */
  private final List<Function<String, String>> urlProposers = Arrays.asList(
      // remove added port(if any present) or the path, keep the host
      this::getServerURLWithDefaultPortAndNoPath,
      // for url with http protocol propose alternative https protocol. and 
      // the other way around
      this::getServerURLWithDifferentProtocol);
  
  /**
   * Try to find another similar url to the provided one, that would work.
   * 
   * @param serverUrl Provided url.
   * @return A connection info to the found alternative url
   */
  private TestServerConnectionInfo proposeAlternateUrl(String serverUrl) {
    TestServerConnectionInfo connInfo = null;
    logger.debug("Proposing alternate url for: " + serverUrl);
    for (Function<String, String> urlProposer : urlProposers) {
      connInfo = proposeUrlAndCheckConnection(serverUrl, urlProposer);
      serverUrl = connInfo.getServerUrl();
      if (connInfo.isOk()) {
        break;
      }
    }
    return connInfo;
  }

  /**
   * Try to check the connection with the proposed url obtained from the provided
   * url.
   * 
   * @param serverUrl
   *          Provided url.
   * @param urlProposer
   *          Used to obtain a proposed url.
   * @return The connection info for the proposed url.
   */
  private TestServerConnectionInfo proposeUrlAndCheckConnection(String serverUrl,
      Function<String, String> urlProposer) {
    // Null means there is nothing to propose, so no status is shown and the URL passes unchanged
    // to the next proposer.
    String proposedServerURL = urlProposer.apply(serverUrl);
    TestServerConnectionInfo connInfo;
    if (proposedServerURL != null) {
      connInfo = checkConnection(proposedServerURL, true);
      if (connInfo.isOk()) {
        updateStatusAlternative(connInfo.getServerUrl(), connInfo.getServerVersion());
      } else {
        updateStatusFail(proposedServerURL);
      }
    } else {
      // Just ignore the case when there is no server address to check.
      connInfo = TestServerConnectionInfo.createInvalidConnection(serverUrl);
    }
    return connInfo;
  }
  
  /**
   * Format server URL to be presented in the UI.
   * 
   * @param serverUrl Server
   * @return serverUrl between <code>[</code> and <code>]</code>
   */
  private String formatServerUrlForStatus(String serverUrl) {
    // Brackets are added only when the text parses as a URL and a URI, a missing scheme being read
    // as http; otherwise the text is returned as is.
    try {
      String urlToCheck = serverUrl;
      if (!urlToCheck.startsWith(HTTP_PROTOCOL_PREFIX) && !urlToCheck.startsWith(HTTPS_PROTOCOL_PREFIX)) {
        // set the protocol
        urlToCheck = HTTP_PROTOCOL_PREFIX + urlToCheck;
      }
      URL url = new URL(urlToCheck);
      url.toURI();
      serverUrl = '[' + serverUrl + "]";
    } catch (Exception e) {
      // Nothing.
    }
    return serverUrl;
  }

  /**
   * Update status after the test fails.
   * 
   * @param serverUrl Server address.
   */
  private void updateStatusFail(String serverUrl) {
    serverUrl = formatServerUrlForStatus(serverUrl);
    // renderStatus is false, so these lines only accumulate; they appear at the next rendered
    // update.
    statusListener.updateTestConnectionStatus(
        MessageFormat.format(MessagesProvider.getInstance().getMessage("server_not_found"), PluginConstants.SERVER_NAME)
            + "\n",
        false, "/TestConnectionFailed12.png", false);
    // The second newline leaves a blank line after a failed address.
    statusListener.updateTestConnectionStatus(
        serverUrl + "\n" + "\n", false,
        "/TestConnectionEmpty12.png", false);
  }
  
  
  /**
   * Update status after the test passed.
   * 
   * @param serverUrl Server address.
   * @param serverVersion Server version.
   */
  private void updateStatusSuccess(String serverUrl, String serverVersion) {
    serverUrl = formatServerUrlForStatus(serverUrl);
    statusListener.updateTestConnectionStatus(
        MessageFormat.format(MessagesProvider.getInstance().getMessage("server_found"), PluginConstants.SERVER_NAME, serverVersion)
            + "\n", false,
        "/TestConnectionSuccessful12.png", false);
    statusListener.updateTestConnectionStatus(serverUrl + "\n",
        false, "/TestConnectionEmpty12.png", false);
  }
  
  /**
   * Update status after an alternative server was found.
   * @param serverUrl Server address.
   * @param serverVersion Version.
   */
  private void updateStatusAlternative(String serverUrl, String serverVersion) {
    serverUrl = formatServerUrlForStatus(serverUrl);
    // Options are:
    // 1. Server detected.
    // 2. The server address.
    
    statusListener.updateTestConnectionStatus(
        MessageFormat.format(MessagesProvider.getInstance().getMessage("server_found"), PluginConstants.SERVER_NAME, serverVersion)
            + "\n", false,
        "/TestConnectionSuccessful12.png", false);
    statusListener.updateTestConnectionStatus(serverUrl + "\n",
        false, "/TestConnectionEmpty12.png", false);

    // 3. Would you like to add it to preferences?
    statusListener.updateTestConnectionStatus("\n", false, null, false);
    // The question to the user is shown with an empty icon, matching the Yes/No buttons of the
    // dialog.
    statusListener.updateTestConnectionStatus(
        MessagesProvider.getInstance().getMessage("use_server_address") + "\n",
        false, "/TestConnectionEmpty12.png", false);
  }
  
  /**
   * Test the connection to the provided server url.
   * 
   * @param serverUrl
   *          Server address.
   * @param isAlternate
   *          <code>true</code> if is provide as an alternate URL.
   * @return True if connection ok.
   */
  private TestServerConnectionInfo checkConnection(String serverUrl, boolean isAlternate) {
    TestServerConnectionInfo connInfo = null;

    // An updatable, rendered status shows the accumulated lines plus a transient checking line
    // with the spinner.
    statusListener.updateTestConnectionStatus(
        MessageFormat.format(MessagesProvider.getInstance().getMessage("checking_server_address") + "\n",
            formatServerUrlForStatus(serverUrl)),
        true, "/Spinner16.gif", true);
    
    try {
      try {
        // The about endpoint must return JSON whose product_name is exactly "Oxygen Content
        // Fusion"; any other answer leaves connInfo null.
        HttpURLConnection conn = request(serverUrl + ServerRequestsURLConstants.ABOUT_URL);
        
        try (InputStream is = conn.getInputStream()) {
          JSONParser parser = new JSONParser();
          JSONObject aboutInfo = (JSONObject) parser.parse(new InputStreamReader(is, StandardCharsets.UTF_8));
          String productName = (String) aboutInfo.get("product_name");
          // The base URL is taken from conn.getURL(), so a redirected server is reported at its
          // final address.
          if (PluginConstants.SERVER_NAME.equals(productName)) {
            // We are connected to an Oxygen Content Fusion server!
            
            // Handle the situation when the call was redirected.
            serverUrl = removePath(conn.getURL().toExternalForm(), ServerRequestsURLConstants.ABOUT_URL);

            String serverVersion = (String) aboutInfo.get("version");
            connInfo = TestServerConnectionInfo.createConnection(
                serverUrl, serverVersion, conn.getResponseCode(), isAlternate);
          }
        }
      } catch (HttpExceptionWithDetails e) {
        // Only a 401 leads to the /config.js probe, whose body must start with WINDOW_W_R_C; the
        // version is then reported as BETA. An IOException from the probe reaches the outer catch.
        if (e.getReasonCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
          // Unauthorized response code.
          // We might be on a beta CWS server.
          HttpURLConnection conn = request(serverUrl + ServerRequestsURLConstants.CONFIG_JS_URL);
          
          try (InputStream is = conn.getInputStream()) {
            String responseBody = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
                .lines()
                .collect(Collectors.joining(NEW_LINE));
            if (responseBody.startsWith(WINDOW_W_R_C)) {
              // Seems we are on a CWS server.
              
              // Handle the situation when the call was redirected.
              serverUrl = removePath(conn.getURL().toExternalForm(), ServerRequestsURLConstants.CONFIG_JS_URL);
              
              connInfo = TestServerConnectionInfo.createConnection(
                  serverUrl, BETA_SERVER_VERSION, conn.getResponseCode(), isAlternate);
            }
          }
        }
      }
    } catch (HttpsException e) {
      // An HTTPS failure is kept in the result; other I/O and JSON errors give a plain invalid
      // connection.
      logger.debug(e);
      connInfo = TestServerConnectionInfo.createInvalidConnectionWithException(serverUrl, e);
    } catch (IOException | ParseException e) {
      logger.debug(e);
    }
    
    // A result is always returned, never null.
    if (connInfo == null) {
      connInfo = TestServerConnectionInfo.createInvalidConnection(serverUrl);
    }
    
    return connInfo;
  }

  /**
   * Handle the case where the server URL contains a path.
   * 
   * @param serverUrl The provided server URL.
   * @param urlPath The path to remove.
   * @return The initial url ending on the path.
   */
  private String removePath(String serverUrl, String urlPath) {
    int lastIndexOf = serverUrl.lastIndexOf(urlPath);
    if (lastIndexOf > 0) {
      serverUrl = serverUrl.substring(0, lastIndexOf);
    }
    
    return serverUrl;
  }

  /**
   * Test connection to the provided server.
   * 
   * @param serverURL
   *          Server URL.
   * @return result of the connection.
   * @throws IOException
   *           Problem creating the connection.
   */
  private HttpURLConnection request(String serverURL)
      throws IOException {
    // The hook bypasses the executor and the overall timeout.
    if (requestHook.isPresent()) {
      return requestHook.get().request(serverURL);
    }
    
    // The request runs on a pool thread so that future.get caps the whole wait at 5000 ms,
    // although connect and read could each take that long. The task is not cancelled when the wait
    // times out.
    Future<HttpURLConnection> future = serverTestExecutor.submit(() -> {
      return ServerRequestHandlerUtil.openServerConnection(new ServerRequestHandlerUtil.URLConnectionExecutor<HttpURLConnection>() {
        @Override
        public HttpURLConnection openServerConnection() throws IOException {
          URL connectionURL = new URL(serverURL);
          HttpURLConnection conn = (HttpURLConnection) connectionURL.openConnection();
          conn.setRequestMethod("GET");
          conn.setReadTimeout(TEST_CONN_TIMEOUT_MILLISEC);
          conn.setConnectTimeout(TEST_CONN_TIMEOUT_MILLISEC);
  
          // Reading the response code sends the request inside the task, so the network wait falls
          // under the timeout.
          conn.getResponseCode();
          
          return conn;
        }
      });
    });
    try {
      return future.get(TEST_CONN_TIMEOUT_MILLISEC, TimeUnit.MILLISECONDS);
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      // I/O failures inside the task, including HTTP and HTTPS errors, reach the caller as they
      // are; a timeout or an interrupt is wrapped in a plain IOException. An interrupt (a cancelled
      // connect) stays marked on the thread.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw new IOException(e);
    }
  }

  /**
   * Propose a URL from the given URL.
   * 
   * @param serverURL
   *          Server URL.
   * @return The proposed URL string.
   */
  private String getServerURLWithDefaultPortAndNoPath(String serverURL) {
    URL proposedServerURL = null;
    try {
      URL initial = new URL(serverURL);
      if (initial.getPort() != -1 || (initial.getPath() != null && initial.getPath().length() > 0)) {
        proposedServerURL = new URL(initial.getProtocol(), initial.getHost(), "");
      }
    } catch (MalformedURLException e) {
      // Nothing
    }
    return proposedServerURL != null ? proposedServerURL.toExternalForm() : null;
  }
  
  /**
   * If a serverURL was defined use another protocol to check connection to the server.
   * 
   * @param serverUrl
   *          Server URL.
   * @return The URL with the other protocol.
   */
  private String getServerURLWithDifferentProtocol(String serverUrl) {
    String newServerUrl = null;
    try {
      URL initial = new URL(serverUrl);
      
      // switch the protocol.
      String initialProtocol = initial.getProtocol();
      // Every protocol other than http becomes http.
      if ("http".equals(initialProtocol)) {
        // change with https
        initialProtocol = "https";
      } else {
        // or else http
        initialProtocol = "http";
      }
      
      String port ="";
      if (initial.getPort() != -1) {
        port = ":" + initial.getPort();
      }
      String path = "";
      if (initial.getPath() != null) {
        path = initial.getPath();
      }
      String query = "";
      if (initial.getQuery() != null) {
        query = "?" + initial.getQuery();
      }
      newServerUrl = initialProtocol + "://" + initial.getHost() + port + path + query;
    } catch (MalformedURLException e) {
      // Nothing
    }
    
    return newServerUrl;
  }
  
  /**
   * Add HTTP protocol if user forgot it.
   * 
   * @param serverURL Server address.
   * @return The new URL string containing the HTTP protocol.
   */
  public static String addProtocolToURLString(String serverURL) {
    if (!serverURL.startsWith(HTTP_PROTOCOL_PREFIX) && !serverURL.startsWith(HTTPS_PROTOCOL_PREFIX)) {
      serverURL = HTTP_PROTOCOL_PREFIX + serverURL;
    }
    return serverURL;
  }
}
