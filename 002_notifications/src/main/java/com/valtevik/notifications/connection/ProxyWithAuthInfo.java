package com.valtevik.notifications.connection;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * A proxy with the credentials it asks for.
 */
public class ProxyWithAuthInfo extends Proxy {

  /**
   * The user name, or <code>null</code>.
   */
  private final String user;

  /**
   * The password, or <code>null</code>.
   */
  private final String password;

  /**
   * Constructor.
   * 
   * @param type     The proxy type.
   * @param address  The proxy address.
   * @param user     The user name, or <code>null</code> if the proxy asks for none.
   * @param password The password, or <code>null</code>.
   */
  public ProxyWithAuthInfo(Proxy.Type type, InetSocketAddress address, String user, String password) {
    super(type, address);
    this.user = user;
    this.password = password;
  }

  /**
   * @return The user name, or <code>null</code>.
   */
  public String getUser() {
    return user;
  }

  /**
   * @return The password, or <code>null</code>.
   */
  public String getPassword() {
    return password;
  }
}
