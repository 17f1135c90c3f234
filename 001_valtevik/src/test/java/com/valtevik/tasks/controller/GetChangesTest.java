package com.valtevik.tasks.controller;

import static com.valtevik.tasks.PluginTestFixture.button;
import static com.valtevik.tasks.PluginTestFixture.chooseFromTaskMenu;
import static com.valtevik.tasks.PluginTestFixture.find;
import static com.valtevik.tasks.PluginTestFixture.message;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static com.valtevik.tasks.PluginTestFixture.uploadLocalTask;
import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.connection.ServerRequestHandlerUtil;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;

import java.awt.Window;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Get changes, chosen from a task's right-click menu in the tasks view (the plug-in in the
 * editor's stand-in, against the server replacement): the reviewer's change is merged into the
 * local file next to the user's own change, also in a moved folder the user chooses, a Get changes
 * cancelled when it asks for the task's folder leaves the file as it was, and task details the
 * server does not give are listed.
 */
public class GetChangesTest {

  /**
   * Starts and stops the server, the editor stand-in and its dialogs; holds the local files.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * The tasks view.
   */
  private TasksPanel view;

  /**
   * Starts the server and signs in as the browser would.
   *
   * @throws Exception If it fails.
   */
  @Before
  public void setUp() throws Exception {
    fixture.startServer(false);
    fixture.signIn();
  }

