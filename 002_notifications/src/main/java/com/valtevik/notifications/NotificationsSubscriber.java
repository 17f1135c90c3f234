package com.valtevik.notifications;

import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.ISocket;
import com.valtevik.notifications.listeners.IClientConnectionListener;
import com.valtevik.notifications.listeners.IClientConnectionListener.ConnectionEvent;
import com.valtevik.notifications.listeners.ISubscribeCallback;
import com.valtevik.notifications.listeners.ITopicListener;

import io.socket.client.AckWithTimeout;
import io.socket.client.Socket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subscribes topic listeners on the notifications server through a Socket.IO socket.
 * <p>
 * After the socket connects, it sends the authentication token in an <code>authenticate</code>
 * event; only when the server accepts it are the connection listeners told
 * {@link ConnectionEvent#CONNECTED}. Topics are asked for in a <code>subscribe</code> event that
 * carries an authorization token for them, and the server emits each message under the name of its
 * topic.
 */
public class NotificationsSubscriber implements INotificationsSubscriber {

  /**
   * Logger.
   */
  private static final Logger logger = LogManager.getLogger(NotificationsSubscriber.class);

  /**
   * How long to wait for the server to answer an event, in milliseconds.
   */
  private static final long ANSWER_TIMEOUT = 20000;

  /**
   * The prefix of the task topics. It is removed from the topics handed to the subscribe callback,
   * which expects task ids.
   */
  private static final String TASK_TOPIC_PREFIX = "task";

  /**
   * The field of the server's answer that holds its status.
   */
  private static final String STATUS_FIELD = "status";

  /**
   * The socket, or <code>null</code> if it could not be created.
   */
  private final ISocket socket;

  /**
   * Provides the tokens sent to the server.
   */
  private final ITokenProvider tokenProvider;

  /**
   * The connection listeners.
   */
  private final List<IClientConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();

  /**
   * The listeners registered on the socket, by topic. Guarded by itself.
   */
  private final Map<String, List<ITopicListener>> topicListeners = new HashMap<>();

  /**
   * Authenticates and tells the connection listeners, one task at a time and away from the socket's
   * event thread. Its thread ends when idle.
   */
  private final ExecutorService worker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
      new LinkedBlockingQueue<>(), r -> {
        Thread thread = new Thread(r, "Notifications subscriber");
        thread.setDaemon(true);
        return thread;
      });

  /**
   * <code>true</code> while the server accepts the authentication of the open socket.
   */
  private volatile boolean authenticated;

  /**
   * Constructor.
   * 
   * @param socket        The socket, not yet connected. May be <code>null</code>, in which case the
   *                      subscriber never connects.
   * @param tokenProvider Provides the tokens sent to the server.
   */
  public NotificationsSubscriber(ISocket socket, ITokenProvider tokenProvider) {
    this.socket = socket;
    this.tokenProvider = tokenProvider;
    if (socket != null) {
      socket.on(Socket.EVENT_CONNECT, args -> worker.execute(this::authenticate));
      socket.on(Socket.EVENT_DISCONNECT, args -> connectionLost());
      socket.on(Socket.EVENT_CONNECT_ERROR, args -> connectionLost());
    }
  }

  /**
   * Sends the authentication token. When the server accepts it, the connection listeners are told
   * the connection is established; otherwise the socket is closed.
   */
  private void authenticate() {
    try {
      JSONObject request = new JSONObject();
      request.put("token", tokenProvider.getAuthenticationToken());
      socket.emit("authenticate", request, new AckWithTimeout(ANSWER_TIMEOUT) {
        @Override
        public void onSuccess(Object... args) {
          String status = answerField(args, STATUS_FIELD);
          if (SubscribeStatus.SUCCESSFULL.name().equals(status)) {
            if (!authenticated) {
              authenticated = true;
              worker.execute(() -> fireStateChanged(ConnectionEvent.CONNECTED));
            }
          } else {
            logger.warn("Notifications authentication refused: " + status + " " + answerField(args, "message"));
            socket.disconnect();
          }
        }

        @Override
        public void onTimeout() {
          // Also called when the socket closes first; it then reconnects by itself.
          if (socket.isConnected()) {
            logger.warn("No answer to the notifications authentication.");
            socket.disconnect();
          }
        }
      });
    } catch (Exception e) {
      logger.warn("Cannot authenticate to the notifications server: " + e.getMessage(), e);
      socket.disconnect();
    }
  }

  /**
   * Called when the socket closes or fails to connect. Forgets the registered listeners and, if the
   * connection was established, tells the connection listeners it is lost.
   */
  private void connectionLost() {
    boolean wasAuthenticated = authenticated;
    authenticated = false;
    synchronized (topicListeners) {
      for (Map.Entry<String, List<ITopicListener>> entry : topicListeners.entrySet()) {
        socket.off(entry.getKey());
      }
      topicListeners.clear();
    }
    if (wasAuthenticated) {
      worker.execute(() -> fireStateChanged(ConnectionEvent.DISCONNECTED));
    }
  }

  /**
   * Tells the connection listeners about a change of the connection.
   * 
   * @param event The change.
   */
  private void fireStateChanged(ConnectionEvent event) {
    for (IClientConnectionListener listener : connectionListeners) {
      try {
        listener.stateChanged(event);
      } catch (Exception e) {
        logger.error(e, e);
      }
    }
  }

  @Override
  public void connect() {
    if (socket != null) {
      socket.connect();
    }
  }

  @Override
  public void disconnect() {
    if (socket != null) {
      socket.disconnect();
    }
  }

  @Override
  public boolean isConnected() {
    return authenticated && socket != null && socket.isConnected();
  }

  @Override
  public void addConnectionListener(IClientConnectionListener listener) {
    connectionListeners.add(listener);
  }

  @Override
  public void subscribeTopicListener(ITopicListener listener, ISubscribeCallback callback) throws Exception {
    subscribeTopicsListeners(Collections.singletonList(listener), callback);
  }

  @Override
  public void subscribeTopicsListeners(List<ITopicListener> listeners, ISubscribeCallback callback)
      throws Exception {
    List<String> topics = new ArrayList<>();
    for (ITopicListener listener : listeners) {
      if (!topics.contains(listener.getTopic())) {
        topics.add(listener.getTopic());
      }
    }
    if (!isConnected()) {
      // Thrown rather than called back: the callers drop the whole client on a failed status, and
      // subscribe again once connected.
      throw new IOException("Not connected to the notifications server.");
    }

    // The listeners are registered first, so that no message sent right after the answer is lost.
    for (ITopicListener listener : listeners) {
      register(listener);
    }
    try {
      JSONObject request = new JSONObject();
      request.put("token", tokenProvider.getAuthorizationToken(topics.toArray(new String[0])));
      request.put("topics", new JSONArray(topics));
      if (!isConnected()) {
        throw new IOException("Disconnected from the notifications server.");
      }
      AtomicBoolean answered = new AtomicBoolean();
      socket.emit("subscribe", request, new AckWithTimeout(ANSWER_TIMEOUT) {
        @Override
        public void onSuccess(Object... args) {
          if (answered.compareAndSet(false, true)) {
            subscribed(listeners, topics, args, callback);
          }
        }

        @Override
        public void onTimeout() {
          if (answered.compareAndSet(false, true)) {
            listeners.forEach(NotificationsSubscriber.this::unregister);
            callback.callback(SubscribeStatus.TIMEOUT, toCallbackTopics(topics));
          }
        }
      });
    } catch (Exception e) {
      listeners.forEach(this::unregister);
      throw e;
    }
  }

  /**
   * Handles the answer to a subscribe request: removes the listeners of the refused topics and
   * calls back.
   * 
   * @param listeners The listeners of the request.
   * @param topics    The topics of the request.
   * @param answer    The arguments of the answer.
   * @param callback  The callback of the request.
   */
  private void subscribed(List<ITopicListener> listeners, List<String> topics, Object[] answer,
      ISubscribeCallback callback) {
    SubscribeStatus status;
    try {
      status = SubscribeStatus.valueOf(answerField(answer, STATUS_FIELD));
    } catch (RuntimeException e) {
      status = SubscribeStatus.ERROR;
    }
    List<String> failed = new ArrayList<>();
    if (status == SubscribeStatus.NOT_ALLOWED) {
      JSONArray failedTopics = ((JSONObject) answer[0]).optJSONArray("failedTopics");
      for (int i = 0; failedTopics != null && i < failedTopics.length(); i++) {
        failed.add(failedTopics.optString(i));
      }
    } else if (status != SubscribeStatus.SUCCESSFULL) {
      failed.addAll(topics);
    }
    for (ITopicListener listener : listeners) {
      if (failed.contains(listener.getTopic())) {
        unregister(listener);
      }
    }
    callback.callback(status, toCallbackTopics(failed));
  }

  /**
   * Reads a field of the object the server answered.
   * 
   * @param answer The arguments of the answer.
   * @param field  The field name.
   * 
   * @return The field value, or <code>null</code> if there is none.
   */
  private static String answerField(Object[] answer, String field) {
    return answer.length > 0 && answer[0] instanceof JSONObject
        ? ((JSONObject) answer[0]).optString(field, null) : null;
  }

  /**
   * Turns topics into what the subscribe callback expects: task topics become task ids.
   * 
   * @param topics The topics.
   * 
   * @return The topics, task topics without their prefix.
   */
  private static List<String> toCallbackTopics(List<String> topics) {
    List<String> result = new ArrayList<>();
    for (String topic : topics) {
      result.add(topic.startsWith(TASK_TOPIC_PREFIX) ? topic.substring(TASK_TOPIC_PREFIX.length()) : topic);
    }
    return result;
  }

  /**
   * Registers a listener on its topic.
   * 
   * @param listener The listener.
   */
  private void register(ITopicListener listener) {
    synchronized (topicListeners) {
      topicListeners.computeIfAbsent(listener.getTopic(), t -> new ArrayList<>()).add(listener);
      socket.on(listener.getTopic(), listener);
    }
  }

  /**
   * Removes a listener from its topic.
   * 
   * @param listener The listener.
   * 
   * @return <code>true</code> if it was the last listener of its topic.
   */
  private boolean unregister(ITopicListener listener) {
    synchronized (topicListeners) {
      String topic = listener.getTopic();
      socket.off(topic, listener);
      List<ITopicListener> onTopic = topicListeners.get(topic);
      boolean last = onTopic != null && onTopic.remove(listener) && onTopic.isEmpty();
      if (last) {
        topicListeners.remove(topic);
      }
      return last;
    }
  }

  @Override
  public void unsubscribeTopicListener(ITopicListener listener) {
    if (socket != null && unregister(listener) && isConnected()) {
      try {
        JSONObject request = new JSONObject();
        request.put("topics", new JSONArray(Collections.singletonList(listener.getTopic())));
        socket.emit("unsubscribe", request);
      } catch (Exception e) {
        logger.warn(e, e);
      }
    }
  }
}
