package com.valtevik.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valtevik.server.ReviewServer;
import com.valtevik.server.ServerSettings;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.renderer.RemoteTaskRenderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import ro.sync.standin.StandinMain;
import ro.sync.standin.StandinWorkspace;

/**
 * Test rule for the plug-in tests: starts the server replacement in-process, signs in over HTTP as
 * the browser would, starts the plug-in in the editor's stand-in, and closes all after the test.
 */
public class PluginTestFixture extends ExternalResource {

  /**
   * The preferences folders and the test's files.
   */
  private final TemporaryFolder temp = new TemporaryFolder();

  /**
   * JSON reader.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * The server replacement, or null.
   */
  private ReviewServer server;

  /**
   * The forwarders started, stopped after the test.
   */
  private final List<HttpServer> forwarders = new ArrayList<>();

  /**
   * The editor stand-in's workspace, or null.
   */
  private StandinWorkspace workspace;

  /**
   * The tokens of the sign-in, or null.
   */
  private JsonNode tokens;

  /**
   * Creates the temporary folder.
   *
   * @throws Throwable If it fails.
   */
  @Override
  protected void before() throws Throwable {
    temp.create();
    Files.deleteIfExists(browserLog());
  }

  /**
   * @return The file where the tests' browser (src/test/bin/xdg-open) writes the pages opened.
   */
  private static Path browserLog() {
    return Paths.get(System.getenv().getOrDefault("BROWSER_LOG", "target/browser.log"));
  }

  /**
   * Waits for the plug-in to open a page in the browser.
   *
   * @param count The number of pages opened since the test started.
   * @return The address of the last page, or null when fewer were opened within 30 seconds.
   * @throws Exception If reading fails.
   */
  public static String openedPage(int count) throws Exception {
    return waitFor(() -> {
      List<String> pages = Files.exists(browserLog()) ? Files.readAllLines(browserLog()) : List.of();
      return pages.size() >= count ? pages.get(count - 1) : null;
    });
  }

