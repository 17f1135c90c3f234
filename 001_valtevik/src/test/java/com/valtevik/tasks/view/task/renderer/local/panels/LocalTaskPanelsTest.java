package com.valtevik.tasks.view.task.renderer.local.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.server.ReviewServer;
import com.valtevik.server.ServerSettings;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.view.LinkLabel;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.sync.standin.StandinMain;
import ro.sync.standin.StandinWorkspace;

/**
 * The local task panels in the tasks view of the plug-in, started in the editor's stand-in and
 * connected to the server replacement: adding and removing review files, and uploading.
 */
public class LocalTaskPanelsTest {

  /**
   * The preferences folder and the review files.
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
   * The tasks view.
   */
  private TasksPanel view;

  /**
   * The access token of the server's user.
   */
  private String accessToken;

  /**
   * Starts the server and the plug-in, signed in, with its view showing the empty local task.
   *
   * @throws Exception If it fails.
   */
  @Before
  public void setUp() throws Exception {
    server = new ReviewServer(new ServerSettings().setPort(0).setRealTimeNotifications(false));
    server.start();
    JsonNode grant = mapper.readTree(request("POST", "/api/oauth/authorize", null));
    request("GET", "/consent?grant=" + grant.get("login").asText(), null);
    JsonNode tokens = mapper.readTree(request("POST", "/api/oauth/exchange",
        "grant_token=" + grant.get("done").asText()));
    accessToken = tokens.get("access_token").asText();

    workspace = StandinMain.start(new File(System.getProperty("basedir", ".")), temp.newFolder());
    OptionsManager.getInstance().setStringProperty(OptionTag.SERVER_URL, server.getBaseUrl());
    SwingUtilities.invokeAndWait(() -> { });
    OptionsManager.getInstance().setStringProperty(OptionTag.REFRESH_TOKEN,
        workspace.getUtilAccess().encrypt(tokens.get("refresh_token").asText()));
    workspace.showView(PluginConstants.VIEW_ID, true);
    view = (TasksPanel) workspace.getViewComponent(PluginConstants.VIEW_ID);
    assertNotNull("The view did not connect", waitFor(() -> view.isConnected() ? content() : null));
    assertTrue(content() instanceof EmptyLocalTaskPanel);
  }

  /**
   * Closes the editor stand-in and stops the server.
   *
   * @throws Exception If it fails.
   */
  @After
  public void tearDown() throws Exception {
    if (view != null) {
      // A task left in progress would ask before the editor closes.
      localTask().clear();
    }
    if (workspace != null) {
      SwingUtilities.invokeAndWait(workspace::close);
    }
    if (server != null) {
      server.stop();
    }
  }

