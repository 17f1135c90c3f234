package com.valtevik.notifications;

/**
 * The outcome of a subscribe request, as reported to an
 * {@link com.valtevik.notifications.listeners.ISubscribeCallback}.
 */
public enum SubscribeStatus {
  /**
   * All the topics were subscribed.
   */
  SUCCESSFULL,
  /**
   * The server refused some topics; the others were subscribed.
   */
  NOT_ALLOWED,
  /**
   * The server does not know the user of the socket.
   */
  NOT_AUTHENTICATED,
  /**
   * The server did not accept the authorization token.
   */
  INVALID_TOKEN,
  /**
   * The server did not answer in time, or the connection closed before it answered.
   */
  TIMEOUT,
  /**
   * Any other failure.
   */
  ERROR
}
