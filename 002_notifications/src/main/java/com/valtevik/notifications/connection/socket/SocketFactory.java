package com.valtevik.notifications.connection.socket;

import com.valtevik.notifications.connection.IServerConnectionInfo;
import com.valtevik.notifications.connection.ProxyWithAuthInfo;

import io.socket.client.IO;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

/**
 * Creates the Socket.IO sockets to the notifications server.
 */
public class SocketFactory {

  /**
   * The proxy authorization header.
   */
  private static final String PROXY_AUTHORIZATION = "Proxy-Authorization";

  /**
   * Constructor. Only static methods.
   */
  private SocketFactory() {
  }

  /**
   * Creates a socket, not yet connected, to the namespace of the server. The engine path is the
   * context path of the server URL followed by the info's path. The info's proxy is used if it has
   * one.
   * 
   * @param info         The server connection info.
   * @param forceNew     <code>true</code> to never share the connection with other sockets.
   * @param reconnection <code>true</code> to reconnect automatically when the connection drops.
   * @param upgrade      <code>true</code> to upgrade from HTTP long-polling to WebSocket.
   * 
   * @return The socket, or empty if the info has no server URL or the URL names no host.
   * 
   * @throws URISyntaxException If the server URL is not valid.
   */
  public static Optional<ISocket> getSocket(IServerConnectionInfo info, boolean forceNew, boolean reconnection,
      boolean upgrade) throws URISyntaxException {
    if (info.getUrl() == null) {
      return Optional.empty();
    }
    URI server = new URI(info.getUrl());
    if (server.getHost() == null) {
      return Optional.empty();
    }
    String contextPath = server.getPath() == null ? "" : server.getPath().replaceAll("/+$", "");

    IO.Options options = new IO.Options();
    options.forceNew = forceNew;
    options.reconnection = reconnection;
    options.upgrade = upgrade;
    options.path = contextPath + info.getPath();
    ProxyWithAuthInfo proxy = info.getProxy();
    if (proxy != null) {
      OkHttpClient.Builder client = new OkHttpClient.Builder().proxy(proxy)
          // Long-polling requests wait for the server's messages.
          .readTimeout(1, TimeUnit.MINUTES);
      if (proxy.getUser() != null) {
        String credentials = Credentials.basic(proxy.getUser(), proxy.getPassword() == null ? "" : proxy.getPassword());
        client.proxyAuthenticator((route, response) -> response.request().header(PROXY_AUTHORIZATION) != null ? null
            : response.request().newBuilder().header(PROXY_AUTHORIZATION, credentials).build());
      }
      OkHttpClient httpClient = client.build();
      options.callFactory = httpClient;
      options.webSocketFactory = httpClient;
    }
    URI namespace = new URI(server.getScheme(), null, server.getHost(), server.getPort(), info.getNamespace(), null, null);
    return Optional.of(new SocketIOSocket(IO.socket(namespace, options)));
  }
}