  /**
   * Files added to the task show in the in-progress panel; Remove takes the selected one out of the
   * task, Remove all empties it.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testAddAndRemoveReviewFiles() throws Exception {
    URL a = file("a.xml", "<doc/>");
    URL b = file("b.xml", "<doc/>");
    onEdt(() -> {
      view.addToTask(Arrays.asList(a, b), null);
      InProgressTaskPanel panel = (InProgressTaskPanel) content();
      @SuppressWarnings("unchecked")
      JList<URL> list = find(panel, JList.class).get(0);
      assertEquals(Arrays.asList(a, b), listed(list));

      list.setSelectedValue(b, false);
      click(link(panel, Tags.REMOVE));
      assertEquals(Arrays.asList(a), new ArrayList<>(localTask().getReviewFiles()));
      assertEquals(Arrays.asList(a), listed(list));

      click(link(content(), Tags.REMOVE_ALL));
      assertTrue(localTask().isEmpty());
      assertTrue(content() instanceof EmptyLocalTaskPanel);
    });
  }

  /**
   * Files dropped on the empty task become its review files.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testDropFiles() throws Exception {
    File a = new File(file("a.xml", "<doc/>").toURI());
    File b = new File(file("b.xml", "<doc/>").toURI());
    onEdt(() -> {
      DropTarget target = content().getDropTarget();
      Transferable files = new Transferable() {
        @Override
        public DataFlavor[] getTransferDataFlavors() {
          return new DataFlavor[] {DataFlavor.javaFileListFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
          return DataFlavor.javaFileListFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) {
          return Arrays.asList(a, b);
        }
      };
      target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
          DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
        private static final long serialVersionUID = 1L;

        @Override
        public Transferable getTransferable() {
          return files;
        }

        @Override
        public DataFlavor[] getCurrentDataFlavors() {
          return files.getTransferDataFlavors();
        }

        @Override
        public void acceptDrop(int dropAction) {
          // No drag source.
        }

        @Override
        public void dropComplete(boolean success) {
          // No drag source.
        }
      });
      assertTrue(content() instanceof InProgressTaskPanel);
      assertEquals(2, localTask().getReviewFiles().size());
    });
  }

  /**
   * Without a title, Upload is refused with its message and nothing reaches the server. With a
   * title, the task and its referenced file are uploaded and the new task is listed first.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testUpload() throws Exception {
    URL a = file("a.xml", "<doc><ref href=\"c.xml\"/></doc>");
    URL b = file("b.xml", "<doc/>");
    file("c.xml", "<doc/>");
    onEdt(() -> {
      view.addToTask(Arrays.asList(a, b), null);
      button(content(), Tags.NEXT).doClick();
      assertTrue(content() instanceof PreviewTaskPanel);
      button(content(), Tags.UPLOAD).doClick();
    });
    String refusal = MessagesProvider.getInstance().getMessage(Tags.ENTER_TASK_TITLE_MESSAGE);
    onEdt(() -> {
      assertTrue(content() instanceof PreviewTaskPanel);
      assertTrue(texts(content()).contains(refusal));
      assertFalse(localTask().isUploading());
    });
    assertEquals(0, mapper.readTree(request("GET", "/api/review/tasks", null)).size());

    // The referenced file is detected in the background.
    assertNotNull(waitFor(() -> texts(content()).contains(new File(temp.getRoot(), "c.xml").getPath()) ? "" : null));
    onEdt(() -> {
      button(content(), Tags.BACK).doClick();
      find(content(), JTextField.class).get(0).setText("Review two files");
      button(content(), Tags.NEXT).doClick();
      button(content(), Tags.UPLOAD).doClick();
    });
    RemoteTask uploaded = waitFor(() -> view.getTasks().size() > 1 ? (RemoteTask) view.getTasks().get(1) : null);
    assertNotNull("The task was not uploaded", uploaded);
    assertEquals("Review two files", uploaded.getSummary());
    JsonNode tasks = mapper.readTree(request("GET", "/api/review/tasks", null));
    assertEquals(1, tasks.size());
    assertEquals(uploaded.getID(), tasks.get(0).get("id").asText());
    assertNotNull(waitFor(() -> content() instanceof EmptyLocalTaskPanel ? "" : null));
    assertTrue(localTask().isEmpty());
  }

  /**
   * A task whose review file is not in the context map asks before the upload; Upload anyway
   * uploads it.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testUploadAnywayWhenNotInContextMap() throws Exception {
    file("t.dita", "<topic id=\"t\"><title>T</title></topic>");
    URL map = file("m.ditamap", "<map><topicref href=\"t.dita\"/></map>");
    URL other = file("other.dita", "<topic id=\"o\"><title>O</title></topic>");
    onEdt(() -> {
      workspace.open(map);
      view.addToTask(Arrays.asList(other), null);
      assertEquals(map, localTask().getRootMap());
      find(content(), JTextField.class).get(0).setText("Outside the map");
      button(content(), Tags.NEXT).doClick();
      button(content(), Tags.UPLOAD).doClick();
    });
    String title = MessagesProvider.getInstance().getMessage(Tags.UPLOAD_WARNING_TITLE);
    JDialog dialog = waitFor(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
          return (JDialog) window;
        }
      }
      return null;
    });
    assertNotNull("No warning before the upload", dialog);
    onEdt(() -> button(dialog, Tags.UPLOAD_ANYWAY).doClick());
    RemoteTask uploaded = waitFor(() -> view.getTasks().size() > 1 ? (RemoteTask) view.getTasks().get(1) : null);
    assertNotNull("The task was not uploaded", uploaded);
    assertEquals("Outside the map", uploaded.getSummary());
  }

  /**
   * @return The panel showing the local task, or null.
   */
  private Component content() {
    AtomicReference<Component> content = new AtomicReference<>();
    onEdt(() -> {
      if (view.getLocalTaskComponent() != null && view.getLocalTaskComponent().getComponentCount() > 0) {
        content.set(view.getLocalTaskComponent().getComponent(0));
      }
    });
    return content.get();
  }