  /**
   * Closes the menus, the dialogs and the editor stand-in, stops the forwarders and the server and
   * deletes the temporary folder. A local task left in progress is emptied first, so closing asks
   * nothing.
   */
  @Override
  protected void after() {
    onEdt(() -> {
      MenuSelectionManager.defaultManager().clearSelectedPath();
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog) {
          window.dispose();
        }
      }
      if (workspace != null) {
        TasksPanel view = (TasksPanel) workspace.getViewComponent(PluginConstants.VIEW_ID);
        if (view != null && !view.getTasks().isEmpty() && view.getTasks().get(0) instanceof LocalTask) {
          ((LocalTask) view.getTasks().get(0)).clear();
        }
        workspace.close();
      }
    });
    forwarders.forEach(forwarder -> forwarder.stop(0));
    if (server != null) {
      server.stop();
    }
    temp.delete();
  }

  /**
   * @return The temporary folder of the test.
   */
  public TemporaryFolder getTemp() {
    return temp;
  }

  /**
   * @return The editor stand-in's workspace, or null before the start.
   */
  public StandinWorkspace getWorkspace() {
    return workspace;
  }

  /**
   * Starts the server replacement on a free port.
   *
   * @param realTimeNotifications Whether the server offers the real-time notifications.
   * @return The started server.
   */
  public ReviewServer startServer(boolean realTimeNotifications) {
    server = new ReviewServer(new ServerSettings().setPort(0).setRealTimeNotifications(realTimeNotifications));
    server.start();
    return server;
  }

  /**
   * Signs in on the server as the browser would: authorize, consent, exchange. Later requests
   * carry the access token.
   *
   * @throws Exception If it fails.
   */
  public void signIn() throws Exception {
    JsonNode grant = mapper.readTree(request("POST", "/api/oauth/authorize", null));
    request("GET", "/consent?grant=" + grant.get("login").asText(), null);
    tokens = mapper.readTree(request("POST", "/api/oauth/exchange",
        new StringEntity("grant_token=" + grant.get("done").asText(), ContentType.APPLICATION_FORM_URLENCODED)));
  }

  /**
   * Uploads a task with one topic as the signed-in user.
   *
   * @param title The task title.
   * @return The ID of the new task.
   * @throws Exception If it fails.
   */
  public String upload(String title) throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("topic.dita"));
      out.write("<topic id=\"t\"><title>T</title></topic>".getBytes(StandardCharsets.UTF_8));
    }
    return mapper.readTree(request("POST", "/api/review/tasks/upload", MultipartEntityBuilder.create()
        .addTextBody("details", mapper.createObjectNode().put("title", title).toString(), ContentType.APPLICATION_JSON)
        .addBinaryBody("task", zip.toByteArray(), ContentType.create("application/zip"), "task.zip").build()))
        .get("id").asText();
  }

  /**
   * @return The tasks on the server, as the signed-in user lists them.
   * @throws Exception If the request fails.
   */
  public JsonNode serverTasks() throws Exception {
    return mapper.readTree(request("GET", "/api/review/tasks", null));
  }

  /**
   * Starts the plug-in from its plugin.xml in the editor's stand-in.
   *
   * @param options The plug-in options stored before the start.
   * @return The workspace.
   * @throws Exception If it fails.
   */
  public StandinWorkspace startPlugin(Map<OptionTag, String> options) throws Exception {
    File preferences = temp.newFolder();
    Properties stored = new Properties();
    options.forEach((tag, value) -> stored.setProperty("review.contribute.plugin." + tag.getTag(), value));
    try (OutputStream out = Files.newOutputStream(new File(preferences, "options.properties").toPath())) {
      stored.store(out, null);
    }
    workspace = StandinMain.start(new File(System.getProperty("basedir", ".")), preferences);
    return workspace;
  }

  /**
   * Starts the plug-in pointed at the server, with the sign-in stored, and shows its view.
   *
   * @return The view.
   * @throws Exception If it fails.
   */
  public TasksPanel startSignedIn() throws Exception {
    return startSignedIn(server.getBaseUrl());
  }

  /**
   * Starts the plug-in pointed at a server address, with the sign-in stored, and shows its view.
   *
   * @param address The server address, such as a forwarder's.
   * @return The view.
   * @throws Exception If it fails.
   */
  public TasksPanel startSignedIn(String address) throws Exception {
    startPlugin(Map.of());
    OptionsManager.getInstance().setStringProperty(OptionTag.SERVER_URL, address);
    SwingUtilities.invokeAndWait(() -> { });
    storeSignIn();
    return showView();
  }

  /**
   * Stores the refresh token of the sign-in in the plug-in options, as the plug-in keeps it.
   */
  public void storeSignIn() {
    OptionsManager.getInstance().setStringProperty(OptionTag.REFRESH_TOKEN,
        workspace.getUtilAccess().encrypt(tokens.get("refresh_token").asText()));
  }

  /**
   * Shows the plug-in's view.
   *
   * @return The view.
   */
  public TasksPanel showView() {
    workspace.showView(PluginConstants.VIEW_ID, true);
    return (TasksPanel) workspace.getViewComponent(PluginConstants.VIEW_ID);
  }

  /**
   * @param method The HTTP method.
   * @param path The path on the server.
   * @param body The body, or null.
   * @return The answer's body.
   * @throws Exception If the request fails.
   */
  private String request(String method, String path, HttpEntity body) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
    con.setRequestMethod(method);
    if (tokens != null) {
      con.setRequestProperty("Authorization", "Bearer " + tokens.get("access_token").asText());
    }
    if (body != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", body.getContentType().getValue());
      try (OutputStream out = con.getOutputStream()) {
        body.writeTo(out);
      }
    }
    assertEquals(path, HttpURLConnection.HTTP_OK, con.getResponseCode());
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * @param key A message key.
   * @return Its text.
   */
  public static String message(String key) {
    return MessagesProvider.getInstance().getMessage(key);
  }

  /**
   * @param root A component.
   * @param type A component type.
   * @param <T> The type.
   * @return The components of that type in the tree of the root, in order.
   */
  public static <T> List<T> find(Component root, Class<T> type) {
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
   * @param root A component.
   * @param text A button text.
   * @return The button with that text under the root.
   */
  public static JButton button(Component root, String text) {
    for (JButton button : find(root, JButton.class)) {
      if (text.equals(button.getText())) {
        return button;
      }
    }
    throw new AssertionError("No button " + text);
  }

  /**
   * Runs on the event thread and waits: at once when already on it. A failure there is thrown
   * again here.
   *
   * @param task The task.
   * @param <T> The result type.
   * @return The task's result.
   */
  public static <T> T onEdt(Callable<T> task) {
    FutureTask<T> future = new FutureTask<>(task);
    try {
      if (SwingUtilities.isEventDispatchThread()) {
        future.run();
      } else {
        SwingUtilities.invokeAndWait(future);
      }
      return future.get();
    } catch (ExecutionException e) {
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      }
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
          : new IllegalStateException(e.getCause());
    } catch (InterruptedException | InvocationTargetException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Runs on the event thread and waits: at once when already on it. A failure there is thrown
   * again here.
   *
   * @param task The task.
   */
  public static void onEdt(Runnable task) {
    onEdt(Executors.callable(task));
  }

  /**
   * @param check Gives a result, or null while not ready.
   * @param <T> The result type.
   * @return The first non-null result, or null after 30 seconds.
   * @throws Exception If the check fails.
   */
  public static <T> T waitFor(Callable<T> check) throws Exception {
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
   * Changes a file of a task as a reviewer does, through the server replacement's own request.
   *
   * @param taskId The task ID.
   * @param path The file's path in the task's archive.
   * @param content The new content.
   * @throws Exception If the request fails.
   */
  public void reviewerChange(String taskId, String path, String content) throws Exception {
    request("PUT", "/api/review/tasks/" + taskId + "/files/" + URLEncoder.encode(path, "UTF-8").replace("+", "%20"),
        new StringEntity(content, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)));
  }

  /**
   * Starts the plug-in from its plugin.xml in the editor's stand-in, with a preferences folder the
   * test prepared (such as one holding the imposed options file).
   *
   * @param preferences The preferences folder.
   * @return The workspace.
   * @throws Exception If it fails.
   */
  public StandinWorkspace startPlugin(File preferences) throws Exception {
    workspace = StandinMain.start(new File(System.getProperty("basedir", ".")), preferences);
    return workspace;
  }

  /**
   * Adds a comment to a task as a reviewer does, through the server replacement's own request.
   *
   * @param taskId The task ID.
   * @param text The comment.
   * @throws Exception If the request fails.
   */
  public void reviewerComment(String taskId, String text) throws Exception {
    request("POST", "/api/review/tasks/" + taskId + "/comments",
        new StringEntity(text, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)));
  }

  /**
   * Right-clicks a task in the tasks view, as the user does, and chooses an item of its menu.
   *
   * @param view The tasks view.
   * @param taskId The task.
   * @param key The message key of the item, which must be enabled.
   * @throws Exception If it fails or the task is not shown within 30 seconds.
   */
  public static void chooseFromTaskMenu(TasksPanel view, String taskId, String key) throws Exception {
    JPanel list = view.getTasksPanelsList();
    RemoteTaskRenderer panel = waitFor(() -> onEdt(() -> find(list, RemoteTaskRenderer.class).stream()
        .filter(p -> taskId.equals(p.getTaskId()) && p.isShowing()).findFirst().orElse(null)));
    assertNotNull("The task is not shown", panel);
    onEdt(() -> {
      Point point = SwingUtilities.convertPoint(panel, 5, 5, list);
      Point screen = list.getLocationOnScreen();
      list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
          InputEvent.BUTTON3_DOWN_MASK, point.x, point.y, screen.x + point.x, screen.y + point.y, 1, true,
          MouseEvent.BUTTON3));
      JPopupMenu menu = list.getComponentPopupMenu();
      JMenuItem item = find(menu, JMenuItem.class).stream()
          .filter(i -> message(key).equals(i.getText()) && i.isEnabled()).findFirst()
          .orElseThrow(() -> new AssertionError("No enabled item " + message(key)));
      menu.setVisible(false);
      item.doClick();
    });
  }

  /**
   * Gives the local task in progress a title, previews it and clicks Upload, on the event thread.
   *
   * @param view The tasks view.
   * @param title The title.
   */
  public static void uploadLocalTask(TasksPanel view, String title) {
    onEdt(() -> {
      find(view.getLocalTaskComponent(), JTextField.class).get(0).setText(title);
      button(view.getLocalTaskComponent(), message(Tags.NEXT)).doClick();
      button(view.getLocalTaskComponent(), message(Tags.UPLOAD)).doClick();
    });
  }

  /**
   * Starts a server on this machine that passes each request on to the server replacement and
   * gives back its answer, unless the interception answers it.
   *
   * @param interception Sees each request first.
   * @return The address of the started server, which stops after the test.
   * @throws IOException If it cannot start.
   */
  public String forwarder(Interception interception) throws IOException {
    HttpServer forwarder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    forwarder.createContext("/", exchange -> {
      try {
        if (!interception.answered(exchange)) {
          forward(exchange);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } finally {
        exchange.close();
      }
    });
    forwarder.start();
    forwarders.add(forwarder);
    return "http://127.0.0.1:" + forwarder.getAddress().getPort();
  }

  /**
   * Passes a request on to the server replacement and gives back its answer.
   *
   * @param exchange The request.
   * @throws IOException If it fails.
   */
  public void forward(HttpExchange exchange) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(server.getBaseUrl() + exchange.getRequestURI())
        .openConnection();
    con.setRequestMethod(exchange.getRequestMethod());
    for (String header : List.of("Authorization", "Content-Type")) {
      if (exchange.getRequestHeaders().containsKey(header)) {
        con.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
      }
    }
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (body.length > 0) {
      con.setDoOutput(true);
      con.getOutputStream().write(body);
    }
    int code = con.getResponseCode();
    byte[] reply = (code < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream()).readAllBytes();
    exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
    exchange.getResponseBody().write(reply);
  }

  /**
   * Sees the requests a forwarder receives before they are passed on.
   */
  public interface Interception {

    /**
     * @param exchange A request, not answered yet.
     * @return Whether this answered it; if not, the request is passed on.
     * @throws IOException If answering fails.
     * @throws InterruptedException If interrupted while waiting.
     */
    boolean answered(HttpExchange exchange) throws IOException, InterruptedException;
  }

  /**
   * Clicks a menu item once shown, later on the event thread as it may open a modal dialog.
   *
   * @param text The item's text.
   * @throws Exception If it fails.
   */
  public static void clickMenu(String text) throws Exception {
    JMenuItem item = waitFor(() -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        for (JMenuItem shown : find(window, JMenuItem.class)) {
          if (shown.isShowing() && text.equals(shown.getText())) {
            return shown;
          }
        }
      }
      return null;
    }));
    assertNotNull("No menu item " + text, item);
    SwingUtilities.invokeLater(item::doClick);
  }
}
