package com.valtevik.notifications;

import com.valtevik.notifications.listeners.IClientConnectionListener;
import com.valtevik.notifications.listeners.ISubscribeCallback;
import com.valtevik.notifications.listeners.ITopicListener;

import java.util.List;

/**
 * A client of the notifications server that delivers the messages of the subscribed topics to their
 * listeners.
 */
public interface INotificationsSubscriber {

  /**
   * Opens the connection. Once it is authenticated, the connection listeners get
   * {@link IClientConnectionListener.ConnectionEvent#CONNECTED}.
   */
  void connect();

  /**
   * Closes the connection.
   */
  void disconnect();

  /**
   * @return <code>true</code> if the connection is open and authenticated.
   */
  boolean isConnected();

  /**
   * Adds a listener notified when the connection is established or lost.
   * 
   * @param listener The listener.
   */
  void addConnectionListener(IClientConnectionListener listener);

  /**
   * Registers the listener on its topic and asks the server for the topic. The callback is called
   * exactly once with the result.
   * 
   * @param listener The listener.
   * @param callback Receives the result.
   * 
   * @throws Exception If not connected, or if the authorization token cannot be obtained or the
   *                   request cannot be sent. The callback is then not called.
   */
  void subscribeTopicListener(ITopicListener listener, ISubscribeCallback callback) throws Exception;

  /**
   * Registers the listeners on their topics and asks the server for all the topics at once. The
   * callback is called exactly once with the result.
   * 
   * @param listeners The listeners.
   * @param callback  Receives the result.
   * 
   * @throws Exception If not connected, or if the authorization token cannot be obtained or the
   *                   request cannot be sent. The callback is then not called.
   */
  void subscribeTopicsListeners(List<ITopicListener> listeners, ISubscribeCallback callback) throws Exception;

  /**
   * Removes the listener. When no listener is left on its topic, the topic is unsubscribed.
   * 
   * @param listener The listener.
   */
  void unsubscribeTopicListener(ITopicListener listener);
}