  /**
   * @return The local task of the view.
   */
  private LocalTask localTask() {
    return (LocalTask) view.getTasks().get(0);
  }

  /**
   * @param name The file name.
   * @param content The file content.
   * @return The URL of the new file in the temporary folder.
   * @throws Exception If it fails.
   */
  private URL file(String name, String content) throws Exception {
    File file = new File(temp.getRoot(), name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file.toURI().toURL();
  }

  /**
   * @param list A list.
   * @return Its items.
   */
  private static List<URL> listed(JList<URL> list) {
    List<URL> items = new ArrayList<>();
    for (int i = 0; i < list.getModel().getSize(); i++) {
      items.add(list.getModel().getElementAt(i));
    }
    return items;
  }

  /**
   * @param root A panel.
   * @return The texts of its labels and text components, one a line.
   */
  private static String texts(Component root) {
    StringBuilder texts = new StringBuilder();
    for (Component c : find(root, Component.class)) {
      if (c.isVisible() && c instanceof JLabel) {
        texts.append(((JLabel) c).getText()).append('\n');
      } else if (c.isVisible() && c instanceof javax.swing.text.JTextComponent) {
        texts.append(((javax.swing.text.JTextComponent) c).getText()).append('\n');
      }
    }
    return texts.toString();
  }

  /**
   * @param root A panel.
   * @param tag The key of the link text.
   * @return The link.
   */
  private static LinkLabel link(Component root, String tag) {
    String text = MessagesProvider.getInstance().getMessage(tag);
    for (LinkLabel link : find(root, LinkLabel.class)) {
      if (text.equals(link.getText()) && link.isShowing()) {
        return link;
      }
    }
    throw new AssertionError("No link " + text);
  }

  /**
   * @param root A panel.
   * @param tag The key of the button text.
   * @return The button.
   */
  private static AbstractButton button(Component root, String tag) {
    String text = MessagesProvider.getInstance().getMessage(tag);
    for (AbstractButton button : find(root, AbstractButton.class)) {
      if (text.equals(button.getText())) {
        return button;
      }
    }
    throw new AssertionError("No button " + text);
  }

  /**
   * Clicks a link as the mouse does.
   *
   * @param link The link.
   */
  private static void click(LinkLabel link) {
    link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1,
        false, MouseEvent.BUTTON1));
  }

  /**
   * @param root A component.
   * @param type A component type.
   * @param <T> The type.
   * @return The components of that type in the tree of the root.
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
   * Runs on the AWT thread and waits; an assertion failure is thrown again here.
   *
   * @param task The task.
   */
  private static void onEdt(Runnable task) {
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(task);
      } catch (java.lang.reflect.InvocationTargetException e) {
        if (e.getCause() instanceof Error) {
          throw (Error) e.getCause();
        }
        throw new RuntimeException(e.getCause());
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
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
   * @param form A form body, or null.
   * @return The answer's body.
   * @throws Exception If the request fails.
   */
  private String request(String method, String path, String form) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
    con.setRequestMethod(method);
    if (accessToken != null) {
      con.setRequestProperty("Authorization", "Bearer " + accessToken);
    }
    if (form != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = con.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    assertEquals(path, 200, con.getResponseCode());
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
