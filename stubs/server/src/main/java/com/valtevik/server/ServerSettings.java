// Review server replacement: stands in for the review server the plug-in talks to (stubs/server).
package com.valtevik.server;

/**
 * Review server replacement: the settings of the replacement server. Each value can be given as a
 * system property named {@value #PREFIX} plus the setting name (for example
 * <code>-Dreview.server.port=8090</code>).
 */
public class ServerSettings {

  /**
   * Prefix of the system properties read by {@link #fromSystemProperties()}.
   */
  public static final String PREFIX = "review.server.";

  /**
   * The address the server binds to.
   */
  private String host = "127.0.0.1";

  /**
   * The port of both the REST API and the notifications socket; 0 picks a free one.
   */
  private int port = 8090;

  /**
   * The id of the only user, URL-safe.
   */
  private String userId = "u1";

  /**
   * The display name of the only user.
   */
  private String userName = "Review User";

  /**
   * The e-mail of the only user.
   */
  private String userEmail = "review.user@localhost";

  /**
   * The value of REAL_TIME_NOTIFICATIONS in /config.json.
   */
  private boolean realTimeNotifications = true;

  /**
   * The product name /api/about answers with: the plug-in accepts only the server its constants name.
   */
  private String productName = pluginServerName();

  /**
   * @return The settings given as system properties, the defaults for the others.
   */
  public static ServerSettings fromSystemProperties() {
    ServerSettings settings = new ServerSettings();
    settings.host = System.getProperty(PREFIX + "host", settings.host);
    settings.port = Integer.parseInt(System.getProperty(PREFIX + "port", String.valueOf(settings.port)));
    settings.userId = System.getProperty(PREFIX + "userId", settings.userId);
    settings.userName = System.getProperty(PREFIX + "userName", settings.userName);
    settings.userEmail = System.getProperty(PREFIX + "userEmail", settings.userEmail);
    settings.realTimeNotifications = Boolean.parseBoolean(System.getProperty(
        PREFIX + "realTimeNotifications", String.valueOf(settings.realTimeNotifications)));
    settings.productName = System.getProperty(PREFIX + "productName", settings.productName);
    return settings;
  }

  /**
   * @return The server name that the plug-in's constants expect, read from the plug-in's classes when
   *         they are on the class path, else an empty string.
   */
  private static String pluginServerName() {
    try {
      return (String) Class.forName("com.valtevik.tasks.PluginConstants").getField("SERVER_NAME").get(null);
    } catch (ReflectiveOperationException | LinkageError e) {
      return "";
    }
  }

  /**
   * @return The product name /api/about answers with.
   */
  public String getProductName() {
    return productName;
  }

  /**
   * @return The address the server binds to.
   */
  public String getHost() {
    return host;
  }

  /**
   * @param host The address the server binds to.
   * @return These settings.
   */
  public ServerSettings setHost(String host) {
    this.host = host;
    return this;
  }

  /**
   * @return The port to bind, 0 for a free one.
   */
  public int getPort() {
    return port;
  }

  /**
   * @param port The port to bind, 0 for a free one.
   * @return These settings.
   */
  public ServerSettings setPort(int port) {
    this.port = port;
    return this;
  }

  /**
   * @return The id of the only user.
   */
  public String getUserId() {
    return userId;
  }

  /**
   * @param userId The id of the only user, URL-safe.
   * @return These settings.
   */
  public ServerSettings setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  /**
   * @return The display name of the only user.
   */
  public String getUserName() {
    return userName;
  }

  /**
   * @return The e-mail of the only user.
   */
  public String getUserEmail() {
    return userEmail;
  }

  /**
   * @return <code>true</code> when /config.json enables the real-time notifications.
   */
  public boolean isRealTimeNotifications() {
    return realTimeNotifications;
  }

  /**
   * @param realTimeNotifications <code>true</code> to enable the real-time notifications in
   * /config.json, <code>false</code> to make the plug-in poll.
   * @return These settings.
   */
  public ServerSettings setRealTimeNotifications(boolean realTimeNotifications) {
    this.realTimeNotifications = realTimeNotifications;
    return this;
  }
}
