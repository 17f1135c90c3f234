package com.valtevik.notifications.connection;

/**
 * Information required for connection establishment.
 */
public interface IServerConnectionInfo {
	
	/**
	 * @return the web address of the server (url without the path optionally being provided using {@link #getPath()}).
	 */
	String getUrl();
	
	/**
	 * @return an optional path that can be provided for the server.
	 */
	String getPath();
	
	/**
	 * @return the namespace id for which the requests should be sent.
	 */
	String getNamespace();
	
	/**
	 * @return optional proxy settings that may be used for connecting to the server.
	 */
	default ProxyWithAuthInfo getProxy() {
		// Null means no proxy settings are given, so callers must handle null; implementations
		// override this to supply a proxy.
		return null;
	}
}
