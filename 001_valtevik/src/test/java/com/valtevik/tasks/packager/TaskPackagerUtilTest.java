package com.valtevik.tasks.packager;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The existence check that packaging makes for each resource of a task.
 */
public class TaskPackagerUtilTest {

  /**
   * A resource on a server of this machine that refuses the HEAD request with 405 but serves the
   * resource: it exists.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testResourceOfServerRefusingHeadExists() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] topic = "<topic/>".getBytes(StandardCharsets.UTF_8);
      if ("HEAD".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
      } else {
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, topic.length);
        exchange.getResponseBody().write(topic);
      }
      exchange.close();
    });
    server.start();
    try {
      assertTrue(TaskPackagerUtil.checkIfResourceExists(
          new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/topic.dita"), true));
    } finally {
      server.stop(0);
    }
  }
}
