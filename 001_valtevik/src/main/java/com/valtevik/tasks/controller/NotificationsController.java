package com.valtevik.tasks.controller;

import com.valtevik.features.FeatureKeys;
import com.valtevik.features.FeatureToggle;
import com.valtevik.notifications.INotificationsSubscriber;
import com.valtevik.notifications.NotificationsSubscriber;
import com.valtevik.notifications.SubscribeStatus;
import com.valtevik.notifications.connection.IServerConnectionInfo;
import com.valtevik.notifications.connection.IdleClient;
import com.valtevik.notifications.connection.ProxyWithAuthInfo;
import com.valtevik.notifications.connection.jwt.ITokenProvider;
import com.valtevik.notifications.connection.socket.ISocket;
import com.valtevik.notifications.connection.socket.SocketFactory;
import com.valtevik.notifications.listeners.IClientConnectionListener;
import com.valtevik.notifications.listeners.IMessageListenerCollapsable;
import com.valtevik.notifications.listeners.ISubscribeCallback;
import com.valtevik.notifications.listeners.ITopicListener;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.NotificationsServerRequestsHandler;
import com.valtevik.tasks.connection.ServerRequestHandlerUtil;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.view.task.RemoteTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.exml.workspace.api.standalone.proxy.ProxyConnectionInfo;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;

/**
 * Handles the notifications client
 */
public abstract class NotificationsController  {

  /**
   * Prefix for the detail lines that getStatus adds under the status line.
   */
  private static final String INDENT = "       ";

  /**
   * How long the status check waits for each answer of the notifications server, in milliseconds.
   */
  private static final long STATUS_CHECK_TIMEOUT_MS = 20000;

  /**
   * Indicates the namespace
   */
  private static final String NAMESPACE =  "/reviewer";
  /**
   * Indicates the notifications endpoint which must be called.
   */
  private static final String NOTIFICATIONS_PATH =  "/notifications";
/** 
 * Indicates the size of the task topics prefix : "task".
 */
private static final int TASK_TOPICS_PREFIX_SIZE = "task".length();

  /**
   * logger
   */
  private static final Logger logger = LogManager.getLogger(NotificationsController.class.getName());
  
  /**
   * Server requests listener.
   */
  private NotificationsServerRequestsHandler serverRequestsHandler;
  
