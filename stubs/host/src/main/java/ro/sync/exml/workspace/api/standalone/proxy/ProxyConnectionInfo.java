/* Editor stand-in: an HTTP proxy. */
package ro.sync.exml.workspace.api.standalone.proxy;

/**
 * An HTTP proxy with its credentials.
 */
public class ProxyConnectionInfo {

  /** The host. */
  private final String host;
  /** The port. */
  private final int port;
  /** The user name. */
  private final String username;
  /** The password. */
  private final String password;

  /**
   * Constructor.
   *
   * @param host The host.
   * @param port The port.
   * @param username The user name, may be null.
   * @param password The password, may be null.
   */
  public ProxyConnectionInfo(String host, int port, String username, String password) {
    this.host = host;
    this.port = port;
    this.username = username;
    this.password = password;
  }

  /**
   * @return The host.
   */
  public String getHost() {
    return host;
  }

  /**
   * @return The port.
   */
  public int getPort() {
    return port;
  }

  /**
   * @return The user name.
   */
  public String getUsername() {
    return username;
  }

  /**
   * @return The password.
   */
  public String getPassword() {
    return password;
  }
}
