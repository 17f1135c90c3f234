// Review server replacement: stands in for the review server the plug-in talks to (stubs/server).
package com.valtevik.server;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.scheduler.CancelableScheduler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;

/**
 * Review server replacement: the server the plug-in talks to, serving its REST API and its
 * Socket.IO notifications (path {@value #NOTIFICATIONS_CONTEXT}, namespace
 * {@value #NOTIFICATIONS_NAMESPACE}) on one port, with one user and the tasks kept in memory.
 * <p>
 * In-process use (tests of other modules):
 * <pre>
 * ReviewServer server = new ReviewServer(new ServerSettings().setPort(0));
 * server.start();
 * String base = server.getBaseUrl(); // http://127.0.0.1:&lt;port&gt;
 * ...
 * server.stop();
 * </pre>
 */
public class ReviewServer {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(ReviewServer.class);

  /**
   * The version /api/about answers with.
   */
  public static final String VERSION = "1.0.0";

  /**
   * The engine path of the notifications socket.
   */
  public static final String NOTIFICATIONS_CONTEXT = "/notifications";

  /**
   * The Socket.IO namespace of the notifications.
   */
  public static final String NOTIFICATIONS_NAMESPACE = "/reviewer";

  /**
   * The largest request accepted, in bytes; a larger upload gets 413.
   */
  private static final int MAX_REQUEST_LENGTH = 256 * 1024 * 1024;

  /**
   * How long {@link #stop()} waits for the port to be closed, in ms.
   */
  private static final long STOP_WAIT = 5000;

  /**
   * The settings.
   */
  private final ServerSettings settings;

  /**
   * The sign-in state.
   */
  private final Accounts accounts;

  /**
   * The tasks.
   */
  private final TaskStore tasks = new TaskStore();

  /**
   * The Socket.IO server, which also runs the HTTP pipeline; null while stopped.
   */
  private SocketIOServer socketServer;

  /**
   * The listening channel; null while stopped.
   */
  private Channel serverChannel;

  /**
   * The bound port; -1 while stopped.
   */
  private int port = -1;

  /**
   * Constructor.
   *
   * @param settings The settings.
   */
  public ReviewServer(ServerSettings settings) {
    this.settings = settings;
    this.accounts = new Accounts(settings);
  }

  /**
   * Binds the port and starts serving; returns once the port is bound.
   */
  public synchronized void start() {
    if (socketServer != null) {
      return;
    }
    Configuration config = new Configuration();
    config.setHostname(settings.getHost());
    config.setPort(settings.getPort());
    config.setContext(NOTIFICATIONS_CONTEXT);
    config.setMaxHttpContentLength(MAX_REQUEST_LENGTH);
    SocketConfig socketConfig = new SocketConfig();
    socketConfig.setReuseAddress(true);
    config.setSocketConfig(socketConfig);

    SocketIOServer server = new SocketIOServer(config);
    releaseDefaultPipelineFactory(server);
    Notifications notifications = new Notifications(
        server.addNamespace(NOTIFICATIONS_NAMESPACE), tasks);
    server.setPipelineFactory(new RestChannelInitializer(
        new RestHandler(settings, accounts, tasks, notifications)));
    Future<Void> bind = server.startAsync().awaitUninterruptibly();
    if (!bind.isSuccess()) {
      server.stop();
      throw new IllegalStateException("Cannot bind " + settings.getHost() + ":" + settings.getPort(),
          bind.cause());
    }
    port = settings.getPort();
    if (bind instanceof ChannelFuture) {
      serverChannel = ((ChannelFuture) bind).channel();
      SocketAddress address = serverChannel.localAddress();
      if (address instanceof InetSocketAddress) {
        port = ((InetSocketAddress) address).getPort();
      }
    }
    socketServer = server;
    logger.info("Review server replacement listening on " + getBaseUrl());
  }

  /**
   * @return The base URL to set in the plug-in, such as <code>http://127.0.0.1:8090</code>.
   */
  public synchronized String getBaseUrl() {
    return "http://" + settings.getHost() + ":" + port;
  }

  /**
   * Stops serving and returns once the port is closed; the open connections are closed and the
   * threads end in the background within a few seconds. The tasks and sign-in state stay for a
   * later start.
   */
  public synchronized void stop() {
    if (socketServer != null) {
      new Thread(socketServer::stop, "review-server-stop").start();
      if (serverChannel != null) {
        serverChannel.closeFuture().awaitUninterruptibly(STOP_WAIT);
      }
      socketServer = null;
      serverChannel = null;
      port = -1;
    }
  }

  /**
   * Stops the scheduler of the pipeline factory the Socket.IO server creates by itself, which the
   * REST one replaces: left alone, its timer is reported as a leak when collected.
   *
   * @param server The Socket.IO server, not started.
   */
  private static void releaseDefaultPipelineFactory(SocketIOServer server) {
    try {
      Field factory = SocketIOServer.class.getDeclaredField("pipelineFactory");
      factory.setAccessible(true);
      Field scheduler = SocketIOChannelInitializer.class.getDeclaredField("scheduler");
      scheduler.setAccessible(true);
      ((CancelableScheduler) scheduler.get(factory.get(server))).shutdown();
    } catch (ReflectiveOperationException | RuntimeException e) {
      logger.debug("Default pipeline factory not released", e);
    }
  }

  /**
   * Starts the server with the settings given as system properties, until the process ends.
   *
   * @param args Not used.
   */
  public static void main(String[] args) {
    ReviewServer server = new ReviewServer(ServerSettings.fromSystemProperties());
    server.start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    System.out.println("Review server replacement listening on " + server.getBaseUrl()
        + " (user id " + server.settings.getUserId() + "). Stop it with Ctrl+C.");
  }
}
