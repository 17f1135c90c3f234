package com.valtevik.tasks.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.server.ReviewServer;
import com.valtevik.server.ServerSettings;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.connectiontest.TestServerConnectionArea;
import com.valtevik.tasks.connectiontest.TestServerConnectionDialog;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.options.OptionsPagePanel;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.view.task.renderer.RemoteTaskRenderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.sync.standin.StandinMain;
import ro.sync.standin.StandinWorkspace;

/**
 * The screens of the tasks view, shown in the editor's stand-in: presentation pane, connect card,
 * task list, and the option page's connection test, against the server replacement.
 */
public class TasksViewTest {

  /**
   * The preferences folder.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * JSON reader.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * The server replacement.
   */
  private ReviewServer server;

  /**
   * The editor stand-in's workspace.
   */
  private StandinWorkspace workspace;

  /**
   * Closes the editor stand-in, its dialogs and the server.
   *
   * @throws Exception If it fails.
   */
  @After
  public void tearDown() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog) {
          window.dispose();
        }
      }
    });
    if (workspace != null) {
      SwingUtilities.invokeAndWait(workspace::close);
    }
    if (server != null) {
      server.stop();
    }
  }

  /**
   * Get started on the presentation pane shows the connect card, where the public server (the
   * stored address) is chosen.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testGetStartedShowsConnectCard() throws Exception {
    TasksPanel view = startWithView(PublicAndEnterpriseAddressPanel.PUBLIC_SERVER_URL, true);
    SwingUtilities.invokeAndWait(() -> {
      CFPresentationPane presentation = find(view, CFPresentationPane.class).get(0);
      assertTrue(presentation.isShowing());
      assertFalse(view.getConnectButton().isShowing());

      button(presentation, message("get_started")).doClick();
      assertFalse(presentation.isShowing());
      assertTrue(view.getConnectButton().isShowing());
      PublicAndEnterpriseAddressPanel addressPanel = find(view, PublicAndEnterpriseAddressPanel.class).get(0);
      assertTrue(addressPanel.isShowing());
      assertEquals(PublicAndEnterpriseAddressPanel.PUBLIC_SERVER_URL, addressPanel.getCustomServerAddress());
    });
  }

  /**
   * Connect with the custom server chosen and no address shows the "cannot be empty" message and
   * keeps the stored address.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testEmptyCustomAddressIsRefused() throws Exception {
    TasksPanel view = startWithView(PublicAndEnterpriseAddressPanel.PUBLIC_SERVER_URL, false);
    SwingUtilities.invokeAndWait(() -> {
      PublicAndEnterpriseAddressPanel addressPanel = find(view, PublicAndEnterpriseAddressPanel.class).get(0);
      find(addressPanel, JRadioButton.class).get(1).doClick();
      JTextField field = find(addressPanel, JTextField.class).get(0);
      assertTrue(field.isEnabled());
      field.setText(" ");
      view.getConnectButton().doClick();

      assertTrue(view.getErrorMessageArea().isVisible());
      assertEquals(message("server_address_cannot_be_empty"), view.getErrorMessageArea().getText());
      assertEquals(PublicAndEnterpriseAddressPanel.PUBLIC_SERVER_URL,
          OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL));
    });
    assertFalse(view.isConnected());
  }

  /**
   * Connect (with the login kept from an earlier sign-in) lists the server's task; hovering it shows
   * its actions and its right-click menu copies the task link.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testConnectListsTasksWithHoverActionsAndMenu() throws Exception {
    server = new ReviewServer(new ServerSettings().setPort(0).setRealTimeNotifications(false));
    server.start();
    String refreshToken = signInAndUpload("Review me");
    TasksPanel view = startWithView(server.getBaseUrl(), false);
    OptionsManager.getInstance().setStringProperty(OptionTag.REFRESH_TOKEN,
        workspace.getUtilAccess().encrypt(refreshToken));

    SwingUtilities.invokeAndWait(() -> view.getConnectButton().doClick());
    JPanel list = view.getTasksPanelsList();
    RemoteTaskRenderer taskPanel = waitFor(() -> onEdt(() -> {
      List<RemoteTaskRenderer> panels = find(list, RemoteTaskRenderer.class);
      return panels.isEmpty() || !panels.get(0).isShowing() ? null : panels.get(0);
    }));
    assertNotNull("The task is not listed", taskPanel);
    assertTrue(view.isConnected());

    SwingUtilities.invokeAndWait(() -> {
      assertEquals("Review me", taskPanel.getSummaryLinkTextArea().getText());
      Point inTask = SwingUtilities.convertPoint(taskPanel, 5, 5, list);

      list.dispatchEvent(mouseEvent(list, MouseEvent.MOUSE_MOVED, inTask, 0));
      List<String> hoverActions = new ArrayList<>();
      for (LinkTextArea link : find(taskPanel, LinkTextArea.class)) {
        if (link != taskPanel.getSummaryLinkTextArea()) {
          hoverActions.add(link.getText());
        }
      }
      assertEquals(List.of(message("delete_task")), hoverActions);

      // A right-click press, which is the popup trigger here, opens the menu of the task under it.
      list.dispatchEvent(mouseEvent(list, MouseEvent.MOUSE_PRESSED, inTask, InputEvent.BUTTON3_DOWN_MASK));
      JPopupMenu menu = list.getComponentPopupMenu();
      assertTrue(menu.isVisible());
      assertTrue(taskPanel.isSelected());
      List<String> items = new ArrayList<>();
      for (JMenuItem item : find(menu, JMenuItem.class)) {
        items.add(item.getText());
      }
      assertEquals(List.of(message("open_task"), message("copy_task_link"), message("no_changes"),
          message("delete_task"), message("refresh_tasks")), items);
      find(menu, JMenuItem.class).get(1).doClick();
    });
    String link = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertEquals(server.getBaseUrl() + "/tasks/" + taskPanel.getTaskId(), link);
  }

  /**
   * The option page's Test connection button opens the dialog, which reports the server found.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testTestConnectionDialogReportsServerFound() throws Exception {
    server = new ReviewServer(new ServerSettings().setPort(0));
    server.start();
    startWithView(null, false);
    workspace.showPreferencesPages(null, null, true);
    OptionsPagePanel page = waitFor(() -> onEdt(() -> {
      List<OptionsPagePanel> pages = new ArrayList<>();
      for (Window window : Window.getWindows()) {
        pages.addAll(find(window, OptionsPagePanel.class));
      }
      return pages.isEmpty() || !pages.get(0).isShowing() ? null : pages.get(0);
    }));
    assertNotNull("The option page is not shown", page);
    SwingUtilities.invokeAndWait(() -> {
      find(page, JTextField.class).get(0).setText(server.getBaseUrl());
      // The dialog is modal: clicked later, so this call returns.
      SwingUtilities.invokeLater(button(page, message("test_connection") + "...")::doClick);
    });

    String found = String.format("%s server found, version %s.", PluginConstants.SERVER_NAME, ReviewServer.VERSION);
    TestServerConnectionArea status = waitFor(() -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof TestServerConnectionDialog && window.isShowing()) {
          TestServerConnectionArea area = find(window, TestServerConnectionArea.class).get(0);
          if (area.getText().contains(found)) {
            return area;
          }
        }
      }
      return null;
    }));
    assertNotNull("The dialog does not report the server", status);
    SwingUtilities.invokeAndWait(() -> assertTrue(status.getText().contains(server.getBaseUrl())));
  }

  /**
   * Starts the plug-in in the editor's stand-in and shows its view.
   *
   * @param serverUrl The stored server address, or null for the default.
   * @param presentation Whether the presentation pane is still to be shown.
   * @return The view.
   * @throws Exception If it fails.
   */
  private TasksPanel startWithView(String serverUrl, boolean presentation) throws Exception {
    File preferences = temp.newFolder();
    Properties options = new Properties();
    if (serverUrl != null) {
      options.setProperty("review.contribute.plugin." + OptionTag.SERVER_URL.getTag(), serverUrl);
    }
    options.setProperty("review.contribute.plugin." + OptionTag.SHOW_CF_PRESENTATION_PANEL.getTag(),
        String.valueOf(presentation));
    try (OutputStream out = new FileOutputStream(new File(preferences, "options.properties"))) {
      options.store(out, null);
    }
    workspace = StandinMain.start(new File(System.getProperty("basedir", ".")), preferences);
    workspace.showView(PluginConstants.VIEW_ID, true);
    TasksPanel view = (TasksPanel) workspace.getViewComponent(PluginConstants.VIEW_ID);
    assertNotNull("The view is not shown", waitFor(() -> onEdt(() -> view.isShowing() ? view : null)));
    return view;
  }

  /**
   * Signs in as the browser would and uploads a task with one topic.
   *
   * @param title The task title.
   * @return The refresh token of the sign-in.
   * @throws Exception If it fails.
   */
  private String signInAndUpload(String title) throws Exception {
    JsonNode grant = mapper.readTree(request("POST", "/api/oauth/authorize", null, null));
    request("GET", "/consent?grant=" + grant.get("login").asText(), null, null);
    JsonNode tokens = mapper.readTree(request("POST", "/api/oauth/exchange",
        new StringEntity("grant_token=" + grant.get("done").asText(), ContentType.APPLICATION_FORM_URLENCODED), null));
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("topic.dita"));
      out.write("<topic id=\"t\"><title>T</title></topic>".getBytes(StandardCharsets.UTF_8));
    }
    request("POST", "/api/review/tasks/upload", MultipartEntityBuilder.create()
        .addTextBody("details", mapper.createObjectNode().put("title", title).toString(), ContentType.APPLICATION_JSON)
        .addBinaryBody("task", zip.toByteArray(), ContentType.create("application/zip"), "task.zip").build(),
        tokens.get("access_token").asText());
    return tokens.get("refresh_token").asText();
  }

  /**
   * @param key A message key.
   * @return Its text.
   */
  private static String message(String key) {
    return MessagesProvider.getInstance().getMessage(key);
  }

  /**
   * @param root A component.
   * @param text A button text.
   * @return The button with that text under the root.
   */
  private static AbstractButton button(Component root, String text) {
    for (AbstractButton button : find(root, JButton.class)) {
      if (text.equals(button.getText())) {
        return button;
      }
    }
    throw new AssertionError("No button " + text);
  }

  /**
   * @param list The list.
   * @param id The event ID.
   * @param point The point in the list.
   * @param modifiers The modifiers: a right button press is the popup trigger.
   * @return The mouse event at that point.
   */
  private static MouseEvent mouseEvent(Component list, int id, Point point, int modifiers) {
    Point onScreen = list.getLocationOnScreen();
    return new MouseEvent(list, id, System.currentTimeMillis(), modifiers, point.x, point.y,
        onScreen.x + point.x, onScreen.y + point.y, 1, modifiers != 0,
        modifiers == 0 ? MouseEvent.NOBUTTON : MouseEvent.BUTTON3);
  }

  /**
   * @param root A component.
   * @param type A component type.
   * @param <T> The type.
   * @return The components of that type in the tree of the root, in order, menus included.
   */
  private static <T> List<T> find(Component root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof Container) {
      for (Component child : ((Container) root).getComponents()) {
        found.addAll(find(child, type));
      }
    }
    return found;
  }

  /**
   * @param task A task.
   * @param <T> The result type.
   * @return The task's result, computed on the event thread.
   * @throws Exception If it fails.
   */
  private static <T> T onEdt(Callable<T> task) throws Exception {
    List<T> result = new ArrayList<>();
    List<Exception> failure = new ArrayList<>();
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.add(task.call());
      } catch (Exception e) {
        failure.add(e);
      }
    });
    if (!failure.isEmpty()) {
      throw failure.get(0);
    }
    return result.get(0);
  }

  /**
   * @param check Gives a result, or null while not ready.
   * @param <T> The result type.
   * @return The first non-null result, or null after 30 seconds.
   * @throws Exception If the check fails.
   */
  private static <T> T waitFor(Callable<T> check) throws Exception {
    T result = null;
    for (int i = 0; i < 300 && result == null; i++) {
      result = check.call();
      if (result == null) {
        Thread.sleep(100);
      }
    }
    return result;
  }

  /**
   * @param method The HTTP method.
   * @param path The path on the server.
   * @param body The body, or null.
   * @param accessToken The bearer token, or null.
   * @return The answer's body.
   * @throws Exception If the request fails.
   */
  private String request(String method, String path, HttpEntity body, String accessToken) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
    con.setRequestMethod(method);
    if (accessToken != null) {
      con.setRequestProperty("Authorization", "Bearer " + accessToken);
    }
    if (body != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", body.getContentType().getValue());
      try (OutputStream out = con.getOutputStream()) {
        body.writeTo(out);
      }
    }
    assertEquals(path, 200, con.getResponseCode());
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
