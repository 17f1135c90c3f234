/* Editor stand-in: the editor's proxy settings. */
package ro.sync.exml.workspace.api.standalone.proxy;

import java.net.URL;

/**
 * Gives the proxy to use for a URL.
 */
public interface ProxyDetailsProvider {

  /**
   * @param target The URL to connect to.
   * @return The proxy, null for a direct connection.
   */
  ProxyConnectionInfo getProxyConnectionInfo(URL target);
}