  /**
   * handles server notifications notifications
   */
  protected INotificationsSubscriber notificationsClient;
  /**
   * Timer used to track the inactivity period after establishing a connection to the notifications server. 
   * If no requests are received from the plugin within a specified timeout, the client disconnects from Notifications.
   */
  private IdleClient idleClient;
  /**
   * Hold all the task topic listener to be able to remove the subscribe from the notifications server. 
   */
  private Map<String, ITopicListener> topicsListeners;
  /**
   * A callback to verify that a topic have been successful registered  
   */
  private final ISubscribeCallback callback = new ISubscribeCallback() {

    // SUCCESSFULL needs no action. NOT_ALLOWED is passed to the subclass with the rejected topics.
    // Any other status drops the whole connection.
    @Override
    public void callback(SubscribeStatus status, List<String> failedTopics) {
      // Topics are only logged at debug level, so a failed subscribe stays silent unless debug is
      // on.
      if (logger.isDebugEnabled()) {
        logger.debug("Subscribe listener(s) status " + status);
        if (status != SubscribeStatus.SUCCESSFULL) {
          logger.debug("Cannot add listener(s) for \"" + failedTopics + "\". Message : " + status );
        }
      }

      switch (status) {
        case SUCCESSFULL:
          break;
        case NOT_ALLOWED:
          handleNotAllowedCallback(failedTopics);
          break;
        default:
          disconnect();
          break;
      }
    
    }
  };

  
  /**
   * Constructor.
   * 
   * Disconnect from server on shutdown.
   */
  public NotificationsController() {
    // Every instance registers its own hook, so the client is also closed when the JVM exits
    // without an explicit disconnect.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        disconnect();
      }
    });
  }

  /**
   * Handle the callback in case a subscribe for certain topics is not allowed.
   * @param failedTopics The list of not allowed topics.
   */
  public abstract void handleNotAllowedCallback(List<String> failedTopics);

  /**
   * Remove the listener for this task and unsubscribe it.
   *  
   * @param taskId The task id of the listener.
   * @return the listener removed.
   */
  public ITopicListener remove(String taskId) {
    // Returns null while disconnected, even if a listener is stored. Every non-CONNECTED event
    // clears the map anyway.
    ITopicListener listener = null;
    if (topicsListeners != null && isConnected()) {
      listener = topicsListeners.remove(taskId);
      if (listener != null && notificationsClient != null) {
        notificationsClient.unsubscribeTopicListener(listener);
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Remove notifications for task id : " + taskId);
        if (listener != null) {
          logger.debug(" messageListener : " + listener.getTopic() +
              " removed from local list and unsubscribed");
        } else {
          logger.debug("Topic listener null!");
        }
      }
    }
    return listener;
  }

  /**
   * Subscribe the given listener and remember it for the given task.
   * 
   * @param topicListener The listener to subscribe.
   * @param taskId The task id.
   */
  public void add(ITopicListener topicListener, String taskId) {
    // Does nothing unless connected. The task is recorded only after the subscribe call returns
    // without throwing, so a failed subscribe leaves no entry.
    if (isConnected()) {
      try {
        notificationsClient.subscribeTopicListener(topicListener, callback);
        topicsListeners.put(taskId, topicListener);
      } catch (Exception e) {
        logger.error(e, e);
      }
    }
  }
  
  /**
   * @return If the notifications client is connected.
   */
  public boolean isConnected() {
    // Null-safe, so it is false before initNotifications and after disconnect.
    return notificationsClient != null && notificationsClient.isConnected(); 
  }

  /**
   * Disconnect from the notifications server.
   */
  public void disconnect() {
    if (logger.isDebugEnabled()) {
      logger.debug("Disconnected from Notifications.");
    }

    // Nulling the field makes isConnected false and turns a second disconnect, such as the one
    // from the shutdown hook, into a no-op.
    if (notificationsClient != null) {
      notificationsClient.disconnect();
      notificationsClient = null;
    }
  }

  /**
   * Initialize notifications client.
   *
   * @param serverRequestsHandler {@link NotificationsServerRequestsHandler} instance.
   * @throws IOException 
   * @throws URISyntaxException 
   */
  public void initNotifications(NotificationsServerRequestsHandler serverRequestsHandler) throws URISyntaxException, IOException {
    // The handler must be stored before createNotificationsClient, because the connection info
    // reads the URL and proxy from this field.
    this.serverRequestsHandler = serverRequestsHandler;
    // The map is created before the client, so connection events and add/remove always find it
    // non-null once connected.
    topicsListeners = new HashMap<String, ITopicListener>();
    // The requests handler is also passed as the token provider for the subscriber.
    notificationsClient = createNotificationsClient(serverRequestsHandler);

    idleClient = new IdleClient(notificationsClient, PluginConstants.NOTIF_COALESCING_DISCONNECT_TIME);

    notificationsClient.addConnectionListener(new IClientConnectionListener() {

      @Override
      public void stateChanged(ConnectionEvent event) {
        // Each CONNECTED event, including a reconnect, subscribes the per-user topic again. A
        // failed subscribe drops the connection.
        if (event == ConnectionEvent.CONNECTED) {
          logger.debug("Connected to notifications server so stop timer...");
          handleConnected();
          if (notificationsClient != null) {
            try {
              notificationsClient.subscribeTopicListener(new ITopicListener() {

                @Override
                public void call(Object... arg) {
                  handleMessageOnUserTasksTopic(arg);
                }

                @Override
                public String getTopic() {
                  // The topic name is "userTasks" followed by the user id, for example
                  // "userTasks42" for user 42.
                  return "userTasks" + serverRequestsHandler.getUserId();
                }
              }, new ISubscribeCallback() {
                @Override
                public void callback(SubscribeStatus status, List<String> failedListeners) {
                  if (status != SubscribeStatus.SUCCESSFULL) {
                    logger.error("Subscribe to tasksList topic falied with status: " + status);
                    disconnect();
                  }
                }
              });
            } catch (Exception e) {
              logger.error("Subscribe to tasksList topic failed " + e.getMessage(), e);
              disconnect();
            }
          }
        } else {
          // The server side no longer holds the task subscriptions, so the local records are
          // cleared. handleNotifications then subscribes those tasks again.
          topicsListeners.clear();
          handleDisconnected();
        }
      }
    });

    // Starts the idle countdown right after setup, before any plugin request arrives.
    idleClient.activeStateChanged(true);
  }



  /**
   * Creates a new subscriber instance using the provided server connection information.
   */
  protected INotificationsSubscriber createNotificationsClient(ITokenProvider jwtProvider) throws URISyntaxException {
    IServerConnectionInfo serverConnectionInfo = new IServerConnectionInfo() {
      @Override
      public String getUrl() {
        return serverRequestsHandler.getConnectionServerUrl();
      }

      @Override
      public String getPath() {
        return NOTIFICATIONS_PATH;
      }

      @Override
      public String getNamespace() {
        return NAMESPACE;
      }

      @Override
      public ProxyWithAuthInfo getProxy() {
        // Stays null when the workspace reports no proxy or the lookup throws. Lookup errors are
        // only logged as warnings.
        ProxyWithAuthInfo toReturn = null;
        try {
          ProxyDetailsProvider proxyProvider = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess()
              .getProxyDetailsProvider();
          ProxyConnectionInfo proxyInfo = proxyProvider
              .getProxyConnectionInfo(new URL(NotificationsController.this.serverRequestsHandler.getConnectionServerUrl()));
          if (proxyInfo != null) {
            InetSocketAddress address = new InetSocketAddress(
                InetAddress.getByName(proxyInfo.getHost()),
                proxyInfo.getPort());
            toReturn = new ProxyWithAuthInfo(Proxy.Type.HTTP, address, proxyInfo.getUsername(), proxyInfo.getPassword());
          }
        } catch (Exception e) {
          logger.warn(e, e);
        }
        return toReturn;
      }
    };


    ISocket socket = null;
    try {
      // Only URISyntaxException reaches the caller. Other failures to open the socket are logged
      // here.
      socket = ServerRequestHandlerUtil.openServerConnection(new ServerRequestHandlerUtil.URLConnectionExecutor<ISocket>() {

        @Override
        public ISocket openServerConnection() throws URISyntaxException {
          // Create a socket instance using the SocketFactory.
          return SocketFactory.getSocket(serverConnectionInfo, false, true, true)
              .orElseThrow(() -> new URISyntaxException(serverConnectionInfo.getUrl(), 
                  "Failed to create a socket."));
        }
      });
    } catch (URISyntaxException e) {
      logger.error(e, e);
      throw e;
    }catch (Exception e) {
      logger.error(e, e);
    }

    return new NotificationsSubscriber(socket, jwtProvider);
  }

  /**
   * Connection fail.
   */
  public abstract void handleDisconnected();

  /**
   * Successfully connect to the notifications server.
   */
  public abstract void handleConnected();

  /**
   * Handle the message received on the user topic.
   * 
   * @param arg
   *          the message received.
   */
  public abstract void handleMessageOnUserTasksTopic(Object... arg);
  
  /**
   * Handle the message received for a task topic.
   * @param taskId The task id.
   * @param args The message received.
   */
  public abstract void handleMessageOnTaskTopic(String taskId, Object... args);

  /**
   * Stop/restart the idleClient countdown.
   * @param active true if need to start the countdown. 
   */
  public void activeStateChanged(boolean active) {
      // The countdown is left untouched until initNotifications has run, and while the real-time
      // notifications feature is off.
      if(idleClient != null && FeatureToggle.isEnabled(FeatureKeys.REAL_TIME_NOTIFICATIONS)) {
    	  idleClient.activeStateChanged(active);
      }
  }
  
  /**
   * Subscribes to notifications for the given tasks.
   *  
   * @param tasks
   *          The tasks to subscribe to.
   */
  public void handleNotifications(List<RemoteTask> tasks) {

    if (logger.isDebugEnabled()) {
      logger.debug("Handle notifications for task : " + tasks);
    }

    if (notificationsClient != null && FeatureToggle.isEnabled(FeatureKeys.REAL_TIME_NOTIFICATIONS)) {
      try {
        ArrayList<ITopicListener> listeners = new ArrayList<>();

        // Tasks that already have a listener are skipped, so repeated calls with the same list do
        // not subscribe twice.
        for (RemoteTask rt : tasks) {
          String id = rt.getID();
          if (!topicsListeners.containsKey(id)) {
            listeners.add(new IMessageListenerCollapsable(PluginConstants.NOTIF_COLLAPSE_MESSAGES_TIME) {

              @Override
              public String getTopic() {
                // The topic is "task" followed by the id. The prefix is stripped again when the
                // listener is stored below.
                return "task" + id;
              }

              @Override
              public void callFinal(Object... arg) {
                if (logger.isDebugEnabled()) {
                  logger.debug("Message received for task" + id);
                }
                // Only the task id is forwarded. The message arguments are not passed on.
                handleMessageOnTaskTopic(id);
              }
            });
          }
        }

        if (logger.isDebugEnabled()) {
          logger.debug("Subscribe tasks : " + listeners);
        }

        if (!listeners.isEmpty()) {
          // All new topics are sent in one batch, with the shared callback handling failures.
          notificationsClient.subscribeTopicsListeners(listeners, callback);
          for (ITopicListener l : listeners) {
            // Keys must match the plain task ids used by containsKey and remove. For example,
            // "task42" is stored under "42".
            topicsListeners.put(l.getTopic().substring(TASK_TOPICS_PREFIX_SIZE), l);
          }
        }
      } catch (Exception e) {
        logger.error(e, e);
      }
    }
  }

  /**
   * Returns a string representation of the current WebSocket connection status.
   * The status indicates whether the WebSocket is connected and provides
   * additional details, such as subscribe or ping test results.
   *
   * @return the status of the WebSocket connection.
   */
  public String getStatus() {
    String toReturn;

    if (isConnected()) {
      Exception exception = null;
      // One latch waits for the subscribe result and one for the ping message. Each wait ends
      // after STATUS_CHECK_TIMEOUT_MS without an answer, which is reported as a timeout.
      CountDownLatch subscribeLatch = new CountDownLatch(1);
      CountDownLatch messageLatch = new CountDownLatch(1);
      AtomicReference<SubscribeStatus> subscribeStatus = new AtomicReference<>();


      try {
        notificationsClient.subscribeTopicListener(new ITopicListener() {

          @Override
          public void call(Object... arg0) {
            messageLatch.countDown();
            // The probe listener removes itself after the first message, so each getStatus call
            // leaves no ping subscription behind.
            notificationsClient.unsubscribeTopicListener(this);
          }

          @Override
          public String getTopic() {
            // The probe topic is "ping" followed by the user id, separate from the task topics.
            return "ping" + serverRequestsHandler.getUserId();
          }
        }, (status, failedTopics) -> {
          subscribeStatus.set(status);
          subscribeLatch.countDown();
        });


      } catch (Exception e) {
        exception = e;
      }

      if (exception == null) {
        try {
          long now = System.currentTimeMillis();

          if (!subscribeLatch.await(STATUS_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            subscribeStatus.compareAndSet(null, SubscribeStatus.TIMEOUT);
          }
          long elapsedSubscribe = System.currentTimeMillis() - now;

          SubscribeStatus status = subscribeStatus.get();
          if (status == SubscribeStatus.SUCCESSFULL) {
            now = System.currentTimeMillis();
            // The server is asked to publish on the ping topic. The message arrival is timed from
            // this call.
            serverRequestsHandler.pingNotificationsClient();
            if (!messageLatch.await(STATUS_CHECK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
              throw new TimeoutException(SubscribeStatus.TIMEOUT.name());
            }

            long elapsedMessage = System.currentTimeMillis() - now;

            toReturn = MessageFormat.format(MessagesProvider.getInstance().getMessage("server_connection_status"),
                "WS",
                MessagesProvider.getInstance().getMessage("Ok").toUpperCase()) + "\n"
                + MessagesProvider.getInstance().getMessage("additioinal_information") + "\n" + INDENT +
                MessageFormat.format(MessagesProvider.getInstance().getMessage("subscribe_took"), elapsedSubscribe)
                + "\n" + INDENT +
                MessageFormat.format(MessagesProvider.getInstance().getMessage("message_received_in"), elapsedMessage);
          } else {
            // Connection state is read again because a failed subscribe may have dropped the
            // connection meanwhile.
            String connectionStatus = isConnected() ?
                MessagesProvider.getInstance().getMessage("Ok").toUpperCase() :
                  MessagesProvider.getInstance().getMessage("not_connected");
            toReturn = MessageFormat.format(MessagesProvider.getInstance().getMessage("server_connection_status"), "WS",
                connectionStatus + "\n" +
                    MessagesProvider.getInstance().getMessage("additioinal_information") + "\n" + INDENT +
                    MessagesProvider.getInstance().getMessage("fail_to_troubleshoot") + "\n" + INDENT +
                    MessageFormat.format(MessagesProvider.getInstance().getMessage("subscribe_request_error_message"), status));
          }
        } catch (Exception e) {
          logger.warn(e, e);
          String connectionStatus = isConnected() ?
              MessagesProvider.getInstance().getMessage("Ok").toUpperCase() :
                MessagesProvider.getInstance().getMessage("not_connected");
          toReturn = MessageFormat.format(MessagesProvider.getInstance().getMessage("server_connection_status"), "WS",
              connectionStatus + "\n" +
                  MessagesProvider.getInstance().getMessage("additioinal_information") + "\n" + INDENT +
                  MessagesProvider.getInstance().getMessage("fail_to_troubleshoot") + "\n" + INDENT +
                  MessageFormat.format(MessagesProvider.getInstance().getMessage("ping_request_error_message"), e.getMessage()));
        }

      } else {
        logger.warn(exception, exception);
        toReturn = MessageFormat.format(MessagesProvider.getInstance().getMessage("server_connection_status"),
            "WS",
            MessagesProvider.getInstance().getMessage("failed") + "\n" +
                MessagesProvider.getInstance().getMessage("additioinal_information"))
            + "\n" + INDENT +
            MessageFormat.format(MessagesProvider.getInstance().getMessage("error_code"), 3) + "\n" + INDENT +
            MessageFormat.format(MessagesProvider.getInstance().getMessage("status"), exception.getMessage());
      }
    } else {
      String connectionStatus = MessagesProvider.getInstance().getMessage("not_connected");
      toReturn =  MessageFormat.format(MessagesProvider.getInstance().getMessage("server_connection_status"),
          "WS",
          connectionStatus);
      if (!FeatureToggle.isEnabled(FeatureKeys.REAL_TIME_NOTIFICATIONS)) {
        toReturn += "\n"  + MessagesProvider.getInstance().getMessage("additioinal_information");
        toReturn += "\n" + INDENT + MessagesProvider.getInstance().getMessage("disabled_feature_state");
      }
    }

    return toReturn;
  }


}
