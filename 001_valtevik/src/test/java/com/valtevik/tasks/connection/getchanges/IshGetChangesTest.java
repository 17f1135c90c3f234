package com.valtevik.tasks.connection.getchanges;

import static com.valtevik.tasks.PluginTestFixture.chooseFromTaskMenu;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static com.valtevik.tasks.PluginTestFixture.uploadLocalTask;
import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.standin.FileEditor;

/**
 * Get changes into a resource the editor opened through an "ish:" URL of the content-management
 * system (the plug-in in the editor's stand-in, whose "ish:" URLs are files of one folder, against
 * the server replacement).
 */
public class IshGetChangesTest {

  /**
   * Starts and stops the server and the editor stand-in.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * A task uploaded from two "ish:" topics of an "ish:" map (topic references by GUID, as the
   * content-management system writes them), added one after the other; after a reviewer's change, the task menu's Get changes
   * puts the change into the topic's open editor, and Save writes it back into the folder.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testGetChangesIntoOpenIshResource() throws Exception {
    File folder = fixture.getTemp().newFolder("cms");
    System.setProperty("standin.ish.dir", folder.getPath());
    write(folder, "a_GUID-A=1=en.dita", "<topic id=\"a\"><title>A</title></topic>");
    write(folder, "b_GUID-B=1=en.dita", "<topic id=\"b\"><title>B</title></topic>");
    write(folder, "m_GUID-M=1=en.ditamap", "<map><topicref href=\"GUID-A\"/><topicref href=\"GUID-B\"/></map>");
    fixture.startServer(false);
    fixture.signIn();
    TasksPanel view = fixture.startSignedIn();
    assertNotNull("The view did not connect",
        waitFor(() -> onEdt(() -> view.isConnected() && view.getLocalTaskComponent() != null ? "" : null)));
    URL topic = new URL("ish:///a_GUID-A=1=en.dita");
    fixture.getWorkspace().open(new URL("ish:///m_GUID-M=1=en.ditamap"));
    fixture.getWorkspace().open(topic);
    URL second = new URL("ish:///b_GUID-B=1=en.dita");
    onEdt(() -> view.addToTask(List.of(topic), null));
    // Added later with the same map open: no question about changing the context map.
    SwingUtilities.invokeLater(() -> view.addToTask(List.of(second), null));
    assertNotNull("The second add asks about the context map", waitFor(() -> onEdt(() ->
        ((LocalTask) view.getTasks().get(0)).getReviewFiles().size() == 2
        && Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing()) ? "" : null)));
    uploadLocalTask(view, "CMS topics");
    RemoteTask task = waitFor(() -> view.getTasks().size() > 1 ? (RemoteTask) view.getTasks().get(1) : null);
    assertNotNull("The task was not uploaded", task);

    // The reviewer's change shows once the list is refreshed; Get changes is then in the task's menu.
    String changed = "<topic id=\"a\"><title>A, révisé</title></topic>";
    fixture.reviewerChange(task.getID(), "GUID-A", changed);
    chooseFromTaskMenu(view, task.getID(), Tags.REFRESH_TASKS);
    assertNotNull("The task is not listed with changes",
        waitFor(() -> onEdt(() -> ((RemoteTask) view.getTasks().get(1)).hasChanges() ? "" : null)));
    chooseFromTaskMenu(view, task.getID(), Tags.GET_CHANGES);
    FileEditor editor = (FileEditor) fixture.getWorkspace().getEditorAccess(topic, PluginWorkspace.MAIN_EDITING_AREA);
    assertNotNull("The change is not in the editor",
        waitFor(() -> onEdt(() -> changed.equals(editor.getText()) ? "" : null)));
    fixture.getWorkspace().saveAll();
    assertEquals(changed, new String(Files.readAllBytes(new File(folder, "a_GUID-A=1=en.dita").toPath()),
        StandardCharsets.UTF_8));
  }

  /**
   * @param folder A folder.
   * @param name A file name.
   * @param content The file's content.
   * @throws Exception If it fails.
   */
  private static void write(File folder, String name, String content) throws Exception {
    Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
  }
}
