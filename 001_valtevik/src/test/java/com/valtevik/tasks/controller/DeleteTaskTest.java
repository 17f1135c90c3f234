package com.valtevik.tasks.controller;

import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;

import java.net.HttpURLConnection;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

/**
 * Deleting a task from the tasks view with the real-time notifications switched off on the server
 * reaches the server, and a delete the server fails leaves the task listed (the plug-in in the
 * editor's stand-in, against the server replacement).
 */
public class DeleteTaskTest {

  /**
   * Starts and stops the server and the editor stand-in.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * The task uploaded on the server shows in the view; its Delete action removes it on the server.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testDeleteWithNotificationsOff() throws Exception {
    fixture.startServer(false);
    // Sign in as the browser would, then upload a task.
    fixture.signIn();
    String taskId = fixture.upload("Review me");

    // The plug-in, pointed at the server with the stored sign-in, connects when its view shows.
    TasksPanel view = fixture.startSignedIn();
    RemoteTask task = waitFor(() -> listed(view, taskId));
    assertNotNull("The task is not listed", task);
    assertTrue(view.isConnected());

    SwingUtilities.invokeAndWait(() -> view.getDeleteTaskAction(true, false, task).actionPerformed(null));
    assertNotNull("The task was not deleted on the server",
        waitFor(() -> fixture.serverTasks().size() == 0 ? "" : null));
    assertEquals(0, fixture.serverTasks().size());
  }

  /**
   * A delete that the server fails is listed, and the task shows again in the view.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testFailedDeleteListsTaskAgain() throws Exception {
    fixture.startServer(false);
    fixture.signIn();
    String taskId = fixture.upload("Review me");
    String address = fixture.forwarder(exchange -> {
      if (!"DELETE".equals(exchange.getRequestMethod())) {
        return false;
      }
      exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
      return true;
    });
    TasksPanel view = fixture.startSignedIn(address);
    RemoteTask task = waitFor(() -> listed(view, taskId));
    assertNotNull("The task is not listed", task);

    SwingUtilities.invokeAndWait(() -> view.getDeleteTaskAction(true, false, task).actionPerformed(null));
    assertNull(listed(view, taskId));
    assertNotNull("The failed delete is not listed", waitFor(() -> fixture.getWorkspace().getResultsManager()
        .getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME).isEmpty() ? null : ""));
    assertNotNull("The task is not listed again", waitFor(() -> listed(view, taskId)));
  }

  /**
   * @param view The tasks view.
   * @param taskId A task.
   * @return The task as listed in the view, or null.
   */
  private static RemoteTask listed(TasksPanel view, String taskId) {
    for (Task t : view.getTasks()) {
      if (t instanceof RemoteTask && taskId.equals(t.getID())) {
        return (RemoteTask) t;
      }
    }
    return null;
  }
}
