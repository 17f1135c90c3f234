package com.valtevik.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtevik.notifications.connection.IServerConnectionInfo;
import com.valtevik.notifications.connection.IdleClient;
import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.SocketFactory;
import com.valtevik.notifications.listeners.IClientConnectionListener.ConnectionEvent;
import com.valtevik.notifications.listeners.IMessageListenerCollapsable;
import com.valtevik.notifications.listeners.ITopicListener;
import com.valtevik.server.ReviewServer;
import com.valtevik.server.ServerSettings;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the notifications subscriber against the review server replacement.
 */
public class NotificationsSubscriberTest {

  /**
   * The id of the server's user.
   */
  private static final String USER = "u7";

  /**
   * The server.
   */
  private static ReviewServer server;

  /**
   * HTTP client for the REST calls.
   */
  private static final HttpClient http = HttpClient.newHttpClient();

  /**
   * The access token of the signed-in user.
   */
  private static String accessToken;

  /**
   * The connection events received, in order.
   */
  private final BlockingQueue<ConnectionEvent> events = new LinkedBlockingQueue<>();

  /**
   * Starts the server on a free port and signs in, as the plug-in does.
   * 
   * @throws Exception If it fails.
   */
  @BeforeClass
  public static void setUp() throws Exception {
    server = new ReviewServer(new ServerSettings().setHost("127.0.0.1").setPort(0).setUserId(USER));
    server.start();
    JSONObject grant = new JSONObject(request("POST", "/api/oauth/authorize", null));
    request("GET", "/consent?grant=" + grant.getString("login"), null);
    accessToken = new JSONObject(request("POST", "/api/oauth/exchange", "grant_token=" + grant.getString("done")))
        .getString("access_token");
  }

  /**
   * Stops the server.
   */
  @AfterClass
  public static void tearDown() {
    server.stop();
  }

