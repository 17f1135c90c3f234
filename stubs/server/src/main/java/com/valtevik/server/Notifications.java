// Review server replacement: stands in for the review server the plug-in talks to (stubs/server).
package com.valtevik.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;

/**
 * Review server replacement: the notifications of the Socket.IO namespace. A socket sends
 * <code>authenticate</code> with a token from /api/notifications/authenticationToken, then
 * <code>subscribe</code> with a token from /api/notifications/authorizationToken for its topics;
 * each allowed topic is a room, and a message on a topic is emitted to its room as an event named
 * after the topic.
 */
class Notifications {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(Notifications.class);

  /**
   * How long a notification token stays valid, in ms.
   */
  private static final long TOKEN_VALIDITY = 5 * 60 * 1000L;

  /**
   * The socket store key holding the authenticated user id.
   */
  private static final String USER_KEY = "userId";

  /**
   * The ack status of success.
   */
  static final String SUCCESSFULL = "SUCCESSFULL";

  /**
   * Topic prefix of a user's task list.
   */
  static final String USER_TASKS = "userTasks";

  /**
   * Topic prefix of a user's ping.
   */
  static final String PING = "ping";

  /**
   * Topic prefix of one task.
   */
  static final String TASK = "task";

  /**
   * An issued token: its user, the topics it allows (authorization tokens) and its expiry.
   */
  private static class Token {
    /**
     * The user id.
     */
    final String userId;
    /**
     * The topics allowed; empty for an authentication token.
     */
    final Set<String> topics;
    /**
     * Expiry, ms.
     */
    final long expires = System.currentTimeMillis() + TOKEN_VALIDITY;

    /**
     * Constructor.
     *
     * @param userId The user id.
     * @param topics The topics allowed.
     */
    Token(String userId, Collection<String> topics) {
      this.userId = userId;
      this.topics = new HashSet<>(topics);
    }
  }

  /**
   * The namespace.
   */
  private final SocketIONamespace namespace;

  /**
   * The tasks, to check who may subscribe to a task.
   */
  private final TaskStore tasks;

  /**
   * Authentication tokens.
   */
  private final Map<String, Token> authenticationTokens = new ConcurrentHashMap<>();

  /**
   * Authorization tokens.
   */
  private final Map<String, Token> authorizationTokens = new ConcurrentHashMap<>();

  /**
   * Constructor: registers the event listeners on the namespace.
   *
   * @param namespace The namespace.
   * @param tasks The tasks.
   */
  Notifications(SocketIONamespace namespace, TaskStore tasks) {
    this.namespace = namespace;
    this.tasks = tasks;
    namespace.addEventListener("authenticate", Object.class, this::authenticate);
    namespace.addEventListener("subscribe", Object.class, this::subscribe);
    namespace.addEventListener("unsubscribe", Object.class, this::unsubscribe);
  }

  /**
   * @param userId A user.
   * @return A new token for the socket's <code>authenticate</code>.
   */
  String issueAuthenticationToken(String userId) {
    String token = Ids.random(32);
    authenticationTokens.put(token, new Token(userId, Collections.emptyList()));
    return token;
  }

  /**
   * @param userId A user.
   * @param topics The topics the token is for.
   * @return A new token for the socket's <code>subscribe</code> to these topics.
   */
  String issueAuthorizationToken(String userId, List<String> topics) {
    String token = Ids.random(32);
    authorizationTokens.put(token, new Token(userId, topics));
    return token;
  }

  /**
   * Emits a message on a topic to the sockets subscribed to it.
   *
   * @param topic The topic, also the event name.
   * @param type The kind of change, such as TASK_CREATED.
   * @param taskId The task concerned, or null.
   */
  void publish(String topic, String type, String taskId) {
    Map<String, Object> message = new LinkedHashMap<>();
    message.put("topic", topic);
    message.put("type", type);
    message.put("taskId", taskId);
    message.put("time", System.currentTimeMillis());
    logger.debug("Publish " + message);
    namespace.getRoomOperations(topic).sendEvent(topic, new Object[] {message});
  }

