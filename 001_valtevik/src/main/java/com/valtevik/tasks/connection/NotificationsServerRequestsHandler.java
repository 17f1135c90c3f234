package com.valtevik.tasks.connection;

import com.valtevik.notifications.connection.jwt.ITokenProvider;

/**
 * Extends the token provider with the server URL, user id and a ping of the notifications client.
 */
public interface NotificationsServerRequestsHandler extends ITokenProvider {
  /**
   * @return the connection server URL
   */
  String getConnectionServerUrl();
  
  /**
   * @return Retrieves the user id.
   */
  String getUserId();

  /**
   * Pings the notification client stored internally
   * @throws Exception If the notification ping request could not be executed.
   */
  void pingNotificationsClient() throws Exception;
}
