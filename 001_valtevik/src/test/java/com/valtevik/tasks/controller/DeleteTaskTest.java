package com.valtevik.tasks.controller;

import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

/**
 * Deleting a task from the tasks view with the real-time notifications switched off on the server
 * reaches the server (the plug-in in the editor's stand-in, against the server replacement).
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
    RemoteTask task = waitFor(() -> {
      for (Task t : view.getTasks()) {
        if (t instanceof RemoteTask && taskId.equals(t.getID())) {
          return (RemoteTask) t;
        }
      }
      return null;
    });
    assertNotNull("The task is not listed", task);
    assertTrue(view.isConnected());

    SwingUtilities.invokeAndWait(() -> view.getDeleteTaskAction(true, false, task).actionPerformed(null));
    assertNotNull("The task was not deleted on the server",
        waitFor(() -> fixture.serverTasks().size() == 0 ? "" : null));
    assertEquals(0, fixture.serverTasks().size());
  }
}