  /**
   * The <code>authenticate</code> event: binds the socket to the user of a valid token.
   *
   * @param client The socket.
   * @param data <code>{"token": ...}</code> or the token itself.
   * @param ack The ack, answered with the status.
   */
  private void authenticate(SocketIOClient client, Object data, AckRequest ack) {
    Token token = valid(authenticationTokens, value(data, "token"));
    if (token != null) {
      client.set(USER_KEY, token.userId);
      answer(ack, SUCCESSFULL, null);
    } else {
      answer(ack, "NOT_AUTHENTICATED", null);
    }
  }

  /**
   * The <code>subscribe</code> event: joins the allowed topics (the user's own
   * <code>userTasks</code> and <code>ping</code> topics and <code>task</code> topics of the user's
   * tasks); the others are answered as failed topics with status NOT_ALLOWED.
   *
   * @param client The socket.
   * @param data <code>{"token": ..., "topics": [...]}</code>.
   * @param ack The ack, answered with the status and the failed topics.
   */
  private void subscribe(SocketIOClient client, Object data, AckRequest ack) {
    String userId = client.get(USER_KEY);
    List<String> topics = topics(data);
    Token token = valid(authorizationTokens, value(data, "token"));
    if (userId == null) {
      answer(ack, "NOT_AUTHENTICATED", topics);
    } else if (token == null || !token.userId.equals(userId) || !token.topics.containsAll(topics)) {
      answer(ack, "INVALID_TOKEN", topics);
    } else {
      List<String> failed = new ArrayList<>();
      for (String topic : topics) {
        if (isAllowed(userId, topic)) {
          client.joinRoom(topic);
        } else {
          failed.add(topic);
        }
      }
      answer(ack, failed.isEmpty() ? SUCCESSFULL : "NOT_ALLOWED", failed);
    }
  }

  /**
   * The <code>unsubscribe</code> event: leaves the topics.
   *
   * @param client The socket.
   * @param data <code>{"topics": [...]}</code>.
   * @param ack The ack, answered with SUCCESSFULL.
   */
  private void unsubscribe(SocketIOClient client, Object data, AckRequest ack) {
    for (String topic : topics(data)) {
      client.leaveRoom(topic);
    }
    answer(ack, SUCCESSFULL, null);
  }

  /**
   * @param userId A user.
   * @param topic A topic.
   * @return True when the user may subscribe to it.
   */
  private boolean isAllowed(String userId, String topic) {
    return topic.equals(USER_TASKS + userId) || topic.equals(PING + userId)
        || topic.startsWith(TASK) && tasks.owned(userId, topic.substring(TASK.length())) != null;
  }

  /**
   * Acknowledges an event, when the socket asked for it.
   *
   * @param ack The ack.
   * @param status The status.
   * @param failedTopics The failed topics, or null for none.
   */
  private static void answer(AckRequest ack, String status, List<String> failedTopics) {
    if (ack.isAckRequested()) {
      Map<String, Object> answer = new LinkedHashMap<>();
      answer.put("status", status);
      answer.put("failedTopics", failedTopics == null ? Collections.emptyList() : failedTopics);
      ack.sendAckData(answer);
    }
  }

  /**
   * @param tokens The tokens issued.
   * @param value A token sent by a socket.
   * @return The token's data, or null when it is unknown or expired.
   */
  private static Token valid(Map<String, Token> tokens, Object value) {
    Token token = value instanceof String ? tokens.get(value) : null;
    if (token != null && token.expires < System.currentTimeMillis()) {
      tokens.remove(value);
      token = null;
    }
    return token;
  }

  /**
   * @param data An event's data.
   * @param key A key.
   * @return The key's value when the data is an object, the data itself when it is a string.
   */
  private static Object value(Object data, String key) {
    return data instanceof Map ? ((Map<?, ?>) data).get(key) : data instanceof String ? data : null;
  }

  /**
   * @param data An event's data.
   * @return Its <code>topics</code> as strings; empty when there are none.
   */
  private static List<String> topics(Object data) {
    List<String> topics = new ArrayList<>();
    Object value = data instanceof Map ? ((Map<?, ?>) data).get("topics") : null;
    if (value instanceof Collection) {
      for (Object topic : (Collection<?>) value) {
        topics.add(String.valueOf(topic));
      }
    } else if (value instanceof String) {
      topics.add((String) value);
    }
    return topics;
  }
}