  /**
   * Sends a request to the server.
   * 
   * @param method The method.
   * @param path   The path.
   * @param form   The form body, or <code>null</code>.
   * 
   * @return The response body.
   * 
   * @throws Exception If it fails or the status is not 200.
   */
  private static String request(String method, String path, String form) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.getBaseUrl() + path))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .method(method, HttpRequest.BodyPublishers.ofString(form == null ? "" : form));
    if (accessToken != null) {
      request.header("Authorization", "Bearer " + accessToken);
    }
    HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(response.body(), 200, response.statusCode());
    return response.body().trim();
  }

  /**
   * @return A subscriber to the server, not connected, that records its connection events, with
   *         the tokens fetched as the plug-in does.
   * 
   * @throws Exception If it fails.
   */
  private NotificationsSubscriber createSubscriber() throws Exception {
    IServerConnectionInfo info = new IServerConnectionInfo() {
      @Override
      public String getUrl() {
        return server.getBaseUrl();
      }

      @Override
      public String getPath() {
        return "/notifications";
      }

      @Override
      public String getNamespace() {
        return "/reviewer";
      }
    };
    NotificationsSubscriber subscriber = new NotificationsSubscriber(
        SocketFactory.getSocket(info, false, true, true).get(), new ITokenProvider() {
          @Override
          public String getAuthenticationToken() throws Exception {
            return request("GET", "/api/notifications/authenticationToken", null);
          }

          @Override
          public String getAuthorizationToken(String... topics) throws Exception {
            return request("GET", "/api/notifications/authorizationToken?topic=" + String.join("&topic=", topics),
                null);
          }
        });
    subscriber.addConnectionListener(events::add);
    return subscriber;
  }

  /**
   * Creates a listener that records the messages of its topic.
   * 
   * @param topic    The topic.
   * @param messages Receives the messages.
   * 
   * @return The listener.
   */
  private static ITopicListener listener(String topic, BlockingQueue<Object> messages) {
    return new ITopicListener() {
      @Override
      public void call(Object... args) {
        messages.add(args[0]);
      }

      @Override
      public String getTopic() {
        return topic;
      }
    };
  }

  /**
   * Subscribes and waits for the result.
   * 
   * @param subscriber The subscriber.
   * @param listeners  The listeners.
   * 
   * @return The status followed by the failed topics.
   * 
   * @throws Exception If it fails.
   */
  private static List<Object> subscribe(INotificationsSubscriber subscriber, ITopicListener... listeners)
      throws Exception {
    BlockingQueue<List<Object>> result = new LinkedBlockingQueue<>();
    subscriber.subscribeTopicsListeners(Arrays.asList(listeners),
        (status, topics) -> result.add(Arrays.asList(status, topics)));
    return result.poll(10, TimeUnit.SECONDS);
  }

  /**
   * Connects after authentication, receives the messages of a subscribed topic, and stops after
   * unsubscribing.
   * 
   * @throws Exception If it fails.
   */
  @Test
  public void testSubscribeAndReceive() throws Exception {
    NotificationsSubscriber subscriber = createSubscriber();
    assertFalse(subscriber.isConnected());
    subscriber.connect();
    assertEquals(ConnectionEvent.CONNECTED, events.poll(10, TimeUnit.SECONDS));
    assertTrue(subscriber.isConnected());

    BlockingQueue<Object> messages = new LinkedBlockingQueue<>();
    ITopicListener ping = listener("ping" + USER, messages);
    assertEquals(Arrays.asList(SubscribeStatus.SUCCESSFULL, Collections.emptyList()), subscribe(subscriber, ping));
    request("POST", "/api/notifications/ping", "");
    assertEquals("PING", ((JSONObject) messages.poll(10, TimeUnit.SECONDS)).getString("type"));

    subscriber.unsubscribeTopicListener(ping);
    request("POST", "/api/notifications/ping", "");
    assertEquals(null, messages.poll(1, TimeUnit.SECONDS));

    subscriber.disconnect();
    assertEquals(ConnectionEvent.DISCONNECTED, events.poll(10, TimeUnit.SECONDS));
    assertFalse(subscriber.isConnected());
  }

  /**
   * A task the user does not own is refused and handed back as a task id, while the other topic of
   * the request is still subscribed.
   * 
   * @throws Exception If it fails.
   */
  @Test
  public void testNotAllowed() throws Exception {
    NotificationsSubscriber subscriber = createSubscriber();
    BlockingQueue<Object> messages = new LinkedBlockingQueue<>();
    ITopicListener ping = listener("ping" + USER, messages);
    subscriber.connect();
    assertEquals(ConnectionEvent.CONNECTED, events.poll(10, TimeUnit.SECONDS));
    assertEquals(Arrays.asList(SubscribeStatus.NOT_ALLOWED, Collections.singletonList("t0ther")),
        subscribe(subscriber, listener("taskt0ther", messages), ping));
    request("POST", "/api/notifications/ping", "");
    assertEquals("ping" + USER, ((JSONObject) messages.poll(10, TimeUnit.SECONDS)).getString("topic"));
    subscriber.disconnect();
  }

  /**
   * A subscriber without a socket never connects, and a subscribe while not connected fails
   * without calling back.
   * 
   * @throws Exception If it fails.
   */
  @Test
  public void testNotConnected() throws Exception {
    NotificationsSubscriber subscriber = new NotificationsSubscriber(null, null);
    subscriber.connect();
    assertFalse(subscriber.isConnected());
    try {
      subscribe(subscriber, listener("task7", new LinkedBlockingQueue<>()));
      fail();
    } catch (IOException e) {
      // Expected.
    }
    subscriber.disconnect();
  }

  /**
   * The messages arriving within the collapse period reach the listener once, with the last one.
   * 
   * @throws Exception If it fails.
   */
  @Test
  public void testCollapsing() throws Exception {
    NotificationsSubscriber subscriber = createSubscriber();
    subscriber.connect();
    assertEquals(ConnectionEvent.CONNECTED, events.poll(10, TimeUnit.SECONDS));
    BlockingQueue<Object> collapsed = new LinkedBlockingQueue<>();
    List<Object> received = new CopyOnWriteArrayList<>();
    IMessageListenerCollapsable listener = new IMessageListenerCollapsable(1000) {
      @Override
      public void call(Object... args) {
        received.add(args[0]);
        super.call(args);
      }

      @Override
      public String getTopic() {
        return "ping" + USER;
      }

      @Override
      public void callFinal(Object... args) {
        collapsed.add(args[0]);
      }
    };
    assertEquals(SubscribeStatus.SUCCESSFULL, subscribe(subscriber, listener).get(0));
    for (int i = 0; i < 3; i++) {
      request("POST", "/api/notifications/ping", "");
    }
    Object last = collapsed.poll(10, TimeUnit.SECONDS);
    assertEquals(3, received.size());
    assertSame(received.get(2), last);
    assertEquals(null, collapsed.poll(1200, TimeUnit.MILLISECONDS));

    // A later message starts a new period.
    request("POST", "/api/notifications/ping", "");
    assertSame(collapsed.poll(10, TimeUnit.SECONDS), received.get(3));
    subscriber.disconnect();
  }

  /**
   * The idle client connects when active, disconnects after the timeout of inactivity and
   * connects again when active.
   * 
   * @throws Exception If it fails.
   */
  @Test
  public void testIdleDisconnect() throws Exception {
    NotificationsSubscriber subscriber = createSubscriber();
    IdleClient idleClient = new IdleClient(subscriber, 1000);
    idleClient.activeStateChanged(true);
    assertEquals(ConnectionEvent.CONNECTED, events.poll(10, TimeUnit.SECONDS));

    // Active again before the timeout: nothing happens.
    idleClient.activeStateChanged(false);
    idleClient.activeStateChanged(true);
    assertEquals(null, events.poll(1500, TimeUnit.MILLISECONDS));
    assertTrue(subscriber.isConnected());

    idleClient.activeStateChanged(false);
    assertEquals(ConnectionEvent.DISCONNECTED, events.poll(10, TimeUnit.SECONDS));
    assertFalse(subscriber.isConnected());

    idleClient.activeStateChanged(true);
    assertEquals(ConnectionEvent.CONNECTED, events.poll(10, TimeUnit.SECONDS));
    subscriber.disconnect();
  }
}
