package com.valtevik.tasks.view;

import static com.valtevik.tasks.PluginTestFixture.clickMenu;
import static com.valtevik.tasks.PluginTestFixture.find;
import static com.valtevik.tasks.PluginTestFixture.message;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static com.valtevik.tasks.PluginTestFixture.uploadLocalTask;
import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtevik.features.FeatureKeys;
import com.valtevik.features.FeatureToggle;
import com.valtevik.server.ReviewServer;
import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.ui.MultilineLabel;
import com.valtevik.tasks.view.task.renderer.RemoteTaskRenderer;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;

/**
 * Connection jobs of the view: cancelling a connect while the server is tested or while the
 * sign-in is awaited, the connection status, disconnecting, and the task list after an upload;
 * the plug-in in the editor's stand-in against the server replacement.
 */
public class ConnectionTest {

  /**
   * Starts and stops the server, the editor stand-in and its dialogs.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * The server replacement.
   */
  private ReviewServer server;

  /**
   * Cancel on the test-server card, pressed while the server is slow to answer /api/about, goes
   * back to the connect card; when the answer comes, nothing connects, no error shows and nothing
   * is stored.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testCancelWhileTestingServer() throws Exception {
    cancelWhileHeld("/api/about", view -> assertTrue(view.getTestServerConnectionArea().isShowing()));
  }

  /**
   * Cancel on the card waiting for the sign-in in the browser goes back to the connect card; when
   * the sign-in ends on the server, nothing connects and nothing is stored.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testCancelWhileWaitingForAuthorization() throws Exception {
    String waiting = message("waiting_for_authorization_message").split("\\{0\\}")[0];
    cancelWhileHeld("/api/oauth/exchange", view -> assertTrue(find(view, MultilineLabel.class).stream()
        .anyMatch(label -> label.isShowing() && label.getText().startsWith(waiting))));
  }

  /**
   * Connection status in the user drop-down, with the real-time notifications on: HTTP and WS are
   * both connected.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testConnectionStatusWithNotifications() throws Exception {
    String status = connectionStatus(true);
    String ok = message("Ok").toUpperCase();
    assertTrue(status, status.contains(MessageFormat.format(message("server_connection_status"), "HTTP(S)", ok)));
    assertTrue(status, status.contains(MessageFormat.format(message("server_connection_status"), "WS", ok)));
  }

  /**
   * Connection status with the real-time notifications off on the server: HTTP is connected, WS is
   * not, and the status says the feature is disabled.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testConnectionStatusWithoutNotifications() throws Exception {
    String status = connectionStatus(false);
    String ok = message("Ok").toUpperCase();
    assertTrue(status, status.contains(MessageFormat.format(message("server_connection_status"), "HTTP(S)", ok)));
    assertTrue(status, status.contains(MessageFormat.format(message("server_connection_status"), "WS",
        message("not_connected"))));
    assertTrue(status, status.contains(message("disabled_feature_state")));
  }

  /**
   * Disconnect in the user drop-down goes back to the connect card, removes the stored sign-in and
   * tells the server, which refuses the refresh token afterwards.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testDisconnect() throws Exception {
    TasksPanel view = startConnected(false);
    String refreshToken = fixture.getWorkspace().getUtilAccess().decrypt(
        OptionsManager.getInstance().getStringProperty(OptionTag.REFRESH_TOKEN));
    assertEquals(HttpURLConnection.HTTP_OK, refresh(refreshToken));

    choose(view, message("disconnect"));
    assertNotNull("Not disconnected", waitFor(() -> onEdt(() -> view.getConnectButton().isShowing() ? "" : null)));
    assertFalse(view.isConnected());
    assertNull(OptionsManager.getInstance().getStringProperty(OptionTag.REFRESH_TOKEN));
    assertNotNull("The server still accepts the refresh token",
        waitFor(() -> refresh(refreshToken) == HttpURLConnection.HTTP_UNAUTHORIZED ? "" : null));
  }

  /**
   * With the real-time notifications off, the task uploaded from the view is laid out in the task
   * list at once.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testUploadedTaskIsLaidOut() throws Exception {
    TasksPanel view = startConnected(false);
    File file = fixture.getTemp().newFile("a.xml");
    Files.write(file.toPath(), "<doc/>".getBytes(StandardCharsets.UTF_8));
    URL url = file.toURI().toURL();
    onEdt(() -> {
      view.addToTask(List.of(url), null);
      uploadLocalTask(view, "Laid out");
    });
    RemoteTaskRenderer panel = waitFor(() -> onEdt(() -> {
      List<RemoteTaskRenderer> panels = find(view.getTasksPanelsList(), RemoteTaskRenderer.class);
      return panels.isEmpty() ? null : panels.get(0);
    }));
    assertNotNull("The task is not listed", panel);
    onEdt(() -> {
      assertTrue(panel.isShowing());
      assertTrue("The task panel is not laid out: " + panel.getBounds(), panel.getHeight() > 0);
    });
  }

  /**
   * Starts the plug-in pointed at a server that passes the requests on to the server replacement
   * but holds those of one path; clicks Connect and, once the held request arrived, the shown
   * Cancel; then lets the held request be answered and checks that the view stays disconnected.
   *
   * @param held The path of the request to hold.
   * @param card Checks the card shown while the request is held.
   * @throws Exception If it fails.
   */
  private void cancelWhileHeld(String held, Consumer<TasksPanel> card) throws Exception {
    server = fixture.startServer(false);
    CountDownLatch asked = new CountDownLatch(1);
    CountDownLatch answer = new CountDownLatch(1);
    CountDownLatch answered = new CountDownLatch(1);
    String address = fixture.forwarder(exchange -> {
      if (!held.equals(exchange.getRequestURI().getPath())) {
        return false;
      }
      asked.countDown();
      answer.await();
      try {
        fixture.forward(exchange);
      } finally {
        exchange.close();
        answered.countDown();
      }
      return true;
    });
    try {
      fixture.startPlugin(Map.of(OptionTag.SERVER_URL, address, OptionTag.SHOW_CF_PRESENTATION_PANEL, "false"));
      TasksPanel view = fixture.showView();
      assertNotNull("The view is not shown", waitFor(() -> onEdt(() -> view.isShowing() ? view : null)));
      onEdt(() -> view.getConnectButton().doClick());
      assertTrue("The server was not asked", asked.await(30, TimeUnit.SECONDS));
      onEdt(() -> {
        card.accept(view);
        shownButton(view, message("cancel_button_text")).doClick();
        assertTrue(view.getConnectButton().isShowing());
      });
      answer.countDown();
      assertTrue("The server did not answer", answered.await(30, TimeUnit.SECONDS));
      // Nothing shows that the cancelled connect ended; a connection would follow the answer at once.
      Thread.sleep(1000);
      onEdt(() -> assertTrue(view.getConnectButton().isShowing() && !view.getErrorMessageArea().isShowing()));
      assertFalse(view.isConnected());
      assertEquals(address, OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL));
      assertNull(OptionsManager.getInstance().getStringProperty(OptionTag.REFRESH_TOKEN));
    } finally {
      answer.countDown();
    }
  }

  /**
   * A server that refuses the task list even after the access token is refreshed: the view asks
   * once more after the refresh, then shows the failure on its error button.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testTaskListRefusedAfterRefresh() throws Exception {
    server = fixture.startServer(false);
    fixture.signIn();
    AtomicInteger refused = new AtomicInteger();
    String address = fixture.forwarder(exchange -> {
      if (!"/api/review/tasks".equals(exchange.getRequestURI().getPath())) {
        return false;
      }
      refused.incrementAndGet();
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAUTHORIZED, -1);
      return true;
    });
    TasksPanel view = fixture.startSignedIn(address);
    assertNotNull("The refused task list is not reported",
        waitFor(() -> onEdt(() -> view.getRefreshTasksErrorsButton().isVisible() ? "" : null)));
    assertEquals(2, refused.get());
  }

  /**
   * Starts the server and the plug-in with the stored sign-in; its view connects when shown.
   *
   * @param notifications Whether the server offers the real-time notifications.
   * @return The connected view.
   * @throws Exception If it fails.
   */
  private TasksPanel startConnected(boolean notifications) throws Exception {
    server = fixture.startServer(notifications);
    fixture.signIn();
    TasksPanel connected = fixture.startSignedIn();
    assertNotNull("The view did not connect", waitFor(() -> onEdt(() -> connected.isConnected()
        && connected.getUserDropDownButton().isShowing() && connected.getLocalTaskComponent() != null ? "" : null)));
    return connected;
  }

  /**
   * Opens Connection status from the user drop-down of the connected view.
   *
   * @param notifications Whether the server offers the real-time notifications.
   * @return The status shown, once checked.
   * @throws Exception If it fails.
   */
  private String connectionStatus(boolean notifications) throws Exception {
    TasksPanel connected = startConnected(notifications);
    // The notifications are set up in the background after the connection.
    assertNotNull("Notifications not set up", waitFor(() -> notifications == connected.isConnectedToNotifServer()
        && notifications == FeatureToggle.isEnabled(FeatureKeys.REAL_TIME_NOTIFICATIONS) ? "" : null));
    // The dialog is modal: its item is clicked later, so this call returns.
    choose(connected, message("connection_status"));
    String title = message("connection_status");
    String checking = message("troubleshooting_connection") + "...";
    return waitFor(() -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
          Object shown = find(window, JOptionPane.class).get(0).getMessage();
          return checking.equals(shown) ? null : shown.toString();
        }
      }
      return null;
    }));
  }

  /**
   * Chooses an item of the view's user drop-down, as the user does: clicks the drop-down, then the
   * item, later on the event thread.
   *
   * @param view The connected view.
   * @param item The item text.
   * @throws Exception If it fails.
   */
  private static void choose(TasksPanel view, String item) throws Exception {
    onEdt(() -> view.getUserDropDownButton().doClick());
    clickMenu(item);
  }

  /**
   * @param root A component.
   * @param text A button text.
   * @return The button with that text showing under the root.
   */
  private static JButton shownButton(Component root, String text) {
    for (JButton button : find(root, JButton.class)) {
      if (button.isShowing() && text.equals(button.getText())) {
        return button;
      }
    }
    throw new AssertionError("No button " + text);
  }

  /**
   * Asks the server replacement for a new access token with a refresh token.
   *
   * @param refreshToken The refresh token.
   * @return The answer's status code.
   * @throws IOException If the request fails.
   */
  private int refresh(String refreshToken) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/oauth/refresh").openConnection();
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    try (OutputStream out = con.getOutputStream()) {
      out.write(("refresh_token=" + refreshToken).getBytes(StandardCharsets.UTF_8));
    }
    return con.getResponseCode();
  }
}