  /**
   * A task uploaded from a local file through the view; a reviewer changes its title on the
   * server and the user a paragraph on disk: Get changes leaves both changes in the file.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testReviewerChangeMergedWithLocalChange() throws Exception {
    File file = write(fixture.getTemp().getRoot(), topic("T", "one"));
    String taskId = upload(file);
    fixture.reviewerChange(taskId, "topic.dita", topic("Reviewed", "one"));
    write(file.getParentFile(), topic("T", "mine"));

    chooseFromTaskMenu(view, taskId, Tags.REFRESH_TASKS);
    awaitChanges(taskId);
    chooseFromTaskMenu(view, taskId, Tags.GET_CHANGES);
    assertNotNull("The changes were not merged",
        waitFor(() -> topic("Reviewed", "mine").equals(Files.readString(file.toPath())) ? "" : null));
  }

  /**
   * A task uploaded from a folder the user then moved, which a reviewer changed: Get changes asks
   * for the task's new folder; Cancel ends it and the file stays as it was.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testCancelLeavesFile() throws Exception {
    String taskId = upload(write(fixture.getTemp().newFolder("docs"), topic("T", "one")));
    File moved = new File(fixture.getTemp().getRoot(), "moved");
    Files.move(new File(fixture.getTemp().getRoot(), "docs").toPath(), moved.toPath());
    fixture.reviewerChange(taskId, "topic.dita", topic("Reviewed", "one"));
    chooseFromTaskMenu(view, taskId, Tags.REFRESH_TASKS);
    awaitChanges(taskId);

    chooseFromTaskMenu(view, taskId, Tags.GET_CHANGES);
    JButton choose = askedForFolder();
    onEdt(() -> button(SwingUtilities.getWindowAncestor(choose), message(Tags.CANCEL)).doClick());
    assertNotNull("Get changes did not end", waitFor(GetChangesTest::ended));
    assertEquals(topic("T", "one"), Files.readString(new File(moved, "topic.dita").toPath()));
  }

  /**
   * A task uploaded with its context map from a folder the user then moved; the user and a
   * reviewer change other lines of the map: Get changes, once given the moved folder, merges the
   * reviewer's change into the user's map there.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testContextMapMergedInChosenFolder() throws Exception {
    File docs = fixture.getTemp().newFolder("docs");
    File map = new File(docs, "map.ditamap");
    Files.writeString(map.toPath(), map("Guide", "none"));
    view = fixture.startSignedIn();
    assertNotNull("The view did not connect",
        waitFor(() -> onEdt(() -> view.isConnected() && view.getLocalTaskComponent() != null ? "" : null)));
    fixture.getWorkspace().open(map.toURI().toURL());
    String taskId = upload(write(docs, topic("T", "one")));
    File moved = new File(fixture.getTemp().getRoot(), "moved");
    Files.move(docs.toPath(), moved.toPath());
    Files.writeString(new File(moved, "map.ditamap").toPath(), map("Guide", "mine"));
    fixture.reviewerChange(taskId, "map.ditamap", map("Reviewed", "none"));
    chooseFromTaskMenu(view, taskId, Tags.REFRESH_TASKS);
    awaitChanges(taskId);

    chooseFromTaskMenu(view, taskId, Tags.GET_CHANGES);
    JButton choose = askedForFolder();
    SwingUtilities.invokeLater(choose::doClick);
    JFileChooser chooser = waitFor(() -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        List<JFileChooser> shown = window.isShowing() ? find(window, JFileChooser.class) : List.of();
        if (!shown.isEmpty()) {
          return shown.get(0);
        }
      }
      return null;
    }));
    assertNotNull("No folder chooser", chooser);
    onEdt(() -> {
      chooser.setSelectedFile(moved);
      chooser.approveSelection();
    });
    assertNotNull("The changes were not merged", waitFor(() -> map("Reviewed", "mine")
        .equals(Files.readString(new File(moved, "map.ditamap").toPath())) ? "" : null));
  }

  /**
   * A server that gives no details of the task: Get changes lists that and ends, leaving no
   * downloaded files.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testMissingTaskDetailsListed() throws Exception {
    String taskId = fixture.upload("Review me");
    fixture.reviewerChange(taskId, "topic.dita", topic("Reviewed", "one"));
    String address = fixture.forwarder(exchange -> {
      if (!exchange.getRequestURI().getPath().endsWith("/download/original/details")) {
        return false;
      }
      byte[] none = "null".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, none.length);
      exchange.getResponseBody().write(none);
      return true;
    });
    view = fixture.startSignedIn(address);
    awaitChanges(taskId);
    File downloads = ServerRequestHandlerUtil.getTasksSourcesTempDir(OperationType.GET_CHANGES);
    Set<String> before = Set.of(downloads.list());

    chooseFromTaskMenu(view, taskId, Tags.GET_CHANGES);
    String missing = message("exception_task_details_cannot_be_obtained_from_the_server");
    assertNotNull("The missing details are not listed", waitFor(() -> fixture.getWorkspace().getResultsManager()
        .getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME).stream()
        .anyMatch(problem -> problem.getMessage().contains(missing)) ? "" : null));
    assertNotNull("Get changes did not end", waitFor(GetChangesTest::ended));
    assertEquals("The downloaded task is left", before, Set.of(downloads.list()));
  }

  /**
   * @return The "Choose directory" button of the question for the task's folder, once shown.
   * @throws Exception If it fails or the question is not shown within 30 seconds.
   */
  private static JButton askedForFolder() throws Exception {
    JButton choose = waitFor(() -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        for (JButton b : find(window, JButton.class)) {
          if (window.isShowing() && message(Tags.CHOOSE_DIRECTORY).equals(b.getText())) {
            return b;
          }
        }
      }
      return null;
    }));
    assertNotNull("Get changes did not ask for the task's folder", choose);
    return choose;
  }

  /**
   * @return An empty text once no dialog shows, else null.
   */
  private static String ended() {
    return onEdt(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          return null;
        }
      }
      return "";
    });
  }

  /**
   * @param title The map's title.
   * @param note A note on a line of its own.
   * @return A map with that title and note, referring to the topic.
   */
  private static String map(String title, String note) {
    return "<map>\n<title>" + title + "</title>\n<topicref href=\"topic.dita\"/>\n<!-- " + note + " -->\n</map>\n";
  }

  /**
   * Starts the plug-in signed in, unless started, and uploads a task of one file through the view,
   * as the user does.
   *
   * @param file The file to review.
   * @return The ID of the uploaded task.
   * @throws Exception If it fails.
   */
  private String upload(File file) throws Exception {
    if (view == null) {
      view = fixture.startSignedIn();
      assertNotNull("The view did not connect",
          waitFor(() -> onEdt(() -> view.isConnected() && view.getLocalTaskComponent() != null ? "" : null)));
    }
    onEdt(() -> {
      view.addToTask(List.of(file.toURI().toURL()), null);
      uploadLocalTask(view, "Review the topic");
      return null;
    });
    String taskId = waitFor(() -> view.getTasks().size() > 1 ? view.getTasks().get(1).getID() : null);
    assertNotNull("The task was not uploaded", taskId);
    return taskId;
  }

  /**
   * Writes the local topic.
   *
   * @param folder The folder of the topic.
   * @param content The content.
   * @return The file.
   * @throws Exception If it fails.
   */
  private File write(File folder, String content) throws Exception {
    File file = new File(folder, "topic.dita");
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * @param title The title.
   * @param paragraph The paragraph.
   * @return A topic with that title and paragraph, on lines of their own.
   */
  private static String topic(String title, String paragraph) {
    return "<topic id=\"t\">\n<title>" + title + "</title>\n<body>\n<p>" + paragraph + "</p>\n</body>\n</topic>\n";
  }

  /**
   * Waits until the view lists the task with the reviewer's changes.
   *
   * @param taskId The task.
   * @throws Exception If it fails.
   */
  private void awaitChanges(String taskId) throws Exception {
    assertNotNull("The task is not listed with changes", waitFor(() -> {
      for (Task task : view.getTasks()) {
        if (taskId.equals(task.getID()) && ((RemoteTask) task).hasChanges()) {
          return "";
        }
      }
      return null;
    }));
  }
}
