package com.valtevik.tasks.view.task.renderer.local.panels;

import static com.valtevik.tasks.PluginTestFixture.button;
import static com.valtevik.tasks.PluginTestFixture.message;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static com.valtevik.tasks.PluginTestFixture.uploadLocalTask;
import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.view.TasksPanel;

import java.awt.Component;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * Cancel on the uploading local task (the plug-in in the editor's stand-in, against the server
 * replacement) stops the upload: no task reaches the server.
 */
public class CancelUploadTest {

  /**
   * Starts and stops the server and the editor stand-in; holds the review file.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * The tasks view.
   */
  private TasksPanel view;

  /**
   * Upload, then Cancel on the uploading panel: the task is back in preview. Uploaded again under
   * another title, only that task is on the server.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testCancelLeavesNoTaskOnServer() throws Exception {
    fixture.startServer(false);
    fixture.signIn();
    view = fixture.startSignedIn();
    assertNotNull("The view did not connect",
        waitFor(() -> onEdt(() -> view.isConnected() && content() != null ? "" : null)));
    File file = new File(fixture.getTemp().getRoot(), "a.xml");
    Files.write(file.toPath(), "<doc/>".getBytes(StandardCharsets.UTF_8));
    onEdt(() -> {
      view.addToTask(List.of(file.toURI().toURL()), null);
      uploadLocalTask(view, "Cancelled");
      // Cancel in the same event as Upload: the packaging waits for this event to end before its
      // first step, so the Cancel comes before anything is sent.
      assertTrue(content() instanceof UploadingTaskPanel);
      button(content(), message(Tags.CANCEL)).doClick();
      assertTrue(content() instanceof PreviewTaskPanel);
      return null;
    });

    // Once the second upload is listed, the cancelled one would have reached the server too.
    onEdt(() -> {
      button(content(), message(Tags.BACK)).doClick();
      uploadLocalTask(view, "Uploaded");
    });
    assertNotNull("The task was not uploaded", waitFor(() -> view.getTasks().size() > 1 ? "" : null));
    JsonNode tasks = fixture.serverTasks();
    assertEquals(1, tasks.size());
    assertEquals("Uploaded", tasks.get(0).get("title").asText());
  }

  /**
   * @return The panel showing the local task, or null.
   */
  private Component content() {
    return view.getLocalTaskComponent() != null && view.getLocalTaskComponent().getComponentCount() > 0
        ? view.getLocalTaskComponent().getComponent(0) : null;
  }
}
